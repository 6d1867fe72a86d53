/*
 * Sets up the React Native host for the app: registers the autolinked packages plus the CallKeep,
 * worklets and app call packages, loads the JS bundle from the "index" module with Hermes and the
 * new architecture enabled, and initialises native libraries on startup.
 */
package vn.gov.dormelio.thamgap

import calls.AppPackage
import calls.CallPackage
import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.PackageList
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.swmansion.worklets.WorkletsPackage
import io.wazo.callkeep.RNCallKeepPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // These packages are added by hand on top of the PackageList autolinked set.
              add(RNCallKeepPackage())
              add(WorkletsPackage())
              add(AppPackage())
              add(CallPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // Developer support is off, so the bundled JS is used instead of a dev server.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be initialised with the merged library mapping before the new architecture
    // entry point loads native code.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
