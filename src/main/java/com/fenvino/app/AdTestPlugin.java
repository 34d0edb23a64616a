/*
 * Exposes one Capacitor method, deviceId, that reads the device's ANDROID_ID, MD5-hashes it and
 * resolves the call with the digest as uppercase hex under "id".
 */
package com.fenvino.app;

import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * 광고 테스트 기기 ID — ANDROID_ID 의 MD5 해시(대문자 16진수)를 돌려준다.
 * ANDROID_ID 가 없거나 비어 있으면 "emulator" 를 해시한다.
 */
@CapacitorPlugin(name = "AdTest")
public class AdTestPlugin extends Plugin {

  @PluginMethod()
  public void deviceId(PluginCall call) {
    try {
      String id = Settings.Secure.getString(
        getContext().getContentResolver(),
        Settings.Secure.ANDROID_ID
      );
      // A null or empty ID is swapped for a fixed string, so all such devices get the same hash.
      if (id == null || id.isEmpty()) id = "emulator";
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] bytes = md.digest(id.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      // Each of the 16 digest bytes becomes two hex digits; %02X zero-pads, so the result is 32
      // characters.
      for (byte b : bytes) result.append(String.format("%02X", b));
      JSObject ret = new JSObject();
      ret.put("id", result.toString());
      call.resolve(ret);
    } catch (Exception error) {
      call.reject("기기 번호를 만들지 못했어요");
    }
  }
}
