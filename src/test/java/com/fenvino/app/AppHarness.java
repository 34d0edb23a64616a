package com.fenvino.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Starts MainActivity and calls its plugins the way the web app does, through Capacitor's bridge. */
final class AppHarness {
  private static int callbackId = 0;

  private AppHarness() {}

  /** Builds MainActivity as a debug or a release APK would start it. */
  static ActivityController<MainActivity> start(boolean debuggable) {
    setDebuggable(debuggable);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static void setDebuggable(boolean debuggable) {
    ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
    if (debuggable) {
      info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    } else {
      info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }
  }

  /** Posts a plugin call to the bridge and returns the reply that it sends back to the page. */
  static JSONObject call(MainActivity activity, String pluginId, String method, String options)
      throws Exception {
    WebView webView = activity.getBridge().getWebView();
    MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    String id = String.valueOf(++callbackId);
    JSONObject message = new JSONObject()
        .put("type", "message")
        .put("callbackId", id)
        .put("pluginId", pluginId)
        .put("methodName", method)
        .put("options", new JSONObject(options));
    handler.postMessage(message.toString());
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if ("CapacitorPlugins".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
        shadowOf(looper).idle();
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(webView).getLastEvaluatedJavascript();
    String prefix = "window.Capacitor.fromNative(";
    JSONObject reply = new JSONObject(js.substring(prefix.length(), js.length() - 1));
    if (!id.equals(reply.getString("callbackId"))) fail("no reply to call " + id + ": " + js);
    return reply;
  }

  /** Whether block() has replaced the content view with its message. */
  static boolean blocked(MainActivity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return content.getChildAt(0) instanceof TextView;
  }

  /** Runs the main looper until the condition holds, while MainActivity's check thread works. */
  static void awaitMain(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail("condition not reached in 10 s");
  }
}
