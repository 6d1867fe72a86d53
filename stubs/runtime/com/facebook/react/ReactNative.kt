// Stand-in for React Native's Android host (com.facebook.react): the real one runs only on a phone's
// native libraries. It builds the packages' modules into a ReactApplicationContext, keeps the current
// activity and passes host resume / pause / destroy and new intents to the context's listeners. No JS.
package com.facebook.react

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}

abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): List<ReactPackage>
  open fun getJSMainModuleName(): String = "index.android"
  abstract fun getUseDeveloperSupport(): Boolean
}

/** The autolinked packages: none are linked in this build. */
class PackageList(host: ReactNativeHost) {
  val packages = ArrayList<ReactPackage>()
}

class ReactHost(private val context: Context, internal val reactNativeHost: ReactNativeHost) {
  var currentReactContext: ReactContext? = null
    private set

  /** Creates the context and runs each package's createNativeModules once. */
  fun start(): ReactContext =
    currentReactContext ?: ReactApplicationContext(context).also { reactContext ->
      reactNativeHost.getPackages().forEach { reactPackage ->
        reactPackage.createNativeModules(reactContext).forEach { reactContext.addNativeModule(it) }
      }
      // Unlike React Native's ReactHost, which builds the context on a background task, the
      // context is ready when start returns, on the calling thread.
      currentReactContext = reactContext
    }
}

open class ReactActivityDelegate(private val activity: ReactActivity, private val mainComponentName: String?) {
  private val reactContext: ReactContext
    get() = (activity.application as ReactApplication).reactHost.start()

  /** Starts the host and shows a plain view naming the main component in place of its JS screen. */
  open fun loadApp() {
    reactContext
    activity.setContentView(TextView(activity).apply { text = mainComponentName })
  }

  open fun onHostResume() = reactContext.onHostResume(activity)

  open fun onHostPause() = reactContext.onHostPause()

  open fun onHostDestroy() = reactContext.onHostDestroy()

  open fun onNewIntent(intent: Intent) = reactContext.onNewIntent(intent)
}

/**
 * Unlike React Native's ReactActivity, activity results are not passed on, so
 * ActivityEventListener.onActivityResult never runs.
 */
abstract class ReactActivity : AppCompatActivity() {
  private lateinit var reactActivityDelegate: ReactActivityDelegate

  protected open fun getMainComponentName(): String? = null

  protected open fun createReactActivityDelegate() = ReactActivityDelegate(this, getMainComponentName())

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactActivityDelegate = createReactActivityDelegate()
    reactActivityDelegate.loadApp()
  }

  override fun onResume() {
    super.onResume()
    reactActivityDelegate.onHostResume()
  }

  override fun onPause() {
    super.onPause()
    reactActivityDelegate.onHostPause()
  }

  override fun onDestroy() {
    super.onDestroy()
    reactActivityDelegate.onHostDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    reactActivityDelegate.onNewIntent(intent)
  }
}
