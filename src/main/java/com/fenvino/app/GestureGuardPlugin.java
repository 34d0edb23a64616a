package com.fenvino.app;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

/**
 * WebView 좌우 엣지에 시스템 제스처 예외 영역을 건다.
 *
 * - on=true : 세로 좌표 y(CSS px) 기준 `y-h/2`~`y+h/2` 구간(h 는 최대 200)에서 좌우 엣지
 *             EDGE_DP 폭의 두 구간만 exclusion rect 로 등록한다.
 * - on=false: 전부 해제(빈 리스트)
 * - Android 10 미만/예외 시: 아무것도 하지 않고 resolve
 */
@CapacitorPlugin(name = "GestureGuard")
public class GestureGuardPlugin extends Plugin {

  private static final int EDGE_DP = 48;

  @PluginMethod()
  public void set(PluginCall call) {
    // A missing or non-boolean "on" counts as false and clears every exclusion.
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on"));
    final double y = call.getDouble("y", 0.0);
    // h is capped at 200 CSS px. Both y and h are in CSS px and are scaled by density below.
    final double h = Math.min(200, call.getDouble("h", 200.0));
    final Activity activity = getActivity();
    if (activity == null) {
      call.reject("no activity");
      return;
    }
    // setSystemGestureExclusionRects exists only from Android 10 (Q), so older versions resolve
    // without doing anything.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      call.resolve();
      return;
    }
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          WebView wv = getBridge().getWebView();
          if (wv == null) return;
          List<Rect> rects = new ArrayList<>();
          if (on) {
            float density = wv.getResources().getDisplayMetrics().density;
            // For example, y=300, h=200 and density 2.0 give top 400 and bottom 800 physical px.
            // These are then clamped to 0 and the view height.
            int top = (int) Math.max(0, (y - h / 2.0) * density);
            int bottom = (int) Math.min(wv.getHeight(), (y + h / 2.0) * density);
            int edge = (int) (EDGE_DP * density);
            int width = wv.getWidth();
            // An empty or inverted band, such as a y far below the view, adds no rects, so the
            // call below clears earlier exclusions.
            if (bottom > top) {
              rects.add(new Rect(0, top, edge, bottom));
              rects.add(new Rect(width - edge, top, width, bottom));
            }
          }
          wv.setSystemGestureExclusionRects(rects);
        } catch (Throwable ignored) {}
      }
    });
    // Resolves right away, before the posted UI work has run. Errors inside that work are never
    // reported.
    call.resolve();
  }
}
