/*
 * Answers an incoming call with no visible screen: it records the call as answered in CallStore,
 * cancels its notification, stops the call session, tells the CallKeep connection to answer and go
 * active, then opens MainActivity and finishes at once. onCreate and onNewIntent both run the same
 * handler, so each launch intent is processed once.
 */
package vn.gov.dormelio.thamgap

import incomingcall.CallSessionCleaner
import incomingcall.CallStore
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telecom.Connection
import android.util.Log
import io.wazo.callkeep.VoiceConnectionService

class IncomingCallAnswerActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleAnswerIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    handleAnswerIntent(intent)
  }

  private fun handleAnswerIntent(intent: Intent) {
    // Without a uuid there is nothing to answer, so the activity just closes.
    val uuid = intent.getStringExtra("extra_call_uuid")
    if (uuid == null) {
      finish()
      return
    }
    val record = CallStore.getRecord(applicationContext)
    // The stored record's dataId wins; the intent extra is used only when no record exists.
    val dataId = record?.dataId ?: intent.getStringExtra("extra_call_data_id")
    CallStore.setPendingAnswered(applicationContext, uuid, dataId)
    CallStore.clearPending(applicationContext, uuid)
    IncomingCallNotifier.cancelIncomingCall(applicationContext, uuid)
    CallSessionCleaner.stop()
    try {
      // A missing connection is skipped; a failure is logged and the app is still opened.
      VoiceConnectionService.getConnection(uuid)?.onAnswer()
      VoiceConnectionService.setState(uuid, Connection.STATE_ACTIVE)
    } catch (throwable: Throwable) {
      Log.e("IncomingCallAnswer", "Failed to answer call", throwable)
    }
    val launchIntent = Intent(this, MainActivity::class.java).apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      putExtra("extra_show_over_lockscreen", true)
    }
    startActivity(launchIntent)
    finish()
    // Zero animations keep this pass-through activity from flashing on screen.
    overridePendingTransition(0, 0)
  }

  companion object Launcher {
    fun createIntent(context: Context): Intent {
      return Intent(context, IncomingCallAnswerActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
    }
  }
}
