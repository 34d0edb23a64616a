/*
 * Checks that MainActivity starts Capacitor's bridge with a WebView and all four plugins the web
 * app calls, and that every view under the content root filters touches while obscured. It also
 * checks that the bridge's local server returns the bundled page with Capacitor's native bridge
 * script injected into it.
 */
package com.fenvino.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsTheBridgeWithItsPluginsAndServesTheWebApp() throws Exception {
    MainActivity activity = AppHarness.start(true).get();
    Bridge bridge = activity.getBridge();
    assertNotNull(bridge);
    assertNotNull(bridge.getWebView());
    for (String id : new String[] {"SecureToken", "SecureScreen", "AdTest", "GestureGuard"}) {
      assertNotNull(id, bridge.getPlugin(id));
    }
    // Walks the whole view tree from the content root, so any view added without the filter fails
    // the test.
    assertFiltered(activity.findViewById(android.R.id.content));

    // The local server is asked for the start page the way the WebView would ask it, so the served
    // HTML can be read here directly.
    WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(get("https://localhost/"));
    String html = new String(page.getData().readAllBytes(), UTF_8);
    assertTrue(html, html.contains("<h1>Fenvino</h1>"));
    assertTrue("native bridge injected", html.contains("var nativeBridge"));
  }

  /**
   * Recurses depth first; the failure message names the view that lacks the filter.
   */
  private static void assertFiltered(View view) {
    assertTrue(view.toString(), view.getFilterTouchesWhenObscured());
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) assertFiltered(group.getChildAt(i));
    }
  }

  /**
   * A minimal main-frame GET with no headers and no gesture, which is enough to request a path
   * from the local server.
   */
  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
