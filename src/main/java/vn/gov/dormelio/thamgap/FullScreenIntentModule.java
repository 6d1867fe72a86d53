/*
 * Lets React Native JavaScript check whether the app may use full-screen-intent notifications and
 * open the matching system settings page. Each method settles its Promise, resolving on success
 * and rejecting with a fixed error code on any Throwable.
 */
package vn.gov.dormelio.thamgap;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class FullScreenIntentModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  public FullScreenIntentModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "FullScreenIntentModule";
  }

  @ReactMethod
  public final void canUseFullScreenIntent(Promise promise) {
    try {
      // The NotificationManager check exists only from API 34, so older releases are reported as
      // allowed without querying anything.
      if (Build.VERSION.SDK_INT < 34) {
        promise.resolve(true);
        return;
      }

      NotificationManager manager = reactContext.getSystemService(NotificationManager.class);
      // A missing NotificationManager resolves false rather than rejecting.
      promise.resolve(manager != null && manager.canUseFullScreenIntent());
    } catch (Throwable error) {
      promise.reject("E_CAN_USE_FSI", error);
    }
  }

  @ReactMethod
  public final void openFullScreenIntentSettings(Promise promise) {
    try {
      Intent intent;
      // From API 34 the dedicated full-screen-intent settings screen opens; older releases fall
      // back to the app's details page. Both need NEW_TASK because the start comes from a
      // non-Activity context.
      if (Build.VERSION.SDK_INT >= 34) {
        intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      } else {
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + reactContext.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      reactContext.startActivity(intent);
      promise.resolve(true);
    } catch (Throwable error) {
      promise.reject("E_OPEN_FSI_SETTINGS", error);
    }
  }
}
