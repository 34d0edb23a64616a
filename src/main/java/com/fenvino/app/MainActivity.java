package com.fenvino.app;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 가려진 터치 필터 + 런타임 보안(IntegrityGuard) 주기 검사가 탑재된 메인 액티비티. */
public class MainActivity extends BridgeActivity {

  /** 재검사 간격. */
  private static final long RECHECK_MS = 5000L;

  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so integrity checks never run concurrently.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private boolean stopped = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    // 커스텀 플러그인은 super.onCreate 전에 등록한다.
    registerPlugin(SecureTokenPlugin.class);
    registerPlugin(SecureScreenPlugin.class);
    registerPlugin(AdTestPlugin.class);
    registerPlugin(GestureGuardPlugin.class);

    super.onCreate(savedInstanceState);

    // 다른 창에 가려진 상태에서 들어온 터치를 거르는 플래그를 콘텐츠 뷰 트리 전체에 적용한다.
    View content = findViewById(android.R.id.content);
    if (content != null) {
      // Only views that exist at this point get the flag. Views added later are not covered.
      filterObscured(content);
    }
    try {
      WebView.setWebContentsDebuggingEnabled(false);
    } catch (Throwable ignored) {}
    check();
  }

  /** 백그라운드에서 무결성을 판정하고, 위협 시 인메모리 차단 화면으로 전환한다. */
  private void check() {
    if (stopped) return;
    try {
      io.execute(new Runnable() {
        public void run() {
          // This runs off the main thread, so fridaPort really probes the sockets.
          final String why = IntegrityGuard.threat(getApplicationContext());
          ui.post(new Runnable() {
            public void run() {
              // Re-checked on the UI thread, because onDestroy or block may have set stopped while
              // the check ran.
              if (stopped) return;
              if (why != null) {
                block();
              } else {
                // The next check is scheduled only after a clean result. Checks therefore run at
                // least 5 s apart and end at the first threat.
                ui.postDelayed(new Runnable() {
                  public void run() { check(); }
                }, RECHECK_MS);
              }
            }
          });
        }
      });
    } catch (Throwable ignored) {}
  }

  /** 뷰와 모든 자식에 setFilterTouchesWhenObscured(true) 를 건다. */
  private static void filterObscured(View v) {
    try {
      v.setFilterTouchesWhenObscured(true);
    } catch (Throwable ignored) {}
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) filterObscured(g.getChildAt(i));
    }
  }

  /** 토큰 저장소를 와이프하고 인메모리 보안 차단 화면을 띄운 뒤 재검사를 멈춘다. */
  private void block() {
    if (stopped) return;
    // Set before anything else, so a later result or a pending recheck does nothing.
    stopped = true;
    SecureTokenPlugin.wipe(getApplicationContext());
    TextView view = new TextView(this);
    view.setText("보안상 실행할 수 없어요.\n\n루팅 · 후킹(변조) 도구 · 디버거 · 변조된 앱이 감지되었습니다.\n기기를 원래 상태로 되돌린 뒤 스토어나 공식 홈페이지에서 다시 설치해 주세요.");
    view.setTextColor(0xFFFFFFFF);
    view.setTextSize(16f);
    view.setGravity(Gravity.CENTER);
    view.setBackgroundColor(Color.rgb(11, 12, 26));
    int pad = 60;
    view.setPadding(pad, 160, pad, 160);
    // Replaces the whole content view, WebView included, with the message.
    setContentView(view);
  }

  @Override
  public void onDestroy() {
    stopped = true;
    // shutdownNow interrupts a running check. The stopped flag keeps an already posted result from
    // acting.
    io.shutdownNow();
    super.onDestroy();
  }
}
