/*
 * One WebView client whose behaviour depends on kind. With kind 0 it drives the main activity: it
 * serves bundled assets from the virtual asset host, serves cached /media/ images, opens only a
 * few link targets outside the app, and dismisses the splash once a bundled page has drawn. With
 * any other kind it backs the share page: https pages on the public origin's host load in place,
 * and other tapped https links go to an external app. SSL errors are cancelled in both cases.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.ralteria.mobile.MainActivity;
import app.ralteria.mobile.SharePage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;

public final class AppWebViewClient extends WebViewClient {
    /**
     * With 0 the activity must be a MainActivity, and with anything else a SharePage, because the
     * callbacks cast it.
     */
    public final int kind;
    public final Activity activity;

    public AppWebViewClient(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Both branches cancel, so a certificate error always fails the load.
        switch (kind) {
            case 0:
                handler.cancel();
                break;
            default:
                handler.cancel();
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0:
                // Only main-frame loads that come from a user gesture are looked at, and every
                // other load is blocked silently by the return below.
                if (request.isForMainFrame() && request.hasGesture()) {
                    var mainActivity = (MainActivity) activity;
                    var address = request.getUrl().toString();
                    try {
                        var uri = Uri.parse(address);
                        // Any exception in this block, including an unmatched link, ends in the
                        // "cannot open in app" alert.
                        var origin = mainActivity.nativeConfig.getString("publicOrigin");
                        if (address.equals("mailto:contact@app.example")) mainActivity.startActivity(new Intent(Intent.ACTION_SENDTO, uri));
                        else if ((address.startsWith(origin + "/") || address.equals("https://www.openstreetmap.org/copyright"))
                                && "https".equals(uri.getScheme()) && uri.getUserInfo() == null)
                            mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        else throw new Exception();
                    } catch (Exception e) {
                        new AlertDialog.Builder(mainActivity).setMessage("此链接无法在应用中打开").setPositiveButton("好", null).show();
                    }
                }
                // Returning true means the WebView never navigates itself in main mode.
                return true;
            default:
                var sharePage = (SharePage) activity;
                var uri = request.getUrl();
                var scheme = uri.getScheme();
                // An address counts only if it is https with no user info and no explicit port.
                var neverSentCredentials = "https".equals(scheme) && uri.getUserInfo() == null && uri.getPort() == -1;
                // Such an address on the public origin's host loads inside the share WebView.
                if (neverSentCredentials && Uri.parse(sharePage.publicOrigin).getHost().equals(uri.getHost())) return false;
                // Other https links open externally when tapped, and everything else is dropped.
                if (request.hasGesture() && "https".equals(scheme)) sharePage.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        switch (kind) {
            case 0:
                var mainActivity = (MainActivity) activity;
                // A pending file chooser is settled with null, so the page that asked for it is
                // not left waiting after a navigation.
                if (mainActivity.fileChooserCallback != null) {
                    mainActivity.fileChooserCallback.onReceiveValue(null);
                    mainActivity.fileChooserCallback = null;
                }
                // Only the two bundled pages count as ready, and onPageFinished checks this flag.
                mainActivity.pageReady = url.equals("https://appassets.androidplatform.net/assets/index.html")
                        || url.equals("https://appassets.androidplatform.net/assets/demo.html");
                break;
            default:
                super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        switch (kind) {
            case 0:
                var mainActivity = (MainActivity) activity;
                var uri = request.getUrl();
                // Requests off the asset host may be served from the media cache, and returning
                // null lets the WebView load them from the network.
                if (!"appassets.androidplatform.net".equals(uri.getHost())) {
                    var mediaCache = mainActivity.mediaCache;
                    if (mediaCache == null) return null;
                    // The request must be a plain GET with no query or fragment, on the cache's
                    // host. A missing port counts as 443 and must equal mediaCache.port.
                    var host = mediaCache.host;
                    try {
                        // Only plain GET requests for /media/ on the configured media host and port are served from the cache.
                        if ("GET".equals(request.getMethod()) && "https".equals(uri.getScheme())
                                && !host.isEmpty() && host.equals(uri.getHost())
                                && (uri.getPort() < 0 ? 443 : uri.getPort()) == mediaCache.port && uri.getUserInfo() == null
                                && uri.getQuery() == null && uri.getFragment() == null) {
                            var path = uri.getPath();
                            // Longer than 7 means something follows "/media/".
                            if (path != null && path.startsWith("/media/") && path.length() > 7) {
                                // Only extensions in imageExtensions are served, and any other
                                // file type goes to the network.
                                var extension = MediaCache.imageExtensions.contains(MediaCache.fileExtension(path)) ? MediaCache.fileExtension(path) : null;
                                if (extension != null) {
                                    // The file name is the SHA-256 hex of the full URL plus the
                                    // extension, so one URL always maps to one file.
                                    var file = new File(mediaCache.cacheDir, MediaCache.sha256Hex(uri.toString()) + "." + extension);
                                    // A non-empty cached file is used as is, and otherwise it is
                                    // downloaded. The file is checked again afterwards so that
                                    // only a non-empty file is served.
                                    if ((file.isFile() && file.length() != 0 || mediaCache.downloadImage(file, uri.toString()))
                                            && file.isFile() && file.length() != 0) {
                                        // Each hit refreshes the file's modification time.
                                        file.setLastModified(System.currentTimeMillis());
                                        Log.i("HousingMap", "MEDIA_CACHE hit bytes=" + file.length());
                                        var headers = new HashMap<String, String>();
                                        headers.put("Cache-Control", "no-store");
                                        // png and webp get their own types, and any other allowed
                                        // extension is sent as JPEG.
                                        var mediaType = "png".equals(extension) ? "image/png" : "webp".equals(extension) ? "image/webp" : "image/jpeg";
                                        return new WebResourceResponse(mediaType, null, 200, "OK", headers, new FileInputStream(file));
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Any failure above also ends here, so the request falls back to the network.
                    return null;
                }
                var path = uri.getPath();
                try {
                    // On the asset host only https paths that match assetPattern are served.
                    // substring(8) drops "/assets/", so "/assets/index.html" opens "index.html".
                    if ("https".equals(uri.getScheme()) && path != null && AssetPaths.assetPattern.matcher(path).matches()) {
                        // Any suffix other than .js, .png or .webmanifest is sent as HTML.
                        var type = path.endsWith(".js") ? "application/javascript" : path.endsWith(".png") ? "image/png" : path.endsWith(".webmanifest") ? "application/manifest+json" : "text/html";
                        return new WebResourceResponse(type, "UTF-8", 200, "OK", Collections.singletonMap("Cache-Control", "no-store"), mainActivity.getAssets().open(path.substring(8)));
                    }
                } catch (Exception ignored) {
                }
                // Anything else on the asset host gets an empty 404 and never reaches the network.
                return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            default:
                return super.shouldInterceptRequest(view, request);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        switch (kind) {
            case 0:
                var mainActivity = (MainActivity) activity;
                // For a bundled page the safe insets are pushed first. The splash is then
                // dismissed only once the WebView reports its visual state, through
                // PageReadyCallback.
                if (mainActivity.pageReady) {
                    mainActivity.pushSafeInsets();
                    view.postVisualStateCallback(0, new PageReadyCallback(this));
                }
                break;
            default:
                super.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        switch (kind) {
            case 0:
                // A failed main-frame load also dismisses the splash, so the error page can be
                // seen.
                if (request.isForMainFrame()) ((MainActivity) activity).splashController.dismiss();
                break;
            default:
                super.onReceivedError(view, request, error);
        }
    }
}
