package vn.gov.dormelio.thamgap

import androidx.activity.OnBackPressedCallback

// Swallows back presses so the incoming call screen can't be dismissed.
class IncomingCallBackCallback : OnBackPressedCallback(true) {
  /**
   * Enabled from construction, so every back press lands here and does nothing.
   */
  override fun handleOnBackPressed() = Unit
}
