package incomingcall

import android.content.Context
import android.content.SharedPreferences

class CallRecord(
  val uuid: String,
  val callerName: String,
  val dataId: String?,
  val targetCode: String?,
  val callId: String?,
  val handle: String?,
)

class PendingAnsweredCall(val uuid: String, val dataId: String?)

class PendingDeclinedCall(val uuid: String, val dataId: String?)

class DeclineApiConfig(
  val endpoint: String,
  val token: String?,
  val targetId: String?,
  val callId: String?,
  val bookingCode: String?,
)

/**
 * The pending incoming call, the answered and declined markers and the decline-API config, kept in
 * the app's SharedPreferences so the receivers, the call screens and JavaScript share them.
 */
object CallStore {
  private val incomingKeys = listOf("uuid", "callerName", "dataId", "targetCode", "callId", "handle")

  private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences("incoming_call_store", Context.MODE_PRIVATE)

  fun setPendingIncoming(
    context: Context,
    uuid: String,
    callerName: String?,
    dataId: String?,
    targetCode: String?,
    callId: String?,
    handle: String?,
  ) {
    val values = listOf(uuid, callerName, dataId, targetCode, callId, handle)
    prefs(context).edit().apply {
      incomingKeys.zip(values).forEach { (key, value) -> putString("incoming.$key", value) }
    }.apply()
  }

  fun getRecord(context: Context): CallRecord? {
    val prefs = prefs(context)
    val values = incomingKeys.map { prefs.getString("incoming.$it", null) }
    val uuid = values[0] ?: return null
    return CallRecord(uuid, values[1] ?: "", values[2], values[3], values[4], values[5])
  }

  fun hasPendingIncoming(context: Context) = getRecord(context) != null

  /** Clears the pending call named by uuid; a null uuid clears whichever call is pending. */
  fun clearPending(context: Context, uuid: String?) {
    val prefs = prefs(context)
    if (uuid != null && uuid != prefs.getString("incoming.uuid", null)) return
    prefs.edit().apply { incomingKeys.forEach { remove("incoming.$it") } }.apply()
  }

  fun setPendingAnswered(context: Context, uuid: String, dataId: String?) =
    putMarker(context, "answered", uuid, dataId)

  fun hasPendingAnswered(context: Context) = prefs(context).contains("answered.uuid")

  fun consumePendingAnswered(context: Context) =
    takeMarker(context, "answered")?.let { (uuid, dataId) -> PendingAnsweredCall(uuid, dataId) }

  fun markDeclined(context: Context, uuid: String, dataId: String?) =
    putMarker(context, "declined", uuid, dataId)

  fun consumePendingDeclined(context: Context) =
    takeMarker(context, "declined")?.let { (uuid, dataId) -> PendingDeclinedCall(uuid, dataId) }

  fun setDeclineApiConfig(
    context: Context,
    endpoint: String?,
    token: String?,
    targetId: String?,
    callId: String?,
    bookingCode: String?,
  ) {
    prefs(context).edit()
      .putString("api.endpoint", endpoint)
      .putString("api.token", token)
      .putString("api.targetId", targetId)
      .putString("api.callId", callId)
      .putString("api.bookingCode", bookingCode)
      .apply()
  }

  fun getDeclineApiConfig(context: Context): DeclineApiConfig? {
    val prefs = prefs(context)
    val endpoint = prefs.getString("api.endpoint", null) ?: return null
    return DeclineApiConfig(
      endpoint,
      prefs.getString("api.token", null),
      prefs.getString("api.targetId", null),
      prefs.getString("api.callId", null),
      prefs.getString("api.bookingCode", null),
    )
  }

  private fun putMarker(context: Context, marker: String, uuid: String, dataId: String?) {
    prefs(context).edit().putString("$marker.uuid", uuid).putString("$marker.dataId", dataId).apply()
  }

  /** Reads a marker and removes it, so each is handed out once. */
  private fun takeMarker(context: Context, marker: String): Pair<String, String?>? {
    val prefs = prefs(context)
    val uuid = prefs.getString("$marker.uuid", null) ?: return null
    val dataId = prefs.getString("$marker.dataId", null)
    prefs.edit().remove("$marker.uuid").remove("$marker.dataId").apply()
    return uuid to dataId
  }
}
