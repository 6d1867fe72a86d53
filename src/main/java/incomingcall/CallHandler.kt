package incomingcall

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** Reports a declined call to the backend endpoint that setDeclineApiConfig stored. */
object CallHandler {
  private const val TAG = "CallHandler"

  /**
   * Sends nothing without a stored endpoint. The request runs off the main thread, and a failure
   * is only logged, so the decline path goes on.
   */
  fun reportDeclined(context: Context, dataId: String?, targetCode: String?) {
    val config = CallStore.getDeclineApiConfig(context) ?: return
    val body = JSONObject()
      .put("targetId", targetCode ?: config.targetId)
      .put("callId", config.callId)
      .put("bookingCode", dataId ?: config.bookingCode)
      .toString()
    thread(name = "decline-report") {
      try {
        val connection = URL(config.endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        config.token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
        connection.outputStream.use { it.write(body.toByteArray()) }
        val status = connection.responseCode
        connection.disconnect()
        if (status !in 200..299) Log.w(TAG, "Decline report refused with HTTP $status")
      } catch (error: Exception) {
        Log.e(TAG, "Decline report failed", error)
      }
    }
  }
}
