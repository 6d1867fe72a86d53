// Stand-in for React Native's com.facebook.react.defaults: plain defaults over the host stand-in.
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.soloader.SoLoader

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  open val isNewArchEnabled: Boolean = false
  open val isHermesEnabled: Boolean = true
}

object DefaultReactHost {
  private var reactHost: ReactHost? = null

  /** One host for the application's ReactNativeHost. */
  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
    reactHost?.takeIf { it.reactNativeHost === reactNativeHost }
      ?: ReactHost(context, reactNativeHost).also { reactHost = it }
}

/**
 * fabricEnabled is ignored, where React Native's delegate uses it to turn on the Fabric renderer.
 */
class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String,
  fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled = false
    private set

  @JvmStatic
  fun load() {
    check(SoLoader.initialized) { "SoLoader.init must run before the new architecture loads" }
    fabricEnabled = true
  }
}
