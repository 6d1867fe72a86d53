/*
 * Handles the answer and decline action broadcasts for an incoming call. onReceive needs a call
 * uuid and an action. It takes the data id and caller name from the stored CallRecord, falling
 * back to intent extras and, for the name, to a fixed literal. Answering and declining both clear
 * the pending entry, the notification and the call session, and drive the CallKeep connection.
 * Answering also opens MainActivity over the lock screen, while declining reports the decline and
 * posts a missed-call notification.
 */
package vn.gov.dormelio.thamgap;

import incomingcall.CallHandler;
import incomingcall.CallRecord;
import incomingcall.CallSessionCleaner;
import incomingcall.CallStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Connection;
import android.util.Log;

import io.wazo.callkeep.VoiceConnectionService;

public final class IncomingCallActionReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Context appContext = context.getApplicationContext();
    String uuid = intent.getStringExtra("extra_call_uuid");
    if (uuid == null) {
      return;
    }

    CallRecord record = CallStore.INSTANCE.getRecord(appContext);
    String dataId = record != null ? record.getDataId() : null;
    if (dataId == null) {
      dataId = intent.getStringExtra("extra_call_data_id");
    }
    String callerName = record != null ? record.getCallerName() : null;
    if (callerName == null) {
      callerName = intent.getStringExtra("extra_caller_name");
      if (callerName == null) {
        callerName = "Cu\u1ed9c g\u1ecdi \u0111\u1ebfn";
      }
    }

    String action = intent.getAction();
    if (action == null) {
      return;
    }

    switch (action) {
      case "vn.gov.dormelio.thamgap.ACTION_ANSWER_INCOMING_CALL":
        answerCall(appContext, uuid, dataId);
        break;
      case "vn.gov.dormelio.thamgap.ACTION_DECLINE_INCOMING_CALL":
        rejectCall(appContext, uuid, dataId, callerName);
        break;
      default:
        break;
    }
  }

  private void answerCall(Context context, String uuid, String dataId) {
    // The answered marker is written before the pending incoming entry is cleared. This lets
    // IncomingCallModule.consumePendingAnsweredCall hand the uuid and dataId to JavaScript once
    // MainActivity runs.
    CallStore.INSTANCE.setPendingAnswered(context, uuid, dataId);
    CallStore.INSTANCE.clearPending(context, uuid);
    IncomingCallNotifier.INSTANCE.cancelIncomingCall(context, uuid);
    CallSessionCleaner.INSTANCE.clearAll();

    // Connection failures are only logged, so MainActivity is still launched even if the telecom
    // connection cannot be answered.
    try {
      Connection connection = VoiceConnectionService.getConnection(uuid);
      if (connection != null) {
        connection.onAnswer();
      }
      VoiceConnectionService.setState(uuid, Connection.STATE_ACTIVE);
    } catch (Throwable error) {
      Log.e("IncomingCallAction", "Failed to answer call", error);
    }

    Intent launchIntent = new Intent(context, MainActivity.class);
    // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity through onNewIntent, where the
    // lock-screen extra is applied again.
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    launchIntent.putExtra("extra_show_over_lockscreen", true);
    context.startActivity(launchIntent);
  }

  private void rejectCall(Context context, String uuid, String dataId, String callerName) {
    try {
      Connection connection = VoiceConnectionService.getConnection(uuid);
      if (connection != null) {
        connection.onReject();
      }
    } catch (Throwable error) {
      Log.e("IncomingCallAction", "Failed to reject call", error);
    }

    CallStore.INSTANCE.markDeclined(context, uuid, dataId);
    // The record is read again after markDeclined, and its target code, possibly null, goes into
    // the decline report.
    CallRecord record = CallStore.INSTANCE.getRecord(context);
    CallHandler.INSTANCE.reportDeclined(
        context,
        dataId,
        record != null ? record.getTargetCode() : null);
    CallStore.INSTANCE.clearPending(context, uuid);
    IncomingCallNotifier.INSTANCE.cancelIncomingCall(context, uuid);
    CallSessionCleaner.INSTANCE.clearAll();
    IncomingCallNotifier.INSTANCE.showMissedCall(context, uuid, callerName, dataId, false);
  }
}
