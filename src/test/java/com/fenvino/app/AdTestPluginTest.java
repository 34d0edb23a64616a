/*
 * Checks the AdTest plugin's deviceId call, made through the bridge the way the page makes it.
 * With the Android ID set, the reply's id must equal one fixed upper-case hex string. With the
 * Android ID cleared, the id must equal another.
 */
package com.fenvino.app;

import static com.fenvino.app.AppHarness.call;
import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdTestPluginTest {

  @Test
  public void deviceIdIsTheUpperCaseMd5OfAndroidIdOrOfEmulator() throws Exception {
    MainActivity activity = AppHarness.start(true).get();
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
    assertEquals("CF95DC53F383F9A836FD749F3EF439CD", deviceId(activity));

    // With the Android ID removed, the call must still return an id, and that id differs from the
    // one above.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
    assertEquals("B3EEABB8EE11C2BE770B684D95219ECB", deviceId(activity));
  }

  private static String deviceId(MainActivity activity) throws Exception {
    return call(activity, "AdTest", "deviceId", "{}").getJSONObject("data").getString("id");
  }
}
