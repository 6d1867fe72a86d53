// Stand-in for React Native's device event emitter: ReactContext passes each event to its listeners.
package com.facebook.react.modules.core

/**
 * The emitter is a plain fun interface here, not a JavaScriptModule.
 */
class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
