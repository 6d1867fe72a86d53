/*
 * Turns Firebase message broadcasts whose data action is "calling" into an incoming call. The
 * payload is first stored as pending in CallStore, and the next step depends on device state. If
 * the app is in the foreground, IncomingCallActivity is started directly. Otherwise the incoming
 * notification is posted, and on an interactive screen stale sessions are cleared first and an
 * activity launch is also attempted.
 */
package vn.gov.dormelio.thamgap;

import incomingcall.CallSessionCleaner;
import incomingcall.CallStore;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class IncomingCallFirebaseReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }

    // The broadcast extras are wrapped as a RemoteMessage only to read its data map; messages
    // whose action is not exactly "calling", or that lack a uuid, are dropped.
    RemoteMessage remoteMessage = new RemoteMessage(extras);
    Map<String, String> data = remoteMessage.getData();
    if (!Objects.equals(data.get("action"), "calling")) {
      return;
    }

    String uuid = data.get("uuid");
    if (uuid == null) {
      return;
    }

    String dataId = data.get("dataId");
    String targetCode = data.get("target_code");
    // The call id is the first present of call_id, callId, booking_code and bookingCode, or null
    // if none is.
    String callId = data.get("call_id");
    if (callId == null) {
      callId = data.get("callId");
      if (callId == null) {
        callId = data.get("booking_code");
        if (callId == null) {
          callId = data.get("bookingCode");
        }
      }
    }

    // The caller name falls back to the notification title and then to a fixed literal, so it is
    // never null.
    String callerName = data.get("callerName");
    if (callerName == null) {
      RemoteMessage.Notification payload = remoteMessage.getNotification();
      callerName = payload != null ? payload.getTitle() : null;
      if (callerName == null) {
        callerName = "Cuoc goi den";
      }
    }

    CallStore.INSTANCE.setPendingIncoming(
        context.getApplicationContext(),
        uuid,
        callerName,
        dataId,
        targetCode,
        callId,
        data.get("handle") != null ? data.get("handle") : dataId);

    if (isAppInForeground(context)) {
      context.startActivity(IncomingCallActivity.Launcher.createIntent(context));
      return;
    }

    // With the screen off, only the notification is shown. The same flag is passed to
    // showIncomingCall.
    boolean isScreenInteractive = isScreenInteractive(context);
    if (isScreenInteractive) {
      CallSessionCleaner.INSTANCE.clearStale(context.getApplicationContext());
    }
    IncomingCallNotifier.INSTANCE.showIncomingCall(
        context.getApplicationContext(),
        uuid,
        callerName,
        dataId,
        isScreenInteractive);

    if (!isScreenInteractive) {
      return;
    }

    try {
      context.startActivity(IncomingCallActivity.Launcher.createIntent(context));
    } catch (Throwable ignored) {
      // Ignored: the incoming call notification has already been posted.
    }
  }

  /**
   * Looks for a process named after the package at IMPORTANCE_FOREGROUND. A missing
   * ActivityManager or process list counts as background, which sends the message down the
   * notification path.
   */
  private boolean isAppInForeground(Context context) {
    ActivityManager activityManager = context.getSystemService(ActivityManager.class);
    if (activityManager == null) {
      return false;
    }

    List<ActivityManager.RunningAppProcessInfo> runningProcs =
        activityManager.getRunningAppProcesses();
    if (runningProcs == null) {
      return false;
    }

    for (ActivityManager.RunningAppProcessInfo procInfo : runningProcs) {
      if (Objects.equals(procInfo.processName, context.getPackageName())
          && procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }

    return false;
  }

  /**
   * A missing PowerManager is treated as an interactive screen, so the activity launch is still
   * attempted.
   */
  private boolean isScreenInteractive(Context context) {
    PowerManager powerManager = context.getSystemService(PowerManager.class);
    if (powerManager == null) {
      return true;
    }
    return powerManager.isInteractive();
  }
}
