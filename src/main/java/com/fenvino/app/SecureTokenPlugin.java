package com.fenvino.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * 토큰 저장소 — 웹 앱의 토큰을 앱 전용 SharedPreferences 파일(MODE_PRIVATE)에 키별 문자열로 보관한다.
 * 보안 위협으로 앱이 차단되면 MainActivity 가 wipe 로 저장소 전체를 비운다.
 */
@CapacitorPlugin(name = "SecureToken")
public class SecureTokenPlugin extends Plugin {

  /** 저장소 파일 이름. */
  private static final String PREFS = "secure_token";

  @PluginMethod()
  public void set(PluginCall call) {
    String key = key(call);
    if (key == null) return;
    store(getContext()).edit().putString(key, call.getString("value")).apply();
    call.resolve();
  }

  @PluginMethod()
  public void get(PluginCall call) {
    String key = key(call);
    if (key == null) return;
    String value = store(getContext()).getString(key, null);
    JSObject ret = new JSObject();
    // JSONObject drops a key put with a plain null, so a missing token is sent as JSON null.
    ret.put("value", value == null ? JSONObject.NULL : value);
    call.resolve(ret);
  }

  @PluginMethod()
  public void remove(PluginCall call) {
    String key = key(call);
    if (key == null) return;
    store(getContext()).edit().remove(key).apply();
    call.resolve();
  }

  /** 저장소 전체를 비운다. commit 이므로 반환 전에 파일에 기록된다. */
  static void wipe(Context context) {
    store(context).edit().clear().commit();
  }

  /** 비어 있지 않은 key 를 돌려주고, 없으면 호출을 거절하고 null 을 돌려준다. */
  private static String key(PluginCall call) {
    String key = call.getString("key");
    if (key == null || key.isEmpty()) {
      call.reject("key 가 필요해요");
      return null;
    }
    return key;
  }

  private static SharedPreferences store(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
