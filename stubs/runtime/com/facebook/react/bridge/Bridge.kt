// Stand-in for React Native's bridge (com.facebook.react.bridge): modules found by name on the
// context, maps and arrays that keep what is put in them, and events passed to the context's listeners.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
  fun getName(): String
}

/**
 * The context is not kept, and there is no getReactApplicationContext as in React Native's class.
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

annotation class ReactMethod

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, throwable: Throwable?)
  fun reject(code: String, message: String?)
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
  fun onNewIntent(intent: Intent)
}

interface LifecycleEventListener {
  fun onHostResume()
  fun onHostPause()
  fun onHostDestroy()
}

open class ReadableMap {
  protected val values = LinkedHashMap<String, Any?>()

  fun getString(name: String): String? = values[name] as String?

  fun toHashMap(): HashMap<String, Any?> = values.mapValuesTo(HashMap()) { unwrap(it.value) }
}

class WritableMap : ReadableMap() {
  fun putString(key: String, value: String?) = values.put(key, value)
  fun putNull(key: String) = values.put(key, null)
  fun putInt(key: String, value: Int) = values.put(key, value)
  fun putBoolean(key: String, value: Boolean) = values.put(key, value)
  fun putMap(key: String, value: ReadableMap?) = values.put(key, value)
  fun putArray(key: String, value: ReadableArray?) = values.put(key, value)
}

open class ReadableArray {
  protected val values = ArrayList<Any?>()

  fun size() = values.size

  fun toArrayList(): ArrayList<Any?> = values.mapTo(ArrayList()) { unwrap(it) }
}

class WritableArray : ReadableArray() {
  fun pushString(value: String?) = values.add(value)
  fun pushMap(value: ReadableMap?) = values.add(value)
}

private fun unwrap(value: Any?): Any? =
  when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
  }

object Arguments {
  @JvmStatic fun createMap() = WritableMap()
  @JvmStatic fun createArray() = WritableArray()
}

object UiThreadUtil {
  @JvmStatic
  fun runOnUiThread(runnable: Runnable) {
    Handler(Looper.getMainLooper()).post(runnable)
  }
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  private val nativeModules = LinkedHashMap<String, NativeModule>()
  private val lifecycleListeners = CopyOnWriteArrayList<LifecycleEventListener>()
  private val activityListeners = CopyOnWriteArrayList<ActivityEventListener>()
  private val deviceEventListeners = CopyOnWriteArrayList<(String, Any?) -> Unit>()

  var currentActivity: Activity? = null
    private set

  fun addNativeModule(module: NativeModule) {
    nativeModules[module.getName()] = module
  }

  fun getNativeModule(name: String): NativeModule? = nativeModules[name]

  /**
   * True once any module is added, with no JS instance behind it.
   */
  fun hasActiveReactInstance() = nativeModules.isNotEmpty()

  /**
   * Unlike React Native, a listener added while the host is already resumed is not given
   * onHostResume at once; it hears only later calls.
   */
  fun addLifecycleEventListener(listener: LifecycleEventListener) = lifecycleListeners.add(listener)

  fun addActivityEventListener(listener: ActivityEventListener) = activityListeners.add(listener)

  /** Where the JS side listens: each event emitted through RCTDeviceEventEmitter reaches it. */
  fun addDeviceEventListener(listener: (String, Any?) -> Unit) = deviceEventListeners.add(listener)

  fun <T> getJSModule(type: Class<T>): T =
    type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data ->
      deviceEventListeners.forEach { it(name, data) }
    })

  fun onHostResume(activity: Activity) {
    currentActivity = activity
    lifecycleListeners.forEach { it.onHostResume() }
  }

  fun onHostPause() = lifecycleListeners.forEach { it.onHostPause() }

  fun onHostDestroy() {
    lifecycleListeners.forEach { it.onHostDestroy() }
    currentActivity = null
  }

  fun onNewIntent(intent: Intent) = activityListeners.forEach { it.onNewIntent(intent) }
}

class ReactApplicationContext(context: Context) : ReactContext(context)
