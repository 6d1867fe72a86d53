// Stand-in for react-native-callkeep's Android side (its real code needs React Native's runtime):
// the package it adds and VoiceConnectionService's connections by call uuid.
package io.wazo.callkeep

import android.telecom.Connection
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class RNCallKeepPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}

/**
 * An object here, not the library's ConnectionService, so connections appear only when they are
 * put in currentConnections.
 */
object VoiceConnectionService {
  @JvmField val currentConnections = HashMap<String, Connection>()

  @JvmStatic fun getConnection(uuid: String): Connection? = currentConnections[uuid]

  @JvmStatic
  fun setState(uuid: String, state: Int) {
    val connection = currentConnections[uuid] ?: return
    when (state) {
      Connection.STATE_ACTIVE -> connection.setActive()
      Connection.STATE_HOLDING -> connection.setOnHold()
      Connection.STATE_RINGING -> connection.setRinging()
    }
  }
}
