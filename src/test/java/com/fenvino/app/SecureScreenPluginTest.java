/*
 * Checks that SecureScreen's set call adds FLAG_SECURE to the activity's window when on is true,
 * and removes it when on is false.
 */
package com.fenvino.app;

import static com.fenvino.app.AppHarness.call;
import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureScreenPluginTest {

  @Test
  public void setsAndClearsFlagSecure() throws Exception {
    MainActivity activity = AppHarness.start(true).get();
    call(activity, "SecureScreen", "set", "{\"on\":true}");
    assertEquals(WindowManager.LayoutParams.FLAG_SECURE, secure(activity));
    call(activity, "SecureScreen", "set", "{\"on\":false}");
    assertEquals(0, secure(activity));

    call(activity, "SecureScreen", "set", "{\"on\":true}");
    // Options without on also clear the flag, so a missing value counts as off.
    call(activity, "SecureScreen", "set", "{}");
    assertEquals(0, secure(activity));
  }

  /**
   * Masks the window flags down to FLAG_SECURE alone, so the result is either that flag's value or
   * 0.
   */
  private static int secure(MainActivity activity) {
    return activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE;
  }
}
