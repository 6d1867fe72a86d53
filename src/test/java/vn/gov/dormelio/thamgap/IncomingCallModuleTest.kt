package vn.gov.dormelio.thamgap

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncomingCallModuleTest {
  private lateinit var calls: IncomingCallModule

  @Before
  fun setUp() {
    startApp()
    calls = module("IncomingCallModule")
    nextStarted()
  }

  @Test
  fun pendingIncomingCallIsClearedOnlyByItsUuid() {
    js { calls.setPendingIncomingCall("u1", "An", "D1", "h1", it) }
    assertEquals(true, js { calls.hasPendingIncomingCall(it) })
    js { calls.clearPendingIncomingCall("u2", it) }
    assertEquals(true, js { calls.hasPendingIncomingCall(it) })
    js { calls.clearPendingIncomingCall("u1", it) }
    assertEquals(false, js { calls.hasPendingIncomingCall(it) })
  }

  @Test
  fun answeredCallIsConsumedOnce() {
    js { calls.setPendingAnsweredCall("u1", "D1", it) }
    assertEquals(true, js { calls.hasPendingAnsweredCall(it) })
    assertEquals(mapOf("uuid" to "u1", "dataId" to "D1"), js { calls.consumePendingAnsweredCall(it) })
    assertNull(js { calls.consumePendingAnsweredCall(it) })
    assertEquals(false, js { calls.hasPendingAnsweredCall(it) })
  }

  @Test
  fun declinedCallIsConsumedOnceWithAnExplicitNullDataId() {
    app.sendBroadcast(actionBroadcast("DECLINE", "u2"))
    idle()
    val declined = js { calls.consumePendingDeclinedCall(it) } as Map<*, *>
    assertEquals(mapOf("uuid" to "u2", "dataId" to null), declined)
    assertEquals(true, declined.containsKey("dataId"))
    assertNull(js { calls.consumePendingDeclinedCall(it) })
  }

  @Test
  fun failuresRejectWithTheMethodsCode() {
    val promise = JsPromise().also { calls.setPendingAnsweredCall(null, "D1", it) }
    assertEquals("E_SET_PENDING_ANSWERED_CALL", promise.code)
  }

  @Test
  fun opensTheCallScreenAndTheFullScreenIntentSettings() {
    assertEquals(true, js { calls.openIncomingCallActivity(it) })
    assertEquals(IncomingCallActivity::class.java.name, nextStarted()?.component?.className)

    val fullScreen = module<FullScreenIntentModule>("FullScreenIntentModule")
    // On API 34 and later the answer is the notification service's: here it has not granted it.
    assertEquals(false, js { fullScreen.canUseFullScreenIntent(it) })
    assertEquals(true, js { fullScreen.openFullScreenIntentSettings(it) })
    val settings = nextStarted()!!
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    assertEquals(Uri.parse("package:vn.gov.dormelio.thamgap"), settings.data)
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }
}
