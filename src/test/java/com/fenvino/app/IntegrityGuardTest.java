/*
 * Checks how MainActivity runs IntegrityGuard. While the app is debuggable, a recheck stays queued
 * 5 s ahead on the main looper. The first check after the debuggable flag is dropped blocks the
 * activity. An activity destroyed before its queued check runs is not blocked. A second test
 * checks that a debuggable app never reports the "sig" threat, and that a release build reports it
 * even with a signature present.
 */
package com.fenvino.app;

import static com.fenvino.app.AppHarness.awaitMain;
import static com.fenvino.app.AppHarness.blocked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntegrityGuardTest {

  @Test
  public void rechecksEveryFiveSecondsUntilAThreatOrTheEnd() throws Exception {
    MainActivity activity = AppHarness.start(true).get();
    awaitMain(IntegrityGuardTest::nextCheckInFiveSeconds);
    assertFalse(blocked(activity));

    // Dropping the flag and advancing the main clock 5 s runs the queued check, which now finds a
    // threat; the block is awaited because the check works on its own thread.
    AppHarness.setDebuggable(false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    awaitMain(() -> blocked(activity));

    AppHarness.setDebuggable(true);
    ActivityController<MainActivity> ended = AppHarness.start(true);
    awaitMain(IntegrityGuardTest::nextCheckInFiveSeconds);
    // The activity ends while its recheck is still queued, so that later run must find it
    // destroyed and leave it unblocked.
    ended.pause().stop().destroy();
    AppHarness.setDebuggable(false);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    // Gives the check thread time to finish before the main looper runs whatever it posted.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(blocked(ended.get()));
  }

  @Test
  public void onlyDebugBuildsGoWithoutTheReleaseSignature() {
    MainActivity activity = AppHarness.start(true).get();
    assertNotEquals("sig", IntegrityGuard.threat(activity));

    AppHarness.setDebuggable(false);
    assertEquals("sig", IntegrityGuard.threat(activity));
    PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
    // A signature other than the release one still gives "sig".
    info.signatures = new Signature[] {new Signature("30820122")};
    assertEquals("sig", IntegrityGuard.threat(activity));
  }

  private static boolean nextCheckInFiveSeconds() {
    Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
    // True only when the next main-looper task is due exactly 5000 ms after the current uptime.
    return next.toMillis() == SystemClock.uptimeMillis() + 5000;
  }
}
