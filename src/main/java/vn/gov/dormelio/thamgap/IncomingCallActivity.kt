/*
 * Shows a full-screen incoming call screen over the lock screen for the call held in CallStore,
 * and turns the user's choice, a local broadcast or a 30-second timeout into call state changes.
 * bindCallInfo reads the stored record, sets callUuid and arms the timeout. Answer and answer
 * broadcasts go through openWhenUnlocked, which unlocks and opens MainActivity; reject, end
 * broadcasts and timeout go through endCall, which records the decline and shows a missed-call
 * notice. onStart and onStop pair receiver registration with starting and stopping the
 * CallSessionCleaner session.
 */
package vn.gov.dormelio.thamgap

import incomingcall.CallHandler
import incomingcall.CallRecord
import incomingcall.CallSessionCleaner
import incomingcall.CallStore
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.Connection
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.wazo.callkeep.VoiceConnectionService

class IncomingCallActivity : AppCompatActivity() {
  private lateinit var callerNameView: TextView
  private lateinit var subtitleView: TextView
  /**
   * Main-looper handler, so timeoutRunnable runs on the UI thread where finishing the activity is
   * allowed.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Set by bindCallInfo; filters broadcasts for other calls, and while null makes handleTimeout do
   * nothing.
   */
  private var callUuid: String? = null
  /**
   * Guards openWhenUnlocked so a button tap and an answer broadcast can't both start the unlock
   * and open flow.
   */
  private var answered = false
  /**
   * Makes registering and unregistering idempotent across repeated onStart and onStop calls.
   */
  private var receiverRegistered = false
  private val timeoutRunnable = Runnable { handleTimeout() }
  private val callReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent == null) return
      val action = intent.action ?: return
      val extras = intent.extras
      // The call uuid comes from the Serializable "attributeMap" extra; if the map or key is
      // missing, incomingUuid is null and the broadcast is accepted.
      val map = extras?.getSerializable("attributeMap") as? HashMap<*, *>
      val incomingUuid = map?.get("EXTRA_CALL_UUID") as? String
      // Drops the broadcast only when both uuids are known and differ: callUuid "a" and incoming
      // "b" is ignored, but an incoming null still acts.
      if (callUuid != null && incomingUuid != null && callUuid != incomingUuid) return
      if (action == "ACTION_END_CALL") {
        endCall()
        stopCallSession()
        finishCallActivity()
      } else if (action == "ACTION_ANSWER_CALL") {
        stopCallSession()
        openWhenUnlocked()
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Runs before setContentView so the window can appear over the keyguard on its first frame.
    showOverLockscreen()
    setContentView(R.layout.incoming_call)

    callerNameView = findViewById(R.id.caller_name)
    subtitleView = findViewById(R.id.subtitle)
    findViewById<Button>(R.id.reject_button).setOnClickListener { rejectCall() }
    findViewById<Button>(R.id.answer_button).setOnClickListener { answerCall() }

    onBackPressedDispatcher.addCallback(this, IncomingCallBackCallback())
    bindCallInfo()
  }

  /**
   * With SINGLE_TOP and CLEAR_TOP, a repeat launch lands here; rebinding reads the newest record
   * and restarts the timeout.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    bindCallInfo()
    startCallSession()
  }

  override fun onStart() {
    super.onStart()
    registerCallReceiver()
    startCallSession()
  }

  override fun onStop() {
    // Unregistering here means end and answer broadcasts sent while the screen is stopped are not
    // received by this activity.
    unregisterCallReceiver()
    stopCallSession()
    super.onStop()
  }

  override fun onDestroy() {
    // Removes the pending timeout so handleTimeout can't run after the activity is gone.
    cancelTimeout()
    stopCallSession()
    super.onDestroy()
  }

  private fun bindCallInfo() {
    // getRecord takes no uuid, so the screen shows whichever record CallStore currently returns;
    // with none it closes at once.
    val record = CallStore.getRecord(applicationContext)
    if (record == null) {
      finishCallActivity()
      return
    }
    callUuid = record.uuid
    IncomingCallNotifier.cancelIncomingCall(applicationContext, record.uuid)
    callerNameView.text = if (record.callerName.isBlank()) "Cuộc gọi đến" else record.callerName
    // callId is preferred over dataId; if both are null or blank a fixed line is shown instead of
    // an appointment code.
    val subtitle = record.callId ?: record.dataId
    subtitleView.text =
      if (subtitle.isNullOrBlank()) {
        "Cuộc gọi video đến từ hệ thống"
      } else {
        "Mã lịch hẹn $subtitle"
      }
    // Each bind restarts the countdown, so a new intent gives a full 30 seconds again.
    scheduleTimeout()
  }

  private fun registerCallReceiver() {
    if (receiverRegistered) return
    val intentFilter = IntentFilter().apply {
      addAction("ACTION_END_CALL")
      addAction("ACTION_ANSWER_CALL")
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(callReceiver, intentFilter)
    receiverRegistered = true
  }

  private fun unregisterCallReceiver() {
    if (!receiverRegistered) return
    // Unregister failures are swallowed and the flag is reset anyway, so a later onStart registers
    // again.
    try {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(callReceiver)
    } catch (_: Throwable) {
    }
    receiverRegistered = false
  }

  private fun answerCall() {
    // Cancelled first so the timeout can't mark the call declined while it is being answered.
    cancelTimeout()
    val record = CallStore.getRecord(applicationContext)
    if (record == null) {
      finishCallActivity()
      return
    }
    // Marks the call answered with its dataId before its pending entry is cleared.
    CallStore.setPendingAnswered(applicationContext, record.uuid, record.dataId)
    CallStore.clearPending(applicationContext, record.uuid)
    IncomingCallNotifier.cancelIncomingCall(applicationContext, record.uuid)
    stopCallSession()
    try {
      // Answers through the CallKeep connection if one exists; a failure is only logged and the
      // app is still opened.
      VoiceConnectionService.getConnection(record.uuid)?.onAnswer()
      VoiceConnectionService.setState(record.uuid, Connection.STATE_ACTIVE)
    } catch (throwable: Throwable) {
      Log.e("IncomingCallActivity", "Failed to answer call", throwable)
    }
    openWhenUnlocked()
  }

  private fun openWhenUnlocked() {
    if (answered) return
    answered = true
    dismissKeyguard()
  }

  private fun showOverLockscreen() {
    // API 27 and above use the activity methods; older versions use the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
      )
    }
    // Keep-screen-on is added on every version, since the newer branch sets no window flags.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    WindowCompat.setDecorFitsSystemWindows(window, false)
  }

  private fun dismissKeyguard() {
    val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
    // With no keyguard service or an unlocked keyguard, the main app opens straight away.
    if (keyguardManager == null || !keyguardManager.isKeyguardLocked) {
      openMainAndFinish()
      return
    }
    // Success, cancel and error all open the main app, so it opens even if the user backs out of
    // unlocking.
    keyguardManager.requestDismissKeyguard(
      this,
      object : KeyguardManager.KeyguardDismissCallback() {
        override fun onDismissCancelled() {
          openMainAndFinish()
        }

        override fun onDismissError() {
          openMainAndFinish()
        }

        override fun onDismissSucceeded() {
          openMainAndFinish()
        }
      }
    )
  }

  private fun openMainAndFinish() {
    openMainActivity()
    finishCallActivity()
  }

  private fun openMainActivity() {
    val launchIntent = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra("extra_show_over_lockscreen", true)
    }
    startActivity(launchIntent)
  }

  private fun finishCallActivity() {
    // Several paths can reach this (receiver, timeout, buttons), so a second call while finishing
    // does nothing.
    if (isFinishing) return
    // As the task root, finishAndRemoveTask also removes the task this screen was started in.
    if (isTaskRoot) {
      finishAndRemoveTask()
    } else {
      finish()
    }
  }

  private fun rejectCall() {
    cancelTimeout()
    // Without a stored record, reject only stops the call session and closes.
    CallStore.getRecord(applicationContext)?.let { record ->
      try {
        VoiceConnectionService.getConnection(record.uuid)?.onReject()
      } catch (throwable: Throwable) {
        Log.e("IncomingCallActivity", "Failed to reject call", throwable)
      }
      endCall(record)
    }
    stopCallSession()
    finishCallActivity()
  }

  private fun endCall(record: CallRecord? = null) {
    // Uses the given record, else the stored one; with neither, nothing is reported or shown.
    val callRecord = record ?: CallStore.getRecord(applicationContext) ?: return
    CallStore.markDeclined(applicationContext, callRecord.uuid, callRecord.dataId)
    CallHandler.reportDeclined(applicationContext, callRecord.dataId, callRecord.handle)
    CallStore.clearPending(applicationContext, callRecord.uuid)
    IncomingCallNotifier.cancelIncomingCall(applicationContext, callRecord.uuid)
    // A missed-call notification is shown for rejects, remote ends and timeouts alike, with the
    // device-locked state passed along.
    IncomingCallNotifier.showMissedCall(
      applicationContext,
      callRecord.uuid,
      callRecord.callerName,
      callRecord.dataId,
      isDeviceLocked(),
    )
  }

  private fun isDeviceLocked(): Boolean {
    val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
    // A missing keyguard service counts as unlocked.
    return keyguardManager?.isDeviceLocked ?: false
  }

  private fun cancelTimeout() {
    handler.removeCallbacks(timeoutRunnable)
  }

  private fun scheduleTimeout() {
    cancelTimeout()
    // 30_000 ms, so an untouched screen ends the call 30 seconds after the latest bind.
    handler.postDelayed(timeoutRunnable, 30_000)
  }

  private fun handleTimeout() {
    callUuid ?: return
    // On timeout the unanswered call ends as missed, and this screen closes.
    endCall()
    finishCallActivity()
  }

  private fun startCallSession() {
    CallSessionCleaner.start(applicationContext)
  }

  private fun stopCallSession() {
    CallSessionCleaner.stop()
  }

  companion object Launcher {
    /**
     * NEW_TASK lets callers without an activity start it; SINGLE_TOP with CLEAR_TOP sends repeat
     * launches to onNewIntent of the running instance.
     */
    fun createIntent(context: Context): Intent {
      return Intent(context, IncomingCallActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
    }
  }
}
