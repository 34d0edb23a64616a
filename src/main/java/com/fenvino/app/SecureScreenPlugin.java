/*
 * Exposes set, which adds or clears the window's FLAG_SECURE according to "on"; a missing or
 * non-true value clears it.
 */
package com.fenvino.app;

import android.app.Activity;
import android.view.WindowManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 화면 보안 제어 — FLAG_SECURE 로 스크린샷·화면 녹화·최근앱 썸네일을 차단/해제한다.
 * on=true  -> FLAG_SECURE 설정
 * on=false -> FLAG_SECURE 해제
 */
@CapacitorPlugin(name = "SecureScreen")
public class SecureScreenPlugin extends Plugin {

  @PluginMethod()
  public void set(PluginCall call) {
    final boolean on = Boolean.TRUE.equals(call.getBoolean("on"));
    final Activity activity = getActivity();
    if (activity == null) {
      call.reject("no activity");
      return;
    }
    // Window flags are changed on the UI thread, so the change is posted; the call resolves right
    // away, before the flag is applied, and errors inside the task are dropped.
    activity.runOnUiThread(new Runnable() {
      public void run() {
        try {
          if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
          } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
          }
        } catch (Throwable ignored) {}
      }
    });
    call.resolve();
  }
}
