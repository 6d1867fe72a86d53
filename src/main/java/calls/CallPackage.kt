package calls

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import vn.gov.dormelio.thamgap.FullScreenIntentModule
import vn.gov.dormelio.thamgap.IncomingCallModule

/** The call-state and full-screen-intent modules for JavaScript. */
class CallPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(IncomingCallModule(reactContext), FullScreenIntentModule(reactContext))
}
