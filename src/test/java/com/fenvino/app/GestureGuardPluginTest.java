/*
 * Checks that GestureGuard's set call turns a touch band from the page into system gesture
 * exclusion rects on the WebView's left and right edges, and that turning it off clears them. The
 * xhdpi qualifier fixes the density at 2, so each 96 px strip is 48 dp wide.
 */
package com.fenvino.app;

import static com.fenvino.app.AppHarness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class GestureGuardPluginTest {

  @Test
  public void excludesBothEdgesAroundTheTouchBand() throws Exception {
    MainActivity activity = AppHarness.start(true).get();
    WebView webView = activity.getBridge().getWebView();
    // Robolectric's WebView keeps a zero frame when laid out, so it gets its measured size here.
    webView.setRight(webView.getMeasuredWidth());
    webView.setBottom(webView.getMeasuredHeight());
    int w = webView.getWidth();
    int h = webView.getHeight();
    // The expected rects below depend on this 940 px height, and the third case is clipped to it.
    assertEquals(940, h);

    call(activity, "GestureGuard", "set", "{\"on\":true,\"y\":300,\"h\":100}");
    assertEquals(Arrays.asList(new Rect(0, 500, 96, 700), new Rect(w - 96, 500, w, 700)),
        webView.getSystemGestureExclusionRects());

    // A band 400 high is expected to give rects only 300 px tall, starting at the top edge, so
    // rect height does not simply follow the band.
    call(activity, "GestureGuard", "set", "{\"on\":true,\"y\":50,\"h\":400}");
    assertEquals(Arrays.asList(new Rect(0, 0, 96, 300), new Rect(w - 96, 0, w, 300)),
        webView.getSystemGestureExclusionRects());

    // Here the rects would run past the bottom of the view, so they are expected to end at h.
    call(activity, "GestureGuard", "set", "{\"on\":true,\"y\":450,\"h\":100}");
    assertEquals(Arrays.asList(new Rect(0, 800, 96, h), new Rect(w - 96, 800, w, h)),
        webView.getSystemGestureExclusionRects());

    // Without on, no band is read and both edge rects must go.
    call(activity, "GestureGuard", "set", "{\"on\":false}");
    assertTrue(webView.getSystemGestureExclusionRects().isEmpty());
  }
}
