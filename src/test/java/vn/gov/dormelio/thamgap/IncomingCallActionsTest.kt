package vn.gov.dormelio.thamgap

import android.app.Notification
import android.telecom.Connection
import incomingcall.CallStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The incoming-call notification's actions, through IncomingCallActionReceiver and IncomingCallAnswerActivity. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActionsTest {
  private val connection = CallConnection("u1")

  private fun ringing(): Notification {
    pending("u1")
    IncomingCallNotifier.showIncomingCall(app, "u1", "Nguyễn An", "X9", true)
    return notifications.single()
  }

  @Test
  fun declineActionDeclinesTheCallAndPostsAMissedCall() {
    ringing().actions[0].actionIntent.send()
    idle()

    assertTrue(connection.rejected)
    assertEquals("D1", CallStore.consumePendingDeclined(app)?.dataId)
    assertNull(CallStore.getRecord(app))
    val missed = notifications.single()
    assertEquals(Notification.CATEGORY_MISSED_CALL, missed.category)
    assertEquals("Nguyễn An", missed.extras.getString(Notification.EXTRA_TITLE))
  }

  @Test
  fun answerBroadcastAnswersWithTheStoredValues() {
    ringing()
    app.sendBroadcast(actionBroadcast("ANSWER", "u1").putExtra("extra_call_data_id", "X9"))
    idle()

    assertTrue(connection.answered)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertEquals("D1", CallStore.consumePendingAnswered(app)?.dataId)
    assertTrue(notifications.isEmpty())
    assertTrue(nextStarted()!!.getBooleanExtra("extra_show_over_lockscreen", false))
  }

  @Test
  fun broadcastWithoutUuidDoesNothing() {
    ringing()
    app.sendBroadcast(actionBroadcast("DECLINE", null))
    idle()

    assertEquals("u1", CallStore.getRecord(app)?.uuid)
    assertNull(CallStore.consumePendingDeclined(app))
  }

  @Test
  fun answerActionOpensTheTrampolineThatAnswersAndOpensTheApp() {
    val answer = shadowOf(ringing().actions[1].actionIntent).savedIntent
    val trampoline = Robolectric.buildActivity(IncomingCallAnswerActivity::class.java, answer).setup().get()

    assertTrue(connection.answered)
    assertEquals("u1", CallStore.consumePendingAnswered(app)?.uuid)
    assertNull(CallStore.getRecord(app))
    assertEquals(MainActivity::class.java.name, nextStarted()?.component?.className)
    assertTrue(trampoline.isFinishing)

    val empty = Robolectric.buildActivity(IncomingCallAnswerActivity::class.java).setup().get()
    assertTrue(empty.isFinishing)
    assertNull(nextStarted())
  }
}
