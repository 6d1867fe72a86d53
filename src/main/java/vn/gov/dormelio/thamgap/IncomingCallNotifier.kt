package vn.gov.dormelio.thamgap

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Incoming and missed call notifications, one notification id per call uuid, on one channel. The
 * incoming call's actions reach IncomingCallAnswerActivity and IncomingCallActionReceiver.
 */
object IncomingCallNotifier {
  private const val CHANNEL_ID = "incoming_calls"
  private const val ACTION_DECLINE = "vn.gov.dormelio.thamgap.ACTION_DECLINE_INCOMING_CALL"
  private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

  /** The id of every notification for a call. */
  fun notificationId(uuid: String) = uuid.hashCode()

  /**
   * With the screen off the notification carries the full-screen intent that opens the call screen;
   * with it on, the caller opens the screen itself.
   */
  fun showIncomingCall(context: Context, uuid: String, callerName: String, dataId: String?, screenOn: Boolean) {
    val id = notificationId(uuid)
    val answerIntent = callExtras(IncomingCallAnswerActivity.createIntent(context), uuid, dataId, callerName)
    val declineIntent = callExtras(actionIntent(context, ACTION_DECLINE), uuid, dataId, callerName)
    val builder = builder(context, callerName, dataId)
      .setCategory(Notification.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setOngoing(true)
      .setContentText("Cuộc gọi video đến")
      .addAction(0, "Từ chối", PendingIntent.getBroadcast(context, id, declineIntent, FLAGS))
      .addAction(0, "Trả lời", PendingIntent.getActivity(context, id, answerIntent, FLAGS))
    if (!screenOn) {
      val screenIntent = IncomingCallActivity.createIntent(context)
      builder.setFullScreenIntent(PendingIntent.getActivity(context, id, screenIntent, FLAGS), true)
    }
    manager(context).notify(id, builder.build())
  }

  /** Tapping the missed call opens the app, over the lock screen when the device was locked. */
  fun showMissedCall(context: Context, uuid: String, callerName: String, dataId: String?, deviceLocked: Boolean) {
    val openIntent = Intent(context, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .putExtra("extra_show_over_lockscreen", deviceLocked)
    val notification = builder(context, callerName, dataId)
      .setCategory(Notification.CATEGORY_MISSED_CALL)
      .setAutoCancel(true)
      .setContentText("Cuộc gọi nhỡ")
      .setContentIntent(PendingIntent.getActivity(context, notificationId(uuid), openIntent, FLAGS))
      .build()
    manager(context).notify(notificationId(uuid), notification)
  }

  fun cancelIncomingCall(context: Context, uuid: String) {
    manager(context).cancel(notificationId(uuid))
  }

  private fun actionIntent(context: Context, action: String) =
    Intent(context, IncomingCallActionReceiver::class.java).setAction(action)

  private fun callExtras(intent: Intent, uuid: String, dataId: String?, callerName: String) =
    intent
      .putExtra("extra_call_uuid", uuid)
      .putExtra("extra_call_data_id", dataId)
      .putExtra("extra_caller_name", callerName)

  private fun builder(context: Context, callerName: String, dataId: String?) =
    NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_call)
      .setContentTitle(callerName)
      .setSubText(dataId?.let { "Mã lịch hẹn $it" })
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

  private fun manager(context: Context): NotificationManager {
    val manager = context.getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(CHANNEL_ID, "Cuộc gọi", NotificationManager.IMPORTANCE_HIGH)
    manager.createNotificationChannel(channel)
    return manager
  }
}
