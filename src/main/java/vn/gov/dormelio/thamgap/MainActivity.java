/*
 * Hosts the React Native root component and lets it appear over the lock screen when launched for
 * an answered call. The extra_show_over_lockscreen extra turns on show-when-locked and
 * turn-screen-on when set to true, whether it arrives at creation or through onNewIntent. Every
 * onResume removes both again unless the device is still locked, so the window stops overriding
 * the keyguard once the user has unlocked.
 */
package vn.gov.dormelio.thamgap;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public final class MainActivity extends ReactActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Passing null instead of savedInstanceState means no saved state is restored when the
    // activity is recreated.
    super.onCreate(null);
    // The window draws edge to edge behind the system bars, leaving insets to the JavaScript
    // layout.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    applyOverLockscreenFlags(getIntent());
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls return this newest launch intent rather than the
    // original one.
    setIntent(intent);
    applyOverLockscreenFlags(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
    clearOverLockscreenFlags();
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "VideoCalling";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate} which helps setting up Fabric or the new
   * architecture.
   */
  @Override
  @NonNull
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this, getMainComponentName(), DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  private void applyOverLockscreenFlags(@Nullable Intent intent) {
    if (intent == null) {
      return;
    }

    boolean shouldShowOverLockscreen =
        intent.getBooleanExtra("extra_show_over_lockscreen", false);
    if (!shouldShowOverLockscreen) {
      return;
    }

    // O_MR1 added the Activity-level setters; older releases need the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow()
          .addFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }

  private void clearOverLockscreenFlags() {
    KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);
    // While the device is still locked the flags are kept, so a call screen shown over the
    // keyguard stays visible.
    if (keyguardManager != null && keyguardManager.isDeviceLocked()) {
      return;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    } else {
      getWindow()
          .clearFlags(
              WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                  | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
  }
}
