/*
 * Runs on-device checks for re-signing, debugging, hooking frameworks, root and modified ROMs, and
 * reports the first finding as a short code ("sig", "dbg", "hook", "root", "rom") or null. threat
 * runs the strong checks in a fixed order and returns on the first hit. Only when all of them pass
 * does it add one point per weak ROM indicator, returning "rom" once the total reaches
 * SCORE_BLOCK. threat catches everything, so any failure reads as a clean result. The class keeps
 * no mutable state, and file contents come through readText, which caps how much it keeps.
 */
package com.fenvino.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 런타임 보안 — 서명 재패키징 · 디버거 · Frida/Xposed 주입 · 루트를 탐지해
 * 위협이 있으면 위협명을 반환한다(없으면 null). 약한 ROM 지표는 점수로 누적한다.
 * threat 는 예외를 삼켜 실패=정상으로 처리한다 — 탐지 자체가 앱을 죽이지 않는다.
 */
final class IntegrityGuard {

  /** 릴리스 서명 인증서 SHA-256 지문. */
  private static final String RELEASE_CERT = "84F27283C00A083E89E8191CCA95AA0471E8CFE7B6154BFC8B9558FCF8FB9032";

  /** 약한 지표 누적 점수 임계 — 이 이상이면 "rom". */
  private static final int SCORE_BLOCK = 3;

  /** /proc/self/maps 에서 찾는 후킹 프레임워크 라이브러리 마커. */
  private static final String[] HOOK_MARKS = {
    "frida", "gum-js-loop", "libgum", "frida-gadget", "libfrida", "xposed", "lsposed", "edxposed", "riru",
    "libsubstrate", "substrate", "zygisk", "virtualapp", "libva++", "io.busniess.va"
  };

  /** Frida 서버/가젯 바이너리 경로. */
  private static final String[] FRIDA_PATHS = {
    "/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server", "/data/local/tmp/frida",
    "/data/local/tmp/frida-gadget.so", "/data/local/tmp/libfrida-gadget.so"
  };

  /** 루트 도구 흔적 경로. */
  private static final String[] ROOT_PATHS = {
    "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/SuperSU",
    "/data/adb/magisk", "/data/adb/modules", "/data/adb/ksu", "/data/adb/ap",
    "/sbin/.magisk", "/dev/.magisk", "/cache/.disable_magisk",
    "/system/xbin/daemonsu", "/system/xbin/sugote", "/system/bin/.ext"
  };

  /** 표준 su 바이너리 경로. */
  private static final String[] SU_PATHS = {
    "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/su/bin/su",
    "/system/su", "/system/bin/.ext/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
    "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/vendor/bin/su"
  };

  /**
   * Points each weak indicator adds. With SCORE_BLOCK at 3, three of the five indicators are
   * needed; test-keys plus userdebug alone score 2 and return null.
   */
  private static final int SCORE_WEAK = 1;

  private IntegrityGuard() {}

  /** 위협명(첫 강한 신호 즉시 반환) 또는 null(정상). 이 메서드는 throw하지 않는다. */
  static String threat(Context context) {
    try {
      // Read once and reused: a debuggable build skips both the signature check and the emulator
      // point.
      boolean debuggable = debuggable(context);
      if (!debuggable && !signatureOk(context)) return "sig";
      if (debugger()) return "dbg";
      if (hook()) return "hook";
      if (root()) return "root";

      int score = 0;
      if (Build.TAGS != null && Build.TAGS.contains("test-keys")) score += SCORE_WEAK;
      if (Build.TYPE != null && (Build.TYPE.contains("userdebug") || Build.TYPE.contains("eng"))) score += SCORE_WEAK;
      if (rwSystem()) score += SCORE_WEAK;
      if (busybox()) score += SCORE_WEAK;
      if (!debuggable && emulator()) score += SCORE_WEAK;
      // For example, test-keys, a userdebug type and a read-write /system score 3 and return
      // "rom".
      if (score >= SCORE_BLOCK) return "rom";
    } catch (Throwable ignored) {}
    return null;
  }

  static boolean debuggable(Context context) {
    try {
      // Tests the FLAG_DEBUGGABLE bit of this app's flags; an exception counts as not debuggable,
      // which keeps the signature check on.
      return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    } catch (Throwable ignored) {
      return false;
    }
  }

  /** 서명자가 정확히 1개이고 그 인증서가 릴리스 인증서와 일치하는지 검사한다. */
  static boolean signatureOk(Context context) {
    try {
      PackageManager pm = context.getPackageManager();
      Signature[] sigs;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // On Android 9 and later the current APK signers are used; if signingInfo is absent the
        // signatures field is used, and a null there fails at the length test below.
        sigs = (info.signingInfo != null) ? info.signingInfo.getApkContentsSigners() : info.signatures;
      } else {
        PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        sigs = info.signatures;
      }
      // Zero signers or more than one both fail, so only a single signer can ever match.
      if (sigs == null || sigs.length != 1) return false;
      // The whole encoded certificate is hashed with SHA-256 and its 64 uppercase hex characters
      // must equal RELEASE_CERT exactly; Locale.US keeps the hex digits ASCII.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
      StringBuilder hex = new StringBuilder(digest.length * 2);
      for (byte b : digest) hex.append(String.format(Locale.US, "%02X", b));
      return RELEASE_CERT.equals(hex.toString());
    } catch (Throwable ignored) {
      return false;
    }
  }

  /** JVM 디버거 연결 또는 TracerPid 가 0 이 아니면(ptrace attach) true. */
  static boolean debugger() {
    try {
      // A Java debugger attached or pending returns true at once; otherwise the kernel's tracer
      // field is checked.
      if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) return true;
    } catch (Throwable ignored) {}
    try (InputStream in = new FileInputStream("/proc/self/status")) {
      String text = new String(read(in, 8192), "US-ASCII");
      for (String line : text.split("\n")) {
        if (line.startsWith("TracerPid:")) {
          String value = line.substring("TracerPid:".length()).trim();
          // TracerPid holds the ID of a process tracing this one, so "TracerPid:\t1234" returns
          // true and "0" returns false. The first matching line decides; an unreadable file or
          // missing field falls through to false.
          return !value.isEmpty() && !"0".equals(value);
        }
      }
    } catch (Throwable ignored) {}
    return false;
  }

  /** Frida/Xposed — 자기 프로세스 런타임 상태와 알려진 경로·포트를 본다. */
  static boolean hook() {
    // [1] Xposed/LSPosed 브릿지 클래스
    if (xposedClass()) return true;
    // [2] 프로세스에 매핑된 라이브러리의 후킹 마커
    String maps = readText("/proc/self/maps", 6 * 1024 * 1024);
    if (maps != null) {
      // Matching is a case-insensitive substring search over every mapped path, so a path merely
      // containing "riru" trips it.
      String lower = maps.toLowerCase(Locale.ROOT);
      for (String m : HOOK_MARKS) if (lower.contains(m)) return true;
    }
    // [3] 스레드 이름 마커(gum-js-loop 등)
    if (threadMarks()) return true;
    // [4] 알려진 frida 서버 바이너리 경로
    for (String path : FRIDA_PATHS) if (new File(path).exists()) return true;
    // [5] 로컬 frida-server 기본 포트
    return fridaPort();
  }

  private static boolean xposedClass() {
    String[] names = {"de.robv.android.xposed.XposedBridge", "de.robv.android.xposed.XposedHelpers"};
    for (String name : names) {
      try {
        // initialize=false only checks that the class can be loaded through this class's loader,
        // without running its static initialisers; finding either class is enough.
        Class.forName(name, false, IntegrityGuard.class.getClassLoader());
        return true;
      } catch (Throwable ignored) {}
    }
    return false;
  }

  private static boolean threadMarks() {
    try {
      File taskDir = new File("/proc/self/task");
      // Each entry is a thread ID whose comm file holds the thread name; a null listing returns
      // false.
      String[] tids = taskDir.list();
      if (tids == null) return false;
      for (String tid : tids) {
        String comm = readText("/proc/self/task/" + tid + "/comm", 256);
        if (comm == null) continue;
        String name = comm.trim().toLowerCase(Locale.ROOT);
        // Trimming drops the trailing newline before comparing. "frida" matches only exactly or
        // with a "frida-" prefix, so "fridabox" does not.
        if (name.startsWith("gum-js") || name.equals("frida") || name.startsWith("frida-")) return true;
      }
    } catch (Throwable ignored) {}
    return false;
  }

  /** localhost 의 frida-server 기본 포트(27042/27043)에 연결되면 true. 메인 스레드에서는 검사하지 않는다. */
  private static boolean fridaPort() {
    // Each connect can block up to 150 ms, so the probe is skipped on the main thread.
    if (onMainThread()) return false;
    for (int port : new int[] {27042, 27043}) {
      try (Socket s = new Socket()) {
        // A connect that succeeds on either port counts as a hit; a refusal or timeout moves on to
        // the next port.
        s.connect(new InetSocketAddress("127.0.0.1", port), 150);
        return true;
      } catch (Throwable ignored) {}
    }
    return false;
  }

  /** 루트 — su 바이너리·루트 도구 경로 스캔 + 마운트 시그니처. */
  static boolean root() {
    if (suPath()) return true;
    for (String path : ROOT_PATHS) if (new File(path).exists()) return true;
    String mounts = readText("/proc/mounts", 2 * 1024 * 1024);
    if (mounts != null) {
      // Mount entries naming these tools or the /data/adb/ directory also count as root, compared
      // in lowercase.
      String lower = mounts.toLowerCase(Locale.ROOT);
      if (lower.contains("magisk") || lower.contains("kernelsu") || lower.contains("apatch") ||
          lower.contains("/data/adb/")) return true;
    }
    return false;
  }

  /** PATH 디렉토리 + 표준 경로 su — exec 없이 존재 + 실행 가능(canExecute)까지 확인한다. */
  private static boolean suPath() {
    String pathEnv = System.getenv("PATH");
    if (pathEnv != null) {
      for (String dir : pathEnv.split(":")) {
        if (dir.isEmpty()) continue;
        try {
          File su = new File(dir, "su");
          // A candidate only counts when it both exists and is executable by this process; nothing
          // is run.
          if (su.exists() && su.canExecute()) return true;
        } catch (Throwable ignored) {}
      }
    }
    for (String path : SU_PATHS) {
      try {
        File su = new File(path);
        if (su.exists() && su.canExecute()) return true;
      } catch (Throwable ignored) {}
    }
    return false;
  }

  private static boolean busybox() {
    String pathEnv = System.getenv("PATH");
    if (pathEnv != null) {
      for (String dir : pathEnv.split(":")) {
        if (dir.isEmpty()) continue;
        try {
          // Unlike suPath, presence alone counts here, and the result adds just one weak point.
          if (new File(dir, "busybox").exists()) return true;
        } catch (Throwable ignored) {}
      }
    }
    return new File("/system/xbin/busybox").exists() || new File("/system/bin/busybox").exists();
  }

  /** /system·/·/vendor 중 하나라도 rw 로 마운트돼 있으면 true. */
  private static boolean rwSystem() {
    String mounts = readText("/proc/mounts", 2 * 1024 * 1024);
    if (mounts == null) return false;
    for (String line : mounts.split("\n")) {
      // Each /proc/mounts line is device, mount point, type, options, so field 1 is the mount
      // point and field 3 the comma-separated options.
      String[] fields = line.split(" ");
      if (fields.length < 4) continue;
      if (!"/system".equals(fields[1]) && !"/".equals(fields[1]) && !"/vendor".equals(fields[1])) continue;
      String opts = fields[3];
      // Matches rw only as a whole option, e.g. "rw,relatime" or "ro,rw", so "ro,nosuid" stays
      // false.
      if (opts.equals("rw") || opts.startsWith("rw,") || opts.contains(",rw,") || opts.endsWith(",rw")) return true;
    }
    return false;
  }

  private static boolean emulator() {
    String fp = lower(Build.FINGERPRINT), model = lower(Build.MODEL);
    String hw = lower(Build.HARDWARE), prod = lower(Build.PRODUCT);
    // A match on any one of these Build fields marks an emulator; lower turns null fields into "",
    // which matches none of the tests.
    return fp.startsWith("generic") || fp.contains("emulator") ||
           model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for") ||
           hw.contains("goldfish") || hw.contains("ranchu") ||
           prod.contains("sdk_gphone") || prod.contains("sdk");
  }

  private static boolean onMainThread() {
    // If the looper lookup throws, the answer is "main thread", which keeps the socket probe off.
    try { return Looper.myLooper() == Looper.getMainLooper(); } catch (Throwable ignored) { return true; }
  }

  private static String lower(String s) { return (s == null) ? "" : s.toLowerCase(Locale.ROOT); }

  private static String readText(String path, int max) {
    try (InputStream in = new FileInputStream(path)) {
      // Returns null when the file can't be opened or read; callers treat null as no evidence.
      return new String(read(in, max), "UTF-8");
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static byte[] read(InputStream in, int max) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int n;
    // Stops at end of stream or once max is reached; the last chunk can push the result up to 8191
    // bytes past max.
    while ((n = in.read(buf)) > 0) {
      out.write(buf, 0, n);
      if (out.size() >= max) break;
    }
    return out.toByteArray();
  }
}
