package vn.gov.dormelio.thamgap

import android.app.Notification
import android.widget.Button
import backend.DeclineBackend
import incomingcall.CallStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DeclineReportTest {
  private val backend = DeclineBackend("secret")

  @After
  fun tearDown() = backend.close()

  private fun configure(token: String) {
    startApp()
    val calls = module<IncomingCallModule>("IncomingCallModule")
    js { calls.setDeclineApiConfig(backend.endpoint, token, "T0", "C9", "BK", it) }
  }

  private fun received() = backend.accepted.poll(10, TimeUnit.SECONDS)!!.let {
    listOf(it.optString("targetId"), it.optString("callId"), it.optString("bookingCode"))
  }

  @Test
  fun declinesFromTheNotificationAndTheCallScreenReachTheBackend() {
    configure("secret")

    pending("u1", dataId = null, targetCode = null)
    app.sendBroadcast(actionBroadcast("DECLINE", "u1"))
    idle()
    assertEquals(listOf("T0", "C9", "BK"), received())

    pending("u2", dataId = "D2", handle = "H2")
    Robolectric.buildActivity(IncomingCallActivity::class.java, IncomingCallActivity.createIntent(app)).setup().get()
      .findViewById<Button>(R.id.reject_button)!!.performClick()
    assertEquals(listOf("H2", "C9", "D2"), received())
  }

  @Test
  fun aRefusedReportLeavesTheDeclineInPlace() {
    configure("stolen")
    pending("u1")
    app.sendBroadcast(actionBroadcast("DECLINE", "u1"))
    idle()

    assertEquals("Bearer stolen", backend.refused.poll(10, TimeUnit.SECONDS))
    assertNull(CallStore.getRecord(app))
    assertEquals(Notification.CATEGORY_MISSED_CALL, notifications.single().category)
  }
}
