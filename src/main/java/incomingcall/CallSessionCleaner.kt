package incomingcall

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import vn.gov.dormelio.thamgap.IncomingCallNotifier

/**
 * Keeps only the pending call ringing. A session runs while the call screen shows; clearAll ends the
 * ring of every call once one is answered or declined, and clearStale ends the ring of calls that are
 * no longer pending. The answered and declined markers are never touched.
 */
object CallSessionCleaner {
  private var sessionContext: Context? = null

  fun start(context: Context) {
    sessionContext = context.applicationContext
    clearStale(context)
  }

  fun stop() {
    sessionContext = null
  }

  fun clearAll() {
    sessionContext?.let { cancelRinging(it, keepUuid = null) }
    stop()
  }

  fun clearStale(context: Context) {
    cancelRinging(context, keepUuid = CallStore.getRecord(context)?.uuid)
  }

  private fun cancelRinging(context: Context, keepUuid: String?) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    manager.activeNotifications
      .filter { it.notification.category == Notification.CATEGORY_CALL && it.id != keepUuid?.let(IncomingCallNotifier::notificationId) }
      .forEach { manager.cancel(it.tag, it.id) }
  }
}
