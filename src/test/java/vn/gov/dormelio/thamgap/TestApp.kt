/*
 * Helpers for Robolectric tests that drive the app the way Android and its JS side would. startApp
 * creates MainActivity, whose delegate starts the React host, so reactContext, module and js work
 * only after it has run. js hands a JsPromise to a module method and runs the main looper until
 * the promise settles. pending, CallConnection and actionBroadcast set up an incoming call, and
 * notifications and nextStarted read back what the app did.
 */
package vn.gov.dormelio.thamgap

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telecom.Connection
import incomingcall.CallStore
import io.wazo.callkeep.VoiceConnectionService
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A promise as the JS side holds it: what it settled with, maps read back as JS reads them. */
class JsPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    settled = true
    // ReadableMaps become HashMaps with their nested maps and arrays unwrapped; all other values
    // are kept as given.
    this.value = (value as? ReadableMap)?.toHashMap() ?: value
  }

  override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.message)

  override fun reject(code: String, message: String?) {
    settled = true
    this.code = code
    // On reject, value holds the message, which is null if the throwable had none.
    value = message
  }

  /** Runs the main looper until the promise settles, for work that answers from other threads. */
  fun await(): Any? {
    // After 20 seconds it gives up and returns value, which is null if the promise never settled,
    // without throwing.
    val deadline = System.currentTimeMillis() + 20_000
    while (!settled && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return value
  }
}

val app get() = RuntimeEnvironment.getApplication()

/** Starts the app from its launcher activity, as Android does. */
fun startApp() = Robolectric.buildActivity(MainActivity::class.java).setup()

/**
 * This is set by ReactHost.start, which the activity's onCreate runs; before startApp, the !!
 * throws.
 */
val reactContext: ReactContext get() = (app as ReactApplication).reactHost.currentReactContext!!

/** A module as the running app's React context hands it to JS. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String) = reactContext.getNativeModule(name) as T

/** Calls a JS method and returns what its promise settled with. */
fun js(call: (Promise) -> Unit): Any? = JsPromise().also(call).await()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Stores a pending incoming call as the FCM receiver does. */
fun pending(uuid: String, dataId: String? = "D1", targetCode: String? = "T1", callId: String? = null, handle: String? = dataId) =
  CallStore.setPendingIncoming(app, uuid, "Nguyễn An", dataId, targetCode, callId, handle)

/** The telecom connection that callkeep holds for a call. */
class CallConnection(uuid: String) : Connection() {
  var answered = false
  var rejected = false

  init {
    // Registering under uuid lets VoiceConnectionService find this connection by its uuid.
    VoiceConnectionService.currentConnections[uuid] = this
  }

  override fun onAnswer() {
    answered = true
  }

  override fun onReject() {
    rejected = true
  }
}

val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

/**
 * This is null once no recorded activity start is left.
 */
fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

fun actionBroadcast(action: String, uuid: String?) =
  Intent(app, IncomingCallActionReceiver::class.java)
    .setAction("vn.gov.dormelio.thamgap.ACTION_${action}_INCOMING_CALL")
    .putExtra("extra_call_uuid", uuid)
