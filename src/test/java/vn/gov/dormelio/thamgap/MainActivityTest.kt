package vn.gov.dormelio.thamgap

import android.content.Intent
import android.widget.TextView
import com.facebook.react.ReactApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startsTheAppAndRegistersItsModules() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val screen = (activity.findViewById<android.view.ViewGroup>(android.R.id.content)).getChildAt(0) as TextView
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val context = (app as ReactApplication).reactHost.currentReactContext!!
    println("screen: " + screen.text)
    for (name in listOf("IncomingCallModule", "FullScreenIntentModule", "RNAlroLio")) {
      println("module: " + context.getNativeModule(name)?.getName())
      assertNotNull(context.getNativeModule(name))
    }
    assertEquals("VideoCalling", screen.text)
    assertTrue(context.currentActivity === activity)
  }
}
