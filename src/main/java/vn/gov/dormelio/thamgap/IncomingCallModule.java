/*
 * Bridges CallStore to React Native JavaScript. JavaScript can ask whether an incoming or answered
 * call is pending and take the answered or declined record. It can also write pending state and
 * decline API settings, and start IncomingCallActivity. Every method resolves its Promise on
 * success and rejects with its own error code on any Throwable, so bridge callers see failures as
 * rejected promises.
 */
package vn.gov.dormelio.thamgap;

import incomingcall.CallStore;
import incomingcall.PendingAnsweredCall;
import incomingcall.PendingDeclinedCall;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public final class IncomingCallModule extends ReactContextBaseJavaModule {
  private final ReactApplicationContext reactContext;

  public IncomingCallModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "IncomingCallModule";
  }

  @ReactMethod
  public final void hasPendingIncomingCall(Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      promise.resolve(CallStore.INSTANCE.hasPendingIncoming(appContext));
    } catch (Throwable error) {
      promise.reject("E_HAS_PENDING_INCOMING_CALL", error);
    }
  }

  @ReactMethod
  public final void hasPendingAnsweredCall(Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      promise.resolve(CallStore.INSTANCE.hasPendingAnswered(appContext));
    } catch (Throwable error) {
      promise.reject("E_HAS_PENDING_ANSWERED_CALL", error);
    }
  }

  @ReactMethod
  public final void consumePendingAnsweredCall(Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      // A null result reaches JavaScript as null. Otherwise JavaScript receives a map with uuid
      // and dataId, where a missing dataId is written as an explicit null so the key is always
      // present.
      PendingAnsweredCall call = CallStore.INSTANCE.consumePendingAnswered(appContext);
      if (call == null) {
        promise.resolve(null);
        return;
      }

      WritableMap result = Arguments.createMap();
      result.putString("uuid", call.getUuid());
      if (call.getDataId() != null) {
        result.putString("dataId", call.getDataId());
      } else {
        result.putNull("dataId");
      }
      promise.resolve(result);
    } catch (Throwable error) {
      promise.reject("E_CONSUME_PENDING_ANSWERED_CALL", error);
    }
  }

  @ReactMethod
  public final void consumePendingDeclinedCall(Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      // Same shape and null handling as consumePendingAnsweredCall, but for the declined record.
      PendingDeclinedCall call = CallStore.INSTANCE.consumePendingDeclined(appContext);
      if (call == null) {
        promise.resolve(null);
        return;
      }

      WritableMap result = Arguments.createMap();
      result.putString("uuid", call.getUuid());
      if (call.getDataId() != null) {
        result.putString("dataId", call.getDataId());
      } else {
        result.putNull("dataId");
      }
      promise.resolve(result);
    } catch (Throwable error) {
      promise.reject("E_CONSUME_PENDING_DECLINED_CALL", error);
    }
  }

  @ReactMethod
  public final void openIncomingCallActivity(Promise promise) {
    try {
      // The application context is used, so NEW_TASK is required. SINGLE_TOP plus CLEAR_TOP bring
      // an existing IncomingCallActivity forward instead of stacking another instance.
      Intent intent = new Intent(reactContext.getApplicationContext(), IncomingCallActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      reactContext.getApplicationContext().startActivity(intent);
      promise.resolve(true);
    } catch (Throwable error) {
      promise.reject("E_OPEN_INCOMING_CALL_ACTIVITY", error);
    }
  }

  @ReactMethod
  public final void clearPendingIncomingCall(String uuid, Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      // The uuid comes straight from JavaScript and is passed unchanged to CallStore, including
      // null.
      CallStore.INSTANCE.clearPending(appContext, uuid);
      promise.resolve(true);
    } catch (Throwable error) {
      promise.reject("E_CLEAR_PENDING_INCOMING_CALL", error);
    }
  }

  @ReactMethod
  public final void setPendingAnsweredCall(String uuid, String dataId, Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      // Writes the same answered marker that IncomingCallActionReceiver writes on its answer
      // action, so both paths are later read through consumePendingAnsweredCall.
      CallStore.INSTANCE.setPendingAnswered(appContext, uuid, dataId);
      promise.resolve(true);
    } catch (Throwable error) {
      promise.reject("E_SET_PENDING_ANSWERED_CALL", error);
    }
  }

  @ReactMethod
  public final void setPendingIncomingCall(
      String uuid, String callerName, String dataId, String handle, Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      // Unlike IncomingCallFirebaseReceiver, this path has no target code or call id, so both are
      // stored as null. The handle is also stored as given, with no dataId fallback.
      CallStore.INSTANCE.setPendingIncoming(appContext, uuid, callerName, dataId, null, null, handle);
      promise.resolve(true);
    } catch (Throwable error) {
      promise.reject("E_SET_PENDING_INCOMING_CALL", error);
    }
  }

  @ReactMethod
  public final void setDeclineApiConfig(
      String endpoint, String token, String targetId, String callId, String bookingCode, Promise promise) {
    try {
      Context appContext = reactContext.getApplicationContext();
      // React Native matches arguments by position, so JavaScript must pass endpoint, token,
      // targetId, callId and bookingCode in exactly this order.
      CallStore.INSTANCE.setDeclineApiConfig(appContext, endpoint, token, targetId, callId, bookingCode);
      promise.resolve(true);
    } catch (Throwable error) {
      promise.reject("E_SET_DECLINE_API_CONFIG", error);
    }
  }
}
