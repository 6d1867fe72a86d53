package vn.gov.dormelio.thamgap

import android.app.KeyguardManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /** Also the README's start command: prints what the screen shows and the modules JS can reach. */
  @Test
  fun startsTheAppAndRegistersItsModules() {
    val activity = startApp().get()
    val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView
    println("screen: " + screen.text)
    for (name in listOf("IncomingCallModule", "FullScreenIntentModule", "RNAlroLio")) {
      println("module: " + reactContext.getNativeModule(name)?.getName())
      assertEquals(name, reactContext.getNativeModule(name)?.getName())
    }
    assertEquals("VideoCalling", screen.text)
    assertSame(activity, reactContext.currentActivity)
  }

  @Test
  fun showsOverTheLockScreenUntilResumedUnlocked() {
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    keyguard.setIsDeviceLocked(true)
    val intent = Intent(app, MainActivity::class.java).putExtra("extra_show_over_lockscreen", true)
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity = shadowOf(controller.get())
    assertTrue(activity.showWhenLocked && activity.turnScreenOn)

    keyguard.setIsDeviceLocked(false)
    controller.pause().resume()
    assertFalse(activity.showWhenLocked || activity.turnScreenOn)
  }
}
