/*
 * Checks SecureTokenPlugin through the bridge. Tokens set under a key come back from get, and
 * remove deletes one key without touching the others. Calls with a missing or empty key are
 * rejected and store nothing. Starting the app non-debuggable blocks it, shows the block message,
 * empties the token store and leaves nothing queued on the main looper.
 */
package com.fenvino.app;

import static com.fenvino.app.AppHarness.awaitMain;
import static com.fenvino.app.AppHarness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SecureTokenPluginTest {

  /**
   * Opens the same private preferences file the plugin uses, so a test can seed the store and
   * inspect it without going through the bridge.
   */
  private static SharedPreferences store() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("secure_token", Context.MODE_PRIVATE);
  }

  @Test
  public void setsGetsAndRemovesTokensByKey() throws Exception {
    MainActivity activity = AppHarness.start(true).get();
    assertTrue(call(activity, "SecureToken", "set", "{\"key\":\"access\",\"value\":\"a1\"}").getBoolean("success"));
    call(activity, "SecureToken", "set", "{\"key\":\"refresh\",\"value\":\"r1\"}");
    assertEquals("a1", value(activity, "access"));
    assertEquals("r1", value(activity, "refresh"));

    assertTrue(call(activity, "SecureToken", "remove", "{\"key\":\"access\"}").getBoolean("success"));
    JSONObject removed = call(activity, "SecureToken", "get", "{\"key\":\"access\"}").getJSONObject("data");
    // A removed token must come back as a present key holding JSON null, not as a missing key.
    assertTrue(removed.has("value") && removed.isNull("value"));
    assertEquals("r1", value(activity, "refresh"));

    assertFalse(call(activity, "SecureToken", "set", "{\"value\":\"x\"}").getBoolean("success"));
    assertFalse(call(activity, "SecureToken", "set", "{\"key\":\"\",\"value\":\"x\"}").getBoolean("success"));
    // Only refresh should remain: access was removed, and neither rejected set wrote anything.
    assertEquals(1, store().getAll().size());
  }

  @Test
  public void blockingWipesTheStoreAndShowsTheBlockScreen() throws Exception {
    // Written with commit before the activity starts, so the token is already stored when the
    // block wipes the store.
    store().edit().putString("access", "a1").commit();
    MainActivity activity = AppHarness.start(false).get();
    awaitMain(() -> AppHarness.blocked(activity));

    ViewGroup content = activity.findViewById(android.R.id.content);
    String text = ((TextView) content.getChildAt(0)).getText().toString();
    assertTrue(text, text.startsWith("보안상 실행할 수 없어요."));
    // The wipe must leave the file with no keys at all.
    assertTrue(store().getAll().isEmpty());
    // Duration.ZERO means the main looper has no task queued, so no recheck is left pending after
    // the block.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  private static String value(MainActivity activity, String key) throws Exception {
    // Builds the options JSON by plain concatenation, so a key containing a quote would break the
    // message.
    return call(activity, "SecureToken", "get", "{\"key\":\"" + key + "\"}").getJSONObject("data").getString("value");
  }
}
