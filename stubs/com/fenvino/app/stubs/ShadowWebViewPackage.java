// Stand-in for the device's installed WebView package: Robolectric reports none, and Capacitor's
// Bridge reads its versionName at start. Unless a test sets one, this shadow reports a current
// Android System WebView.
package com.fenvino.app.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewPackage extends ShadowWebView {

  @Implementation
  protected static PackageInfo getCurrentWebViewPackage() {
    PackageInfo info = ShadowWebView.getCurrentWebViewPackage();
    if (info == null) {
      info = new PackageInfo();
      info.packageName = "com.google.android.webview";
      info.versionName = "120.0";
    }
    return info;
  }
}
