package vn.gov.dormelio.thamgap

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.content.Intent
import android.os.PowerManager
import android.os.Bundle
import incomingcall.CallStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallFirebaseReceiverTest {
  private fun push(foreground: Boolean, vararg data: Pair<String, String>) {
    val process = RunningAppProcessInfo().apply {
      processName = app.packageName
      importance = if (foreground) RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_CACHED
    }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    val extras = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
    app.sendBroadcast(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras))
    idle()
  }

  private val call = arrayOf("action" to "calling", "uuid" to "u1", "callerName" to "Nguyễn An", "dataId" to "D1")

  @Test
  fun inTheForegroundStoresTheCallAndOpensTheCallScreenOnly() {
    push(true, *call, "target_code" to "T1", "bookingCode" to "B7")

    val record = CallStore.getRecord(app)!!
    assertEquals(listOf("u1", "Nguyễn An", "D1", "T1", "B7", "D1"),
      listOf(record.uuid, record.callerName, record.dataId, record.targetCode, record.callId, record.handle))
    assertEquals(IncomingCallActivity::class.java.name, nextStarted()?.component?.className)
    assertTrue(notifications.isEmpty())
  }

  @Test
  fun inTheBackgroundWithTheScreenOnRingsOnlyTheNewCallAndOpensTheScreen() {
    IncomingCallNotifier.showIncomingCall(app, "stale", "Cũ", null, false)
    push(false, *call)

    val ringing = notifications.single()
    assertEquals("Nguyễn An", ringing.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(listOf("Từ chối", "Trả lời"), ringing.actions.map { it.title })
    assertNull(ringing.fullScreenIntent)
    assertEquals(IncomingCallActivity::class.java.name, nextStarted()?.component?.className)
  }

  @Test
  fun withTheScreenOffPostsTheFullScreenNotificationOnly() {
    shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
    push(false, "action" to "calling", "uuid" to "u1", "gcm.n.e" to "1", "gcm.n.title" to "Trại giam số 1")

    val ringing = notifications.single()
    assertEquals("Trại giam số 1", ringing.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(Notification.CATEGORY_CALL, ringing.category)
    assertEquals(IncomingCallActivity::class.java.name,
      shadowOf(ringing.fullScreenIntent).savedIntent.component?.className)
    assertNull(nextStarted())
  }

  @Test
  fun dropsOtherActionsAndCallsWithoutUuid() {
    push(true, "action" to "ended", "uuid" to "u1")
    push(true, "action" to "calling", "callerName" to "An")

    assertNull(CallStore.getRecord(app))
    assertNull(nextStarted())
    assertTrue(notifications.isEmpty())
  }
}
