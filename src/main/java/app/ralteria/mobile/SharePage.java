/*
 * Opens a shared listing page from a link: it reads publicOrigin from the bundled
 * native-config.json asset, pulls a six-character share code out of the launch intent's data URI,
 * and loads publicOrigin plus "/s/" plus that code in a WebView placed under a back button. If no
 * code is found, or any setup step throws, the activity finishes at once. The static openCount is
 * shared by every instance; onCreate raises it and onDestroy lowers it, so the app-wide
 * CookieManager keeps accepting cookies only while at least one page that turned them on is still
 * alive.
 */
package app.ralteria.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AnnouncementDialog;
import unnamed.AppWebViewClient;
import unnamed.BackButtonListener;
import unnamed.WebChromeHandler;
import unnamed.WindowInsetsListener;

public final class SharePage extends Activity {
  // Number of share pages that currently keep cookies enabled
  public static int openCount = 0;

  /**
   * Set only after openCount is incremented, so onDestroy decrements at most once per instance and
   * never for an instance whose setup failed before that point.
   */
  public boolean webViewOpened = false;
  public AnnouncementDialog jsDialogHolder;
  public WebView webView;
  public String publicOrigin;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Assigned before the try block so onDestroy can dismiss it even when setup fails later.
    this.jsDialogHolder = new AnnouncementDialog(this);

    try {
      // Copies the whole asset into memory in 4096-byte chunks; the finally block closes the
      // stream even if a read throws.
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      InputStream inputStream = getAssets().open("native-config.json");

      try {
        byte[] chunk = new byte[4096];
        int length;

        while ((length = inputStream.read(chunk)) != -1) {
          buffer.write(chunk, 0, length);
        }
      } finally {
        inputStream.close();
      }

      // A missing key or malformed JSON throws, which the outer catch turns into finish().
      this.publicOrigin = new JSONObject(buffer.toString("UTF-8")).getString("publicOrigin");

      // parseShareCode returns null for a null URI, so an intent without data also ends in
      // finish().
      String shareCode = SharePage.parseShareCode(getIntent().getData(), this.publicOrigin);

      if (shareCode == null) {
        finish();
        return;
      }

      LinearLayout container = new LinearLayout(this);

      container.setOrientation(LinearLayout.VERTICAL);
      container.setBackgroundColor(Color.WHITE);
      container.setOnApplyWindowInsetsListener(new WindowInsetsListener());

      Button backButton = new Button(this);

      backButton.setText("‹ 返回房源地图");
      backButton.setOnClickListener(new BackButtonListener(this));

      container.addView(backButton);

      this.webView = new WebView(this);

      WebSettings settings = this.webView.getSettings();

      settings.setJavaScriptEnabled(true);
      settings.setDomStorageEnabled(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
      settings.setJavaScriptCanOpenWindowsAutomatically(false);

      // This increment must stay paired with the guarded decrement in onDestroy, or the shared
      // count drifts and cookies stay on or go off at the wrong time.
      SharePage.openCount = SharePage.openCount + 1;
      this.webViewOpened = true;

      CookieManager.getInstance().setAcceptCookie(true);
      // First-party cookies are accepted app-wide, but third-party cookies are refused for this
      // WebView only.
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, false);

      this.webView.setWebViewClient(new AppWebViewClient(this, 1));
      this.webView.setWebChromeClient(new WebChromeHandler(this, 1));

      // Height 0 with weight 1 gives the WebView all the height left under the back button.
      container.addView(this.webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
      setContentView(container);

      // The code is already upper-cased by parseShareCode, so "ab12cd" in the link is loaded as
      // "/s/AB12CD".
      this.webView.loadUrl(this.publicOrigin + "/s/" + shareCode);
    } catch (Exception exception) {
      // Covers a missing asset, bad JSON, a host mismatch that throws, and WebView creation
      // failures alike.
      finish();
    }
  }

  @Override
  public final void onDestroy() {
    // Null when the activity is destroyed without onCreate having reached its first line.
    if (this.jsDialogHolder != null) {
      this.jsDialogHolder.dismissDialog();
    }

    if (this.webView != null) {
      // Loading is stopped before destroy so no callbacks arrive for a WebView that has been torn
      // down.
      this.webView.stopLoading();
      this.webView.destroy();
    }

    if (this.webViewOpened) {
      this.webViewOpened = false;
      SharePage.openCount = SharePage.openCount - 1;
    }

    // With two pages open and one closed, openCount is 1 and cookies stay on; when the last one
    // closes it drops to 0 and cookies are turned off for the whole app.
    CookieManager.getInstance().setAcceptCookie(SharePage.openCount > 0);

    super.onDestroy();
  }

  @Override
  public final void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Asks the framework to dispatch insets again, so the container's WindowInsetsListener runs
    // with the new configuration.
    getWindow().getDecorView().requestApplyInsets();
  }

  public static String parseShareCode(Uri uri, String publicOrigin) {
    if (uri == null || uri.getUserInfo() != null) {
      return null;
    }

    String code = null;

    if ("housingmap".equals(uri.getScheme()) && "open".equals(uri.getHost())) {
      code = uri.getQueryParameter("share");
    } else if (
      "https".equals(uri.getScheme()) && uri.getPort() == -1 &&
      Uri.parse(publicOrigin).getHost().equals(uri.getHost()) &&
      uri.getPath() != null && uri.getPath().matches("/s/[A-Za-z0-9]{6}/?")
    ) {
      // "/s/" takes indexes 0–2, so indexes 3–8 hold the code; for "/s/aB3dE9/" this yields
      // "aB3dE9".
      code = uri.getPath().substring(3, 9);
    }

    // This check is what validates the custom-scheme query value: "abc" or "ab-123" returns null,
    // while "aB3dE9" becomes "AB3DE9". Locale.ROOT keeps the upper-casing the same on every device
    // locale.
    return code != null && code.matches("[A-Za-z0-9]{6}") ? code.toUpperCase(Locale.ROOT) : null;
  }
}
