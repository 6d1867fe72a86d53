// Stand-in for react-native-worklets' package (its real code needs React Native's runtime).
package com.swmansion.worklets

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class WorkletsPackage : ReactPackage {
  /**
   * Adds no modules, so no worklets module can be found by name.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
