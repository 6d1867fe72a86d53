package vn.gov.dormelio.thamgap

import android.app.Notification
import android.content.Intent
import android.telecom.Connection
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import incomingcall.CallStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
  private val connection = CallConnection("u1")

  private fun launch() =
    Robolectric.buildActivity(IncomingCallActivity::class.java, IncomingCallActivity.createIntent(app)).setup().get()

  private fun IncomingCallActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

  private fun assertOpensMainOverLockScreen() {
    val main = nextStarted()!!
    assertEquals(MainActivity::class.java.name, main.component?.className)
    assertTrue(main.getBooleanExtra("extra_show_over_lockscreen", false))
  }

  @Test
  fun showsTheCallerWithTheCallIdElseAGenericLine() {
    pending("u1", callId = "B7")
    val screen = launch()
    assertEquals("Nguyễn An", screen.text(R.id.caller_name))
    assertEquals("Mã lịch hẹn B7", screen.text(R.id.subtitle))

    pending("u2", dataId = null)
    assertEquals("Cuộc gọi video đến từ hệ thống", launch().text(R.id.subtitle))
  }

  @Test
  fun answerMarksTheCallAnsweredAndOpensTheApp() {
    pending("u1")
    val screen = launch()
    screen.findViewById<TextView>(R.id.answer_button)!!.performClick()

    assertTrue(connection.answered)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertNull(CallStore.getRecord(app))
    assertEquals("D1", CallStore.consumePendingAnswered(app)?.dataId)
    assertOpensMainOverLockScreen()
    assertTrue(screen.isFinishing)
  }

  @Test
  fun rejectDeclinesTheCallAndPostsAMissedCall() {
    pending("u1")
    val screen = launch()
    screen.findViewById<TextView>(R.id.reject_button)!!.performClick()

    assertTrue(connection.rejected)
    assertEquals("u1", CallStore.consumePendingDeclined(app)?.uuid)
    assertNull(CallStore.getRecord(app))
    assertEquals(Notification.CATEGORY_MISSED_CALL, notifications.single().category)
    assertTrue(screen.isFinishing)
  }

  @Test
  fun closesAtOnceWithoutAPendingCall() {
    assertTrue(launch().isFinishing)
  }

  @Test
  fun afterThirtySecondsEndsTheCallAsMissed() {
    pending("u1")
    val screen = launch()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
    assertFalse(screen.isFinishing)
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    assertTrue(screen.isFinishing)
    assertEquals("u1", CallStore.consumePendingDeclined(app)?.uuid)
    assertNull(CallStore.consumePendingAnswered(app))
    assertFalse(connection.answered)
    assertEquals(Notification.CATEGORY_MISSED_CALL, notifications.single().category)
  }

  private fun callkeep(action: String, uuid: String) {
    val intent = Intent(action).putExtra("attributeMap", hashMapOf("EXTRA_CALL_UUID" to uuid))
    LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent)
  }

  @Test
  fun backAndAnotherCallsEndAreIgnoredThisCallsEndDeclinesIt() {
    pending("u1")
    val screen = launch()
    screen.onBackPressedDispatcher.onBackPressed()
    callkeep("ACTION_END_CALL", "u9")
    assertFalse(screen.isFinishing)

    callkeep("ACTION_END_CALL", "u1")
    assertTrue(screen.isFinishing)
    assertEquals("u1", CallStore.consumePendingDeclined(app)?.uuid)
  }

  @Test
  fun callkeepAnswerOpensTheApp() {
    pending("u1")
    val screen = launch()
    callkeep("ACTION_ANSWER_CALL", "u1")

    assertOpensMainOverLockScreen()
    assertTrue(screen.isFinishing)
  }
}
