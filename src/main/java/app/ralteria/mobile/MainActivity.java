/*
 * Runs the app's single WebView screen and serves as the native end of the JavaScript bridge
 * registered as "MapAndroid". onCreate reads native-config.json from assets, builds the encrypted
 * store, auth client, media cache and an optional radio-location store, sets up the WebView, and
 * then either asks for consent or loads the broker page. Replies to page requests go through
 * respond, which posts a JSON envelope of id, result and a sanitized error code to the UI thread;
 * location, heading and status pushes are dropped while pageReady is false. startLocationUpdates
 * and stopLocationUpdates bracket one location session of providers, one-shot requests, GNSS
 * status, radio scanning and heading sensors, while onRadioSample either learns anchors or
 * estimates a position.
 */
package app.ralteria.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import unnamed.ActivityAction;
import unnamed.ActivityBackCallback;
import unnamed.AnchorMatch;
import unnamed.AnchorStore;
import unnamed.AnchorsSupplier;
import unnamed.Anchor;
import unnamed.AnnouncementDialog;
import unnamed.AnnouncementHost;
import unnamed.AnnouncementSeenSaver;
import unnamed.AppUpdater;
import unnamed.AppWebViewClient;
import unnamed.AuthClient;
import unnamed.BackCallbackRegistrar;
import unnamed.BackPressCallback;
import unnamed.BackgroundTask;
import unnamed.BrokerCatalogStore;
import unnamed.BridgeTask3;
import unnamed.CleanupTask;
import unnamed.CompassListener;
import unnamed.ConsentDialogListener;
import unnamed.DialogTask;
import unnamed.DispatchConsumer;
import unnamed.DisplayCutoutHelper;
import unnamed.DisplayMonitor;
import unnamed.EdgeToEdge;
import unnamed.EntryComparator;
import unnamed.GnssCallback;
import unnamed.InitialLocationConsumer;
import unnamed.LocationHandler;
import unnamed.LocationTimeoutTask;
import unnamed.MediaCache;
import unnamed.ModifiedTimeFunction;
import unnamed.NavBarContrast;
import unnamed.NonContentUri;
import unnamed.RadioAnchorsWriter;
import unnamed.RadioEstimate;
import unnamed.RadioScanner;
import unnamed.RadioSnapshot;
import unnamed.RotationVectorListener;
import unnamed.ShareHelper;
import unnamed.SingleFixListener;
import unnamed.SplashExitListener;
import unnamed.SplashHolder;
import unnamed.StaleEntryFilter;
import unnamed.ThemeApplier;
import unnamed.WebBridge;
import unnamed.WebChromeHandler;
import unnamed.WifiScanReceiver;
import unnamed.WindowInsetsHandler;

public final class MainActivity extends Activity {
    public static final int NO_FLAGS = 0;

    /**
     * Request codes for startActivityForResult and requestPermissions; onActivityResult accepts
     * only REQUEST_FILE, and onRequestPermissionsResult branches on the other three, so the values
     * must stay distinct.
     */
    public static final int REQUEST_FILE = 74;
    public static final int REQUEST_PHOTO_PERMISSION = 42;
    public static final int REQUEST_LOCATION_PERMISSION = 43;
    private static final int REQUEST_BLUETOOTH_PERMISSION = 44;

    /**
     * Each single-thread executor runs its tasks one at a time in submission order; onDestroy
     * shuts both down with shutdownNow.
     */
    public final ExecutorService locationExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService shareExecutor = Executors.newSingleThreadExecutor();
    public AnnouncementDialog announcementState;
    public DisplayMonitor displayMonitor;
    public WebView webView;
    public AnnouncementDialog jsDialogHolder;
    public FrameLayout webContainer;
    public AppUpdater appUpdater;
    public MediaCache mediaCache;
    /**
     * Cleared by loadPage and onDestroy; while it is false, sendLocation, sendHeading and
     * sendLocationStatus return early and onActivityResult rejects every picked file.
     */
    public boolean pageReady = false;
    /**
     * Holds "broker" or "demo" as passed to loadPage; "demo" selects demo.html and blocks network
     * sharing, and only "broker" accepts picked files.
     */
    public String mapMode = "broker";
    public SharedPreferences publicPrefs;
    /**
     * Pixel value; pushSafeInsets divides it by display density before writing the CSS variable.
     */
    public int bottomInset = 0;
    /**
     * Pending WebView file-chooser answer. onActivityResult and onDestroy each hand it a value
     * once and then null the field, so a later call cannot answer it twice.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    public JSONObject checkedUpdate = null;
    public File downloadedUpdate = null;
    /**
     * These three fields carry a photo request across the permission dialog; on a grant
     * onRequestPermissionsResult runs the stored action, otherwise it clears photoPending and
     * answers the stored id with PHOTO_PERMISSION_REQUIRED.
     */
    public boolean photoPending = false;
    public boolean locationPermissionPending = false;
    public String pendingPhotoRequestId;
    public DialogTask pendingPhotoAction;
    /**
     * These fields carry a location request across the permission dialog; a watch request is
     * answered with a {"watching": ...} object, a single request with a position or an error.
     */
    public String pendingLocationId = null;
    public boolean pendingWatchRequest = false;
    /**
     * Set to true in startLocationUpdates once providers are enabled and to false in
     * stopLocationUpdates; onRadioSample and the Bluetooth permission branch do nothing unless it
     * is true.
     */
    public boolean locationWatching = false;
    public SensorManager sensorManager = null;
    public SensorEventListener sensorListener = null;
    /**
     * Identity of the current session's listener; the Bluetooth permission result compares it with
     * pendingLocationListener to make sure the session that asked is still running.
     */
    public LocationHandler locationListener = null;
    public LocationHandler pendingLocationListener;
    public AnchorStore secureStore;
    public AnchorStore radioStore;
    public RadioScanner radioScanner;
    public BrokerCatalogStore personalDataStore;
    public AuthClient authClient;
    public JSONObject nativeConfig;
    /**
     * Signals for the one-shot current-location requests made by startLocationUpdates;
     * cancelLocationSignals cancels and empties the list.
     */
    public final ArrayList<CancellationSignal> cancellationSignals = new ArrayList<>();
    public GnssCallback gnssStatusCallback = null;
    /**
     * Last fix recorded during a watch session; onRadioSample reads it to decide whether to learn
     * or estimate, and stopLocationUpdates clears it.
     */
    public Location lastLocation = null;
    public RadioSnapshot lastRadioSample = null;
    public long lastTickMs = 0L;
    /**
     * Ensures the Bluetooth scan permission is requested at most once per activity instance; the
     * shown code only ever sets it to true.
     */
    public boolean bluetoothPermissionAsked = false;
    /**
     * Reset to false at each startLocationUpdates, so the radio-estimate toast appears at most
     * once per watch session.
     */
    public boolean radioHintShown = false;
    public long lastFixAttemptMs = -35000L;
    /**
     * Starting below zero makes the first 5-second throttle check in onRadioSample pass: with now
     * at 3000 ms, 3000 - (-10000) = 13000 is at least 5000.
     */
    public long lastRadioEstimateMs = -10000L;
    /**
     * Pixel insets, converted to CSS pixels by pushSafeInsets.
     */
    public float insetTop = 0f;
    public float insetLeft = 0f;
    public float insetRight = 0f;
    public SplashHolder splashController;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the window is created with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        final SplashHolder splash = new SplashHolder();
        if (Build.VERSION.SDK_INT >= 31) {
            getSplashScreen().setOnExitAnimationListener(
                    new SplashExitListener(splash));
        }
        // Assigned before the try block so the catch branch can always dismiss the splash.
        splashController = splash;
        try {
            ShareHelper.initialize(this);
            // The asset is read whole in 4096-byte chunks and decoded as UTF-8; a missing file or
            // invalid JSON jumps to the outer catch and its failure dialog.
            try (InputStream input = getAssets().open("native-config.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int size;
                while ((size = input.read(buffer)) != -1)
                    output.write(buffer, 0, size);
                nativeConfig = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
            // secureStore has to exist before authClient is built and before the consent check
            // near the end of this method.
            secureStore = new AnchorStore(this);
            publicPrefs = getSharedPreferences("public-ui", MODE_PRIVATE);
            announcementState = new AnnouncementDialog(
                    new AnnouncementHost(this),
                    new AnnouncementSeenSaver(this));
            // optString returns an empty string when publicOrigin is absent, and the same value is
            // later given to parseShareCode.
            mediaCache = new MediaCache(getFilesDir(), nativeConfig.optString("publicOrigin"));
            appUpdater = new AppUpdater(this, nativeConfig);
            personalDataStore = new BrokerCatalogStore(new File(getFilesDir(), "personal-data-v1"));
            authClient = new AuthClient(secureStore, nativeConfig,
                    new BrokerCatalogStore(this));
            authClient.eventListeners.add(new BackgroundTask(mediaCache, 0));
            // 无线定位参考点单独存放在私有偏好中，不可用时关闭该功能
            try {
                SharedPreferences radioPrefs =
                        getSharedPreferences("radio-location-private-v1", MODE_PRIVATE);
                // Both radio objects share one private preferences file, and the second auth
                // listener is added only when both have been built.
                radioStore = new AnchorStore(
                        new AnchorsSupplier(this, radioPrefs),
                        new RadioAnchorsWriter(this, radioPrefs));
                radioScanner = new RadioScanner(this, radioPrefs,
                        new DispatchConsumer(this, 0));
                authClient.eventListeners.add(new BackgroundTask(this, 1));
            } catch (Exception ignore) {
                radioScanner = null;
                radioStore = null;
                Log.i("MapLocation", "radio storage unavailable");
            }
            webView = new WebView(this);
            jsDialogHolder = new AnnouncementDialog(this);
            // The window helpers run only at or above the API level checked on each line; older
            // devices keep the default window behaviour.
            if (Build.VERSION.SDK_INT >= 30) EdgeToEdge.disableFitSystemWindows(getWindow());
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // The helper edits a copy of the attributes, so setAttributes is needed for the
                // change to reach the window.
                DisplayCutoutHelper.enableCutoutMode(attrs);
                getWindow().setAttributes(attrs);
            }
            // 原生层按用户保存的地图主题应用明暗
            String savedTheme = publicPrefs == null ? "light" : publicPrefs.getString("map-theme-v1", "light");
            // Any saved value other than exactly "dark", including a missing one, gives the light
            // theme.
            boolean dark = "dark".equals(savedTheme);
            // onCreate runs on the main thread, so runOnUiThread runs the ThemeApplier at once
            // instead of queuing it.
            runOnUiThread(new ThemeApplier(this, dark));
            if (Build.VERSION.SDK_INT >= 29) NavBarContrast.disableNavBarContrast(getWindow());


            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Cookie acceptance follows SharePage.openCount at this moment; third-party cookies
            // are always refused for this WebView.
            CookieManager.getInstance().setAcceptCookie(SharePage.openCount > 0);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

            webView.setWebViewClient(new AppWebViewClient(this, 0));
            webView.setWebChromeClient(new WebChromeHandler(this, 0));
            // The bridge name "MapAndroid" must match the one removed in onDestroy.
            webView.addJavascriptInterface(new WebBridge(this), "MapAndroid");

            FrameLayout root = new FrameLayout(this);
            root.setBackgroundColor(Color.WHITE);
            // WebView放入独立容器，由容器处理系统插边
            webContainer = new FrameLayout(this);
            webContainer.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(webContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The container, not the WebView, receives window insets; WindowInsetsHandler gets the
            // activity so it can update the inset fields.
            webContainer.setOnApplyWindowInsetsListener(new WindowInsetsHandler(this));
            // 启动页尚未结束时，用启动图遮住页面
            if (!splashController.dismissed) {
                splashController.view = new View(root.getContext());
                splashController.view.setBackgroundResource(R.drawable.launch_screen);
                // Making the cover clickable keeps touches from reaching the WebView underneath,
                // and it is hidden from accessibility services.
                splashController.view.setClickable(true);
                splashController.view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                root.addView(splashController.view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            setContentView(root);

            // DisplayMonitor starts unregistered; onResume registers it and onPause unregisters
            // it, using its listening flag to avoid doing either twice.
            displayMonitor = new DisplayMonitor(this, webView);
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above back gestures go through this callback; on older versions
                // onBackPressed handles them.
                BackCallbackRegistrar.registerBackCallback(getOnBackInvokedDispatcher(), new ActivityBackCallback(this));
            }

            // 清理超过1小时的分享临时文件
            File shareDir = new File(getCacheDir(), "shares");
            // listFiles returns null when the shares directory does not exist yet, for example on
            // first launch, and the loop is then skipped.
            File[] staleFiles = shareDir.listFiles();
            if (staleFiles != null)
                for (File f : staleFiles)
                    if (System.currentTimeMillis() - f.lastModified() > 3600000L) f.delete();

            // Only the exact decrypted string "1" counts as consent; anything else shows the
            // welcome dialog, and an exception from the store falls through to the outer catch.
            if (!"1".equals(secureStore.decryptString("consent")))
                showWelcomeDialog();
            else
                loadPage("broker");
            // Runs after the page load is started, so a share link that cold-starts the app still
            // opens SharePage.
            handleShareIntent(getIntent());
        } catch (Exception error) {
            // 初始化失败：撤下启动页并提示关闭
            splashController.dismiss();
            // A SecurityException gets its own message; every other exception gets the general
            // initialization-failure message.
            new AlertDialog.Builder(this)
                    .setMessage(
                            error instanceof SecurityException
                                    ? "应用资源校验未通过，请重新安装官方版本"
                                    : "应用初始化失败，请重新打开")
                    .setPositiveButton("关闭", new ConsentDialogListener(this, 0))
                    .show();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (displayMonitor != null) {
            // The listening flag pairs with onPause, so several resumes without a pause still
            // register the display listener only once.
            if (!displayMonitor.listening) {
                displayMonitor.listening = true;
                displayMonitor.displayManager.registerDisplayListener(displayMonitor,
                        new Handler(Looper.getMainLooper()));
            }
            displayMonitor.refresh();
        }
        if (webView != null) {
            webView.onResume();
            // The window.MapHost guard makes the call a no-op if the page has not defined MapHost
            // yet.
            webView.evaluateJavascript("window.MapHost&&MapHost.resumed()", null);
        }
    }

    @Override
    public final void onPause() {
        // 停止监听显示变化
        if (displayMonitor != null) {
            // Unregisters only when registered, matching the flag set in onResume.
            if (displayMonitor.listening) {
                displayMonitor.listening = false;
                displayMonitor.displayManager.unregisterDisplayListener(displayMonitor);
            }
            displayMonitor.setBrightness(0.0F);
        }
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public final void onStop() {
        // Location runs only in the foreground: stopping it here also answers any watch request
        // still waiting for permission.
        stopLocationUpdates();
        // The typeof guard keeps the call harmless if the page has no closeLocationStream
        // function.
        if (webView != null) webView.evaluateJavascript(
                "typeof closeLocationStream==='function'&&closeLocationStream()", null);
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && displayMonitor != null) displayMonitor.refresh();
    }

    @Override
    public final void onDestroy() {
        // Cleared first so location, heading and status pushes from late callbacks are dropped
        // while the activity is torn down.
        pageReady = false;
        if (fileChooserCallback != null) {
            // Answering null tells the WebView the chooser was cancelled, so it is not left
            // waiting.
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
        if (jsDialogHolder != null) jsDialogHolder.dismissDialog();
        stopLocationUpdates();
        locationExecutor.shutdownNow();
        shareExecutor.shutdownNow();
        if (webView != null) {
            // The bridge is removed before destroy so the page cannot reach the activity after
            // this point.
            webView.removeJavascriptInterface("MapAndroid");
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleShareIntent(intent);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE) return;
        // The callback is copied and the field cleared before answering, so it is answered only
        // once.
        ValueCallback<Uri[]> callback = fileChooserCallback;
        if (callback == null) return;
        fileChooserCallback = null;
        // 仅在经纪人页面就绪时接受所选文件，最多12个
        ArrayList<Uri> picked = new ArrayList<>();
        // Files are accepted only when the result is OK, the page is ready and the mode is
        // "broker"; in any other case the callback gets null. For example, choosing 15 files
        // passes only the first 12.
        if (resultCode == RESULT_OK && data != null && pageReady && mapMode.equals("broker")) {
            if (data.getClipData() != null) {
                for (int index = 0; index < data.getClipData().getItemCount() && index < 12; index++)
                    picked.add(data.getClipData().getItemAt(index).getUri());
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
        }
        // After the NonContentUri filter, an empty list is answered with null, which the WebView
        // treats as a cancelled choice.
        picked.removeIf(new NonContentUri());
        callback.onReceiveValue(!picked.isEmpty() ? picked.toArray(new Uri[0]) : null);
    }

    @Override
    public final void onBackPressed() {
        // Without a WebView there is nothing to ask, so back closes the activity.
        if (webView == null) {
            finish();
            return;
        }
        // 返回键交给页面处理
        webView.evaluateJavascript("window.MapHost&&MapHost.back()", new BackPressCallback(this));
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can move the system bars, so insets are requested again, and the
        // follow-up action is posted to run after the WebView's next layout pass.
        if (webContainer != null) webContainer.requestApplyInsets();
        if (webView != null) webView.post(new ActivityAction(this, 0));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PHOTO_PERMISSION) {
            // The stored action is cleared before it runs, so a repeated result cannot run it
            // twice.
            DialogTask action = pendingPhotoAction;
            pendingPhotoAction = null;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && action != null) {
                action.run();
                return;
            }
            // A denial or an empty result array (an interrupted dialog) ends the photo request
            // with PHOTO_PERMISSION_REQUIRED.
            photoPending = false;
            respond(pendingPhotoRequestId, null, "PHOTO_PERMISSION_REQUIRED");
            return;
        }
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION) {
            // 仅当请求时的定位监听仍在运行时才继续蓝牙扫描
            LocationHandler waiting = pendingLocationListener;
            pendingLocationListener = null;
            // The scan starts only if the session that asked is still the current one; after a
            // stop and restart the listeners differ and nothing happens.
            if (locationWatching && waiting != null && locationListener == waiting) {
                if (radioScanner != null) {
                    radioScanner.startBluetoothScan();
                }
            }
        } else if (requestCode == REQUEST_LOCATION_PERMISSION) {
            locationPermissionPending = false;
            // The pending id and watch flag are read and cleared together, so a second result for
            // the same code finds nothing to answer.
            String id = pendingLocationId;
            pendingLocationId = null;
            boolean watch = pendingWatchRequest;
            pendingWatchRequest = false;
            // 精确或大致位置任一获准即可
            boolean granted = false;
            // Indexes 0 and 1 follow the order in which the two permissions were requested; either
            // one granted is enough.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) granted = true;
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) granted = true;
            if (watch) {
                if (!granted) {
                    // A denied watch is reported twice: as an error reply to the request id and as
                    // a status push, which still arrives when there is no id.
                    if (id != null) respond(id, null, "LOCATION_DENIED");
                    sendLocationStatus("LOCATION_DENIED");
                    return;
                }
                startLocationUpdates();
                // The reply uses locationWatching after the start attempt; if providers were
                // disabled, the start bails out and the reply is {"watching": false}.
                if (id != null) respond(id, watchingJson(locationWatching), null);
            } else if (id != null) {
                if (granted) {
                    // Two tasks are queued on the UI thread for a granted single request; a denied
                    // one is answered with LOCATION_DENIED, and a result with no id is ignored.
                    runOnUiThread(new BridgeTask3(this, id, 1));
                    runOnUiThread(new ActivityAction(this, 1));
                    return;
                }
                respond(id, null, "LOCATION_DENIED");
            }
        }
    }

    public final void handleShareIntent(Intent intent) {
        // Only intents that carry a data URI are considered.
        if (intent == null || intent.getData() == null) return;
        String configuredOrigin = nativeConfig.optString("publicOrigin");

        // parseShareCode returns null for links that do not match the configured origin, and those
        // intents are ignored.
        if (SharePage.parseShareCode(intent.getData(), configuredOrigin) == null) return;

        // 分享链接交给分享页打开
        Intent share = new Intent(this, SharePage.class).setData(intent.getData());
        startActivity(share);
    }

    public final void loadPage(String mode) {
        // The mode is recorded and pageReady cleared before loading, so pushes stop until the new
        // page reports ready again.
        mapMode = mode;
        pageReady = false;
        // Any mode other than "demo" loads index.html.
        webView.loadUrl("https://appassets.androidplatform.net/assets/" + (mode.equals("demo") ? "demo.html" : "index.html"));
    }

    public final void showWelcomeDialog() {
        // The splash cover is removed so the dialog is visible.
        splashController.dismiss();
        // The dialog cannot be cancelled, so it ends only through one of its two buttons.
        new AlertDialog.Builder(this)
                .setTitle("欢迎使用房源地图")
                .setMessage("\u514d\u767b\u5f55\u4f53\u9a8c\u4f7f\u7528\u672c\u673a\u865a\u6784\u623f\u6e90\u3002\u767b\u5f55\u540e\u8fde\u63a5\u817e\u8baf\u4e91\u83b7\u53d6\u516c\u53f8\u623f\u6e90\u548c\u5ba2\u6237\u8bb0\u5f55\uff1b\u767b\u5f55\u51ed\u636e\u7531\u7cfb\u7edf\u52a0\u5bc6\u4fdd\u7ba1\u3002\u5e94\u7528\u4f1a\u751f\u6210\u968f\u673a\u8bbe\u5907\u6807\u8bc6\u968f\u670d\u52a1\u8bf7\u6c42\u53d1\u9001\uff1b\u540c\u610f\u72b6\u6001\u7531\u7cfb\u7edf\u5b89\u5168\u5b58\u50a8\u4fdd\u7ba1\u3002\u53ea\u6709\u4f60\u4e3b\u52a8\u5206\u4eab\u65f6\uff0c\u9009\u4e2d\u7684\u94fe\u63a5\u6216\u6587\u4ef6\u624d\u4f1a\u4ea4\u7ed9\u5176\u4ed6\u5e94\u7528\u3002\u5e94\u7528\u4e0d\u8bfb\u53d6\u901a\u8baf\u5f55\uff1b\u4f4d\u7f6e\u6743\u9650\u53ea\u5728\u70b9\u51fb\u5b9a\u4f4d\u6309\u94ae\u6216\u5f00\u542f\u76f4\u7ebf\u5bfc\u822a\u65f6\u7533\u8bf7\uff0c\u5b9a\u4f4d\u5728\u524d\u53f0\u8fd0\u884c\u3002Android \u53ef\u4f7f\u7528 Wi-Fi\u3001\u84dd\u7259\u4fe1\u53f7\u8f85\u52a9\u5b9a\u4f4d\uff1a\u53ef\u9760\u4f4d\u7f6e\u4e0e\u4e0d\u53ef\u76f4\u63a5\u8bc6\u522b\u8bbe\u5907\u7684\u4fe1\u53f7\u6307\u7eb9\u4ec5\u5728\u672c\u673a\u4fdd\u5b58\uff0c\u6700\u591a100\u5904\u300130\u5929\uff0c\u9000\u51fa\u767b\u5f55\u6e05\u9664\uff0c\u4e0d\u4e0a\u4f20\uff1b\u65e0\u53c2\u8003\u65f6\u7ee7\u7eed\u7b49\u5f85\u7cfb\u7edf\u5b9a\u4f4d\u3002\u5f53\u524d\u4e3a\u6210\u90fd\u5f00\u653e\u6570\u636e\u5f00\u53d1\u5730\u56fe\uff0c\u5c1a\u672a\u5b8c\u6210\u5730\u56fe\u5ba1\u6838\uff0c\u76f4\u7ebf\u6307\u5f15\u4e0d\u4f5c\u4e3a\u6b63\u5f0f\u5bfc\u822a\u3002")
                .setPositiveButton("同意并继续", new ConsentDialogListener(this, 1))
                .setNegativeButton("先体验", new ConsentDialogListener(this, 2))
                .setCancelable(false)
                .show();
    }

    /**
     * 单次定位：优先返回15秒内的系统缓存位置，否则向 fused/network/gps 请求一次定位，
     * 20秒内无结果由超时任务收尾。
     */
    public final void requestLocation(String id) {
        // Checks run in order: a missing service or both GPS and network providers disabled give
        // LOCATION_DISABLED, and a fresh cached fix is answered at once without a request.
        final LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (manager == null) {
            respond(id, null, "LOCATION_DISABLED");
            return;
        }
        try {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                respond(id, null, "LOCATION_DISABLED");
                return;
            }
        } catch (Exception error) {
            respond(id, null, "LOCATION_DISABLED");
            return;
        }
        Location cached = bestLastKnownLocation(manager);
        if (cached != null) {
            respondWithLocation(id, cached, "cached");
            return;
        }
        // completed is shared by the fix listener and the timeout task, and each API 30+ request
        // adds its cancellation signal to fixRequests, which clearFixRequests receives.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final ArrayList<CancellationSignal> fixRequests = new ArrayList<>();
        final CleanupTask clearFixRequests = new CleanupTask(fixRequests, 1);
        final SingleFixListener fixListener =
                new SingleFixListener(this, completed, manager,
                        clearFixRequests, id);
        for (String provider : new String[]{
                LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
            // The fused provider constant exists only from API 31, so it is skipped on older
            // versions.
            if (provider.equals(LocationManager.FUSED_PROVIDER) && Build.VERSION.SDK_INT < 31) continue;
            try {
            if (manager.isProviderEnabled(provider)) {
                // API 30+ uses getCurrentLocation with a cancellation signal; older versions fall
                // back to requestSingleUpdate on the main looper.
                if (Build.VERSION.SDK_INT >= 30) {
                    CancellationSignal signal = new CancellationSignal();
                    fixRequests.add(signal);
                    manager.getCurrentLocation(provider, signal, getMainExecutor(), new DispatchConsumer(fixListener, 1));
                } else {
                    manager.requestSingleUpdate(provider, fixListener, getMainLooper());
                }
            }
            } catch (Exception ignore) {
                // 单个provider失败时继续尝试下一个
            }
        }
        // The timeout task runs 20 seconds later on the main looper whether or not a fix has
        // arrived, and gets the same flag and cleanup task.
        new Handler(getMainLooper()).postDelayed(new LocationTimeoutTask(this, completed,
                clearFixRequests, manager, fixListener, id), 20000);
    }

    /**
     * Compared in nanoseconds below: 15,000 ms × 1,000,000 = 15,000,000,000 ns.
     */
    private static final long CACHED_LOCATION_MAX_AGE_MS = 15_000L;

    // 取各provider中最新且带精度、不超过15秒的缓存位置
    public static Location bestLastKnownLocation(LocationManager manager) {
        Location best = null;
        for (String provider : new String[]{
                LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            if (provider.equals(LocationManager.FUSED_PROVIDER) && Build.VERSION.SDK_INT < 31) continue;
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location == null) continue;
                // Age is measured on the elapsed-realtime clock, so changes to the wall clock do
                // not affect it.
                long ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
                if (location.hasAccuracy() && !(location.getAccuracy() <= 0)
                        && ageNanos >= 0 && ageNanos <= CACHED_LOCATION_MAX_AGE_MS * 1_000_000L
                        && (best == null
                        || location.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
                    best = location;
            } catch (Exception ignore) {
                // 单个provider失败时继续尝试下一个
            }
        }
        return best;
    }

    public final void cancelLocationSignals() {
        // Every signal is cancelled and the list emptied, so a later call does not cancel the same
        // signals again.
        for (CancellationSignal signal : cancellationSignals) signal.cancel();
        cancellationSignals.clear();
    }

    public static JSONObject watchingJson(boolean watching) {
        try {
            // If building the object fails, an empty object is returned, so callers always get a
            // non-null value.
            return new JSONObject().put("watching", watching);
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * 无线信号样本：有新鲜可靠的定位时学习参考点；没有定位时用已确认的参考点估计位置。
     */
    public final void onRadioSample(RadioSnapshot sample) {
        // Samples are ignored outside a watch session or when radio storage could not be set up.
        if (!locationWatching || radioStore == null) return;
        long now = SystemClock.elapsedRealtime();
        long wallNow = System.currentTimeMillis();
        long sampleAge = now - sample.elapsedMs;
        // Only samples between 0 and 10,000 ms old are used; a negative age means the sample time
        // is ahead of this clock.
        if (sampleAge < 0L || sampleAge > 10000L) return;
        lastRadioSample = sample;
        Location fix = lastLocation;
        if (fix != null) {
            // Nanoseconds are divided by 1,000,000 so the fix age is in the same milliseconds as
            // SystemClock.elapsedRealtime.
            long fixAge = now - fix.getElapsedRealtimeNanos() / 1000000L;
            if (fixAge >= 0L && fixAge <= 10000L) {
                // 样本与定位相差5秒以内才用于学习
                if (Math.abs(sample.elapsedMs - fix.getElapsedRealtimeNanos() / 1000000L) <= 5000L) {
                    AnchorStore store = radioStore;
                    Map signals = sample.signals;
                    double latitude = fix.getLatitude();
                    double longitude = fix.getLongitude();
                    float accuracy = fix.getAccuracy();
                    float speed = fix.hasSpeed() ? fix.getSpeed() : 0.0F;
                    long time = fix.getTime();
                    // All reads and changes of the anchor list in this method happen while holding
                    // the store's monitor.
                    synchronized (store) {
                        ArrayList<Anchor> anchors = (ArrayList<Anchor>) store.anchors;
                        // Fewer than three usable signals after topSignals rejects the sample.
                        Map usable = AnchorStore.topSignals(signals);
                        // 只接受精确、近乎静止且新鲜的定位
                        if (!AnchorStore.isValidCoordinate(latitude, longitude) || !Float.isFinite(accuracy) || !Float.isFinite(speed)
                                || accuracy < 0.0F || accuracy > 35.0F || speed < 0.0F || speed > 2.0F
                                || time > wallNow || wallNow - time > 10000L
                                || usable.size() < 3) {
                            return;
                        }
                        // The copy is taken before any change, so a skipped update or a failed
                        // persist can restore the list exactly.
                        ArrayList<Anchor> backup = store.copyAnchors();
                        anchors.removeIf(new StaleEntryFilter(wallNow));
                        ArrayList<Anchor> conflicting = new ArrayList<>();
                        AnchorMatch nearest = null;
                        // Each matching anchor more than 80 m from the fix is collected as
                        // conflicting; among matches within 80 m the closest one is kept. With
                        // matches at 30 m and 50 m, the 30 m anchor wins.
                        for (Anchor anchor : anchors) {
                            AnchorMatch match = AnchorStore.matchAnchor(anchor, usable);
                            if (match != null) {
                                double distance = AnchorStore.haversineDistance(anchor.latitude, anchor.longitude, latitude, longitude);
                                if (distance > 80.0) {
                                    conflicting.add(anchor);
                                } else if (distance <= 80.0) {
                                    if (nearest != null) {
                                        Anchor current = nearest.anchor;
                                        if (!(distance < AnchorStore.haversineDistance(current.latitude, current.longitude, latitude, longitude))) {
                                            continue;
                                        }
                                    }
                                    nearest = match;
                                }
                            }
                        }
                        // 信号相同但位置相距过远的参考点不可信，删除
                        if (!conflicting.isEmpty()) {
                            // One conflicting anchor is enough: the conflicting ones are removed
                            // and this sample teaches nothing, even if a nearby match also exists.
                            anchors.removeAll(conflicting);
                            store.persist();
                            return;
                        }
                        if (nearest != null) {
                            Anchor anchor = nearest.anchor;
                            // A fix less than 30 s after the anchor was last seen is ignored: the
                            // backup also undoes the stale-entry removal, so nothing changes. With
                            // lastSeenMs 20 s before the fix, the update is skipped.
                            if (time - anchor.lastSeenMs < 30000L) {
                                anchors.clear();
                                anchors.addAll(backup);
                                return;
                            }
                            // Confirmations stop at 2, the minimum the estimate path requires, and
                            // the stored accuracy keeps the larger, less precise value.
                            anchor.confirmations = Math.min(2, anchor.confirmations + 1);
                            anchor.lastSeenMs = time;
                            anchor.accuracy = Math.max(anchor.accuracy, accuracy);
                        } else {
                            // 最多保留100个参考点，满时淘汰最旧的
                            if (anchors.size() >= 100) {
                                // At 100 anchors, the entry with the smallest value from
                                // ModifiedTimeFunction(1) is removed before adding, so the list
                                // never grows past 100.
                                Anchor oldest = Collections.min(anchors, Comparator.comparingLong(new ModifiedTimeFunction(1)));
                                anchors.remove(oldest);
                            }
                            anchors.add(new Anchor(latitude, longitude, usable, accuracy, time));
                        }
                        // If writing fails, the in-memory list goes back to the backup so it
                        // matches what is stored.
                        if (!store.persist()) {
                            anchors.clear();
                            anchors.addAll(backup);
                            return;
                        }
                    }
                    // The count is read under the same lock, after the learning block has released
                    // it.
                    int count;
                    synchronized (radioStore) {
                        count = ((ArrayList<Anchor>) radioStore.anchors).size();
                    }
                    Log.i("MapLocation", "radio reference learned anchors=" + count);
                    return;
                }
                return;
            }
            // A fix between 10 and 20 s old blocks both learning and estimating; for example, at
            // 15 s the method returns, while at 25 s it falls through to estimation.
            if (fixAge >= 0L && fixAge <= 20000L) {
                return;
            }
        }
        // At most one estimate every 5,000 ms; the timestamp is updated only when an estimate is
        // produced, so a failed attempt can retry on the next sample.
        if (now - lastRadioEstimateMs >= 5000L) {
            RadioEstimate estimate = null;
            AnchorStore store = radioStore;
            synchronized (store) {
                ArrayList<Anchor> anchors = (ArrayList<Anchor>) store.anchors;
                Map usable = AnchorStore.topSignals(sample.signals);
                if (usable.size() >= 3) {
                    // Stale entries are written back only when something was actually removed.
                    if (anchors.removeIf(new StaleEntryFilter(wallNow))) {
                        store.persist();
                    }
                    // 只使用已确认且30天内见过的参考点
                    ArrayList<AnchorMatch> matches = new ArrayList<>();
                    for (Anchor anchor : anchors) {
                        if (anchor.confirmations >= 2) {
                            long seen = anchor.lastSeenMs;
                            // The window is 30 × 86,400,000 ms = 2,592,000,000 ms, and a
                            // lastSeenMs in the future is rejected by the first check.
                            if (wallNow >= seen && wallNow - seen <= 2592000000L) {
                                AnchorMatch match = AnchorStore.matchAnchor(anchor, usable);
                                if (match != null) {
                                    matches.add(match);
                                }
                            }
                        }
                    }
                    if (!matches.isEmpty()) {
                        matches.sort(new EntryComparator(1));
                        // Index 0 is taken as the best match, so EntryComparator(1) must put the
                        // preferred match first.
                        AnchorMatch best = matches.get(0);
                        // 远处另有得分相近的匹配时结果不明确，放弃估计
                        boolean ambiguous = false;
                        // For example, a best score of 0.90 against another match 250 m away
                        // scoring 0.85 (at least 0.82) is ambiguous; a score of 0.80 or a distance
                        // under 200 m is not.
                        for (int index = 1; index < matches.size(); index++) {
                            AnchorMatch other = matches.get(index);
                            Anchor bestAnchor = best.anchor;
                            Anchor otherAnchor = other.anchor;
                            if (AnchorStore.haversineDistance(bestAnchor.latitude, bestAnchor.longitude, otherAnchor.latitude, otherAnchor.longitude) >= 200.0
                                    && other.score >= best.score - 0.08) {
                                ambiguous = true;
                                break;
                            }
                        }
                        if (!ambiguous) {
                            // Example: anchor accuracy 20 gives 50; averageDelta 5 gives 100;
                            // overlap 0.8 adds 20 for 120; max(80, 50, 120) = 120 m. Overlap 1.0
                            // with averageDelta 31 gives 204, which is over 200, so no estimate.
                            double anchorRadius = best.anchor.accuracy * 2.5;
                            double deltaRadius = best.averageDelta * 4.0 + 80.0;
                            float radius = (float) Math.max(80.0, Math.max(anchorRadius, (1.0 - best.overlap) * 100.0 + deltaRadius));
                            if (!(radius > 200.0F)) {
                                Anchor anchor = best.anchor;
                                estimate = new RadioEstimate(anchor.latitude, anchor.longitude, radius, best.matchedCount);
                            }
                        }
                    }
                }
            }
            if (estimate != null) {
                lastRadioEstimateMs = now;
                // The location is stamped with the current wall and elapsed times, so sendLocation
                // and the page see it as a fresh fix.
                Location location = new Location("radio_local");
                location.setLatitude(estimate.latitude);
                location.setLongitude(estimate.longitude);
                location.setAccuracy(estimate.accuracy);
                location.setTime(wallNow);
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                sendLocation(location, "radio_local");
                Log.i("MapLocation", "radio estimate matched=" + estimate.matchedCount + " accuracy=" + estimate.accuracy);
                // The toast shows once per watch session, with the radius rounded up, for example
                // 119.2 becomes 120 meters.
                if (!radioHintShown) {
                    radioHintShown = true;
                    Toast.makeText(this,
                            "已根据本机无线信号记录估计位置，范围约 "
                                    + (int) Math.ceil(estimate.accuracy) + " 米", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public final void handleWechatShare(String id, JSONObject request) {
        // The request must have exactly one key, "code", of six digits or uppercase letters:
        // "A1B2C3" passes and "a1b2c3" does not. The format is checked first, then demo mode, then
        // consent, and the first failing check sets the error.
        if (request.length() == 1 && request.has("code")) {
            if (!request.optString("code").matches("^[0-9A-Z]{6}$")) {
                respond(id, null, "WECHAT_SHARE_INVALID");
                return;
            }
            if (mapMode.equals("demo")) {
                respond(id, null, "DEMO_NETWORK_DISABLED");
                return;
            }
            try {
                // A store exception is reported as SECURE_STORAGE_UNAVAILABLE, not as missing
                // consent.
                if (!"1".equals(secureStore.decryptString("consent"))) {
                    respond(id, null, "CONSENT_REQUIRED");
                    return;
                }
            } catch (Exception error) {
                respond(id, null, "SECURE_STORAGE_UNAVAILABLE");
                return;
            }
            respond(id, null, "WECHAT_NOT_CONFIGURED");
            return;
        }
        respond(id, null, "WECHAT_SHARE_INVALID");
    }

    // 打开系统拨号界面，不直接拨出
    public final void dialPhone(String raw) throws Exception {
        final String number;
        try {
            // An IllegalArgumentException from normalizePhone becomes PHONE_INVALID; the exception
            // messages are short codes in the style of respond's error codes.
            number = ShareHelper.normalizePhone(raw);
        } catch (IllegalArgumentException bad) {
            throw new Exception("PHONE_INVALID");
        }
        final Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        try {
            startActivity(dial);
        } catch (ActivityNotFoundException missing) {
            throw new Exception("DIALER_UNAVAILABLE");
        }
    }

    public final void sendHeading(double heading) {
        // Requiring sensorListener drops headings that arrive after stopLocationUpdates has
        // unregistered the sensors.
        if (!pageReady || webView == null || sensorListener == null) return;
        // Locale.US keeps a dot as the decimal separator on any device locale: 123.456 becomes
        // "123.5".
        runOnUiThread(new BridgeTask3(this, String.format(Locale.US, "%.1f", heading), 6));
    }

    public final void sendLocation(Location location, String source) {
        if (!pageReady || webView == null) return;
        // Fixes without a positive accuracy are not pushed; respondWithLocation turns the same
        // case into LOCATION_UNAVAILABLE.
        if (!location.hasAccuracy() || location.getAccuracy() <= 0) return;
        String json = "";
        try {
            json = new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("speed", location.hasSpeed() ? location.getSpeed() : 0d)
                    .put("course", location.hasBearing() ? location.getBearing() : JSONObject.NULL)
                    .put("source", source)
                    .put("timestamp_ms", location.getTime()).toString();
        } catch (Exception ignore) {
        }
        // An empty string means building the JSON failed, and the push is skipped.
        if (json.isEmpty()) return;
        runOnUiThread(new BridgeTask3(this, json, 3));
    }

    public final void sendLocationStatus(String status) {
        if (!pageReady || webView == null) return;
        // Only uppercase letters and underscores are kept, so "LOCATION_DENIED" passes unchanged
        // and "location-off" becomes an empty string.
        String code = status.replaceAll("[^A-Z_]", "");
        runOnUiThread(new BridgeTask3(this, code, 2));
    }

    public final void respond(String id, Object result, String error) {
        try {
            JSONObject response = new JSONObject()
                    .put("id", id)
                    .put("result", result == null ? JSONObject.NULL : result);
            if (error != null) {
                // 不符合格式的错误码统一替换为通用错误码
                String code = error.matches("[A-Za-z0-9_.-]{1,100}") ? error : "NATIVE_REQUEST_FAILED";
                response.put("error", code);
            }
            // A JSON failure is swallowed, and the page then gets no reply for that id.
            runOnUiThread(new BridgeTask3(this, response.toString(), 0));
        } catch (Exception ignore) {
        }
    }

    public final void respondWithLocation(String id, Location location, String source) {
        if (!location.hasAccuracy() || location.getAccuracy() <= 0) {
            respond(id, null, "LOCATION_UNAVAILABLE");
            return;
        }
        try {
            // Unlike sendLocation, this reply carries no speed or course.
            respond(id, new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy())
                    .put("source", source)
                    .put("timestamp_ms", location.getTime()), null);
        } catch (Exception error) {
            respond(id, null, "LOCATION_UNAVAILABLE");
        }
    }

    // 当前登录用户 uid 的 SHA-256 指纹，取不到时返回空串
    public final String sessionHash() {
        try {
            // A missing session, invalid JSON or a blank uid all yield "", so callers never see an
            // exception.
            JSONObject session = new JSONObject(secureStore.decryptString("session"));
            String uid = session.optString("uid", "");
            if (uid.isEmpty()) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(uid.getBytes(StandardCharsets.UTF_8));
            // A 32-byte SHA-256 digest in Base64 without line wrapping is always 44 characters.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception ignore) {
            return "";
        }
    }

    public final void shareContent(JSONObject payload) throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, payload.optString("title", "房源地图"));
        // The URL is always appended after a newline, even when text or url is empty.
        intent.putExtra(Intent.EXTRA_TEXT, payload.optString("text", "") + "\n" + payload.optString("url", ""));
        if (payload.has("file")) {
            JSONObject file = payload.getJSONObject("file");
            // The payload is decoded before the size check; the limit 20,971,520 bytes is 20 ×
            // 1,048,576, that is 20 MiB.
            byte[] bytes = Base64.decode(file.getString("base64"), Base64.DEFAULT);
            if (bytes.length > 20971520) throw new Exception("FILE_TOO_LARGE");
            // Characters other than letters, digits, dot, underscore and hyphen become "_": "a
            // b/c.zip" becomes "a_b_c.zip"; a result longer than 120 characters falls back to the
            // default name.
            String name = file.optString("name", "房源图片.zip").replaceAll("[^\\p{L}\\p{N}._-]", "_");
            if (name.length() > 120) name = "房源图片.zip";

            File dir = new File(getCacheDir(), "shares");
            dir.mkdirs();
            // A random UUID prefix keeps names unique, and onCreate deletes files in this
            // directory that are over an hour old.
            File stored = new File(dir, UUID.randomUUID() + "-" + name);
            try (FileOutputStream output = new FileOutputStream(stored)) {
                output.write(bytes);
            }

            // The content URI carries only the stored file's name under the
            // app.ralteria.mobile.files authority, never the file path.
            Uri uri = new Uri.Builder().scheme("content")
                    .authority("app.ralteria.mobile.files")
                    .appendPath(stored.getName()).build();
            intent.setType(file.optString("type", "application/octet-stream"));
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant plus ClipData lets the app chosen in the chooser open the URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setClipData(ClipData.newRawUri("房源图片", uri));
        }
        startActivity(Intent.createChooser(intent, "分享房源"));
    }

    // 优先用旋转矢量传感器，没有时用加速度计加磁力计
    public final void startSensors() {
        // A non-null sensorListener means sensors are already registered, so repeated calls do
        // nothing.
        if (sensorListener != null) return;
        try {
            if (sensorManager == null)
                sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            if (sensorManager == null) return;
            // The rotation vector sensor is used when present; otherwise both accelerometer and
            // magnetometer are required, and without them no heading is produced.
            final Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (rotation != null) {
                sensorListener = new RotationVectorListener(this);
                sensorManager.registerListener(sensorListener, rotation, SensorManager.SENSOR_DELAY_UI);
                return;
            }
            final Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            final Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (accelerometer == null || magnetometer == null) return;
            sensorListener = new CompassListener(this);
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception ignore) {
        }
    }

    public final void startLocationUpdates() {
        // Stopping first means a restart never leaves listeners, signals or scanners from an
        // earlier session registered.
        stopLocationUpdates();
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (manager == null) { sendLocationStatus("LOCATION_DISABLED"); return; }
        try {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                sendLocationStatus("LOCATION_DISABLED");
                return;
            }
        } catch (Exception ignore) {
            sendLocationStatus("LOCATION_DISABLED");
            return;
        }
        // Set before any provider is registered, so onRadioSample and the early cached push
        // already see an active session.
        locationWatching = true;
        Location cached = bestLastKnownLocation(manager);
        if (cached != null) sendLocation(cached, "cached");
        locationListener = new LocationHandler(this);
        boolean hasAnyProvider = false;
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                // Fused updates on API 31+: 1000 ms interval, at least 500 ms apart, with no
                // distance threshold.
                LocationRequest fusedRequest = new LocationRequest.Builder(1000L)
                        .setQuality(LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                        .setMinUpdateIntervalMillis(500L).setMinUpdateDistanceMeters(0)
                        .build();
                if (manager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, fusedRequest,
                            getMainExecutor(), locationListener);
                    hasAnyProvider = true;
                }
            } catch (Exception ignore) {}
        }
        try {
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0f,
                        locationListener, getMainLooper());
                hasAnyProvider = true;
            }
        } catch (Exception ignore) {}
        // GPS is used only with fine permission, at 500 ms intervals; network uses 1000 ms.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            try {
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500L, 0f,
                            locationListener, getMainLooper());
                    hasAnyProvider = true;
                }
            } catch (Exception ignore) {}
        }
        // 被动接收其他应用的定位结果，不计入可用provider
        try {
            manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    1000L, 0f, locationListener, getMainLooper());
        } catch (Exception ignore) {}
        // With no fused, network or GPS registration the session is torn down and the page gets
        // LOCATION_UNAVAILABLE.
        if (!hasAnyProvider) {
            stopLocationUpdates();
            sendLocationStatus("LOCATION_UNAVAILABLE");
            return;
        }
        // The one-shot consumers and the GNSS callback receive this session's listener, so later
        // code can compare it with the current one.
        final LocationHandler initialListener = locationListener;
        // 注册持续监听后，再向各provider各要一次当前位置
        if (Build.VERSION.SDK_INT >= 30) {
            for (String provider : new String[]{
                    LocationManager.FUSED_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                // The fused provider is skipped below API 31 because its constant does not exist
                // there.
                if (provider.equals(LocationManager.FUSED_PROVIDER) && Build.VERSION.SDK_INT < 31) continue;
                try {
                    if (manager.isProviderEnabled(provider)) {
                        CancellationSignal initialSignal = new CancellationSignal();
                        // Each signal is stored so cancelLocationSignals can cancel it when the
                        // session stops.
                        cancellationSignals.add(initialSignal);
                        manager.getCurrentLocation(provider, initialSignal, getMainExecutor(),
                                new InitialLocationConsumer(this, initialListener, provider));
                        Log.i("MapLocation", "initial requested provider=" + provider);
                    }
                } catch (Exception error) {
                    // 只记录异常类型
                    Log.w("MapLocation", "initial provider=" + provider
                            + " error=" + error.getClass().getSimpleName());
                }
            }
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            gnssStatusCallback = new GnssCallback(this, initialListener);
            try { manager.registerGnssStatusCallback(gnssStatusCallback, new Handler(getMainLooper())); }
            catch (Exception ignore) {}
        }
        // 无线信号扫描，注册广播失败时仍继续
        if (radioScanner != null) {
            radioHintShown = false;
            Context ctx = radioScanner.context;
            // The scanner is stopped before restarting so a receiver from a previous session is
            // not registered twice.
            radioScanner.stop();
            if (radioScanner.hasLocationPermission()) {
                radioScanner.running = true;
                radioScanner.wifiManager =
                        (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                radioScanner.receiver = new WifiScanReceiver(radioScanner);
                try {
                    IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    if (Build.VERSION.SDK_INT >= 33) {
                        // On API 33+ the receiver is registered as not exported; if registration
                        // fails the receiver is set to null and a single scan still runs.
                        ctx.registerReceiver(radioScanner.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        ctx.registerReceiver(radioScanner.receiver, filter);
                    }
                } catch (Exception ignore) {
                    radioScanner.receiver = null;
                }
                radioScanner.scanOnce();
            }
            if (Build.VERSION.SDK_INT >= 31 && radioScanner.hasLocationPermission()) {
                if (radioScanner.context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED && !bluetoothPermissionAsked) {
                    bluetoothPermissionAsked = true;
                    // The current listener is remembered so the permission result can check that
                    // this same session is still running.
                    pendingLocationListener = locationListener;
                    requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                            REQUEST_BLUETOOTH_PERMISSION);
                }
            }
        }
        // Heading sensors start last, after location is in place.
        startSensors();
    }

    /**
     * Can be called repeatedly; each step checks for null or state first, so onStop, onDestroy and
     * startLocationUpdates can all call it.
     */
    public final void stopLocationUpdates() {
        if (radioScanner != null) radioScanner.stop();
        lastRadioSample = null;
        lastLocation = null;
        pendingLocationListener = null;
        cancelLocationSignals();
        if (gnssStatusCallback != null) {
            try { ((LocationManager) getSystemService(LOCATION_SERVICE)).unregisterGnssStatusCallback(gnssStatusCallback); }
            catch (Exception ignore) {}
            gnssStatusCallback = null;
        }
        // 仍在等待的持续定位请求回复“未在监听”
        if (pendingWatchRequest) {
            String watchId = pendingLocationId;
            pendingLocationId = null;
            pendingWatchRequest = false;
            locationPermissionPending = false;
            // A watch id still waiting for permission is answered with {"watching": false}, so the
            // page is not left waiting.
            if (watchId != null) respond(watchId, watchingJson(false), null);
        }
        if (locationListener != null) {
            try {
                LocationManager m = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (m != null) m.removeUpdates(locationListener);
            } catch (Exception ignore) {}
        }
        locationListener = null;
        // Cleared only after the listener is removed, so the Bluetooth permission branch and
        // onRadioSample stop acting from this point.
        locationWatching = false;
        if (sensorListener != null) {
            try {
                if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
            } catch (Exception ignore) {}
            sensorListener = null;
        }
    }

    // 把原生安全区插边（换算为CSS像素）写入页面的CSS变量
    public final void pushSafeInsets() {
        if (webView == null) return;
        // Pixels are divided by density to give CSS pixels: a 96 px top inset at density 3.0
        // becomes "32.0px".
        float dp = getResources().getDisplayMetrics().density;
        Log.i("HousingMap", "insets top=" + insetTop + " left=" + insetLeft + " right=" + insetRight + " bottom=" + bottomInset + " density=" + dp);
        // Each inset is written to both a --safe-* and a --native-safe-* variable, except bottom,
        // which has only the native one; the nativeinsets event is fired after all values are set.
        String js = "(function(){var s=document.documentElement.style;"
                + "s.setProperty('--safe-top','" + (insetTop / dp) + "px');"
                + "s.setProperty('--native-safe-top','" + (insetTop / dp) + "px');"
                + "s.setProperty('--safe-right','" + (insetRight / dp) + "px');"
                + "s.setProperty('--native-safe-right','" + (insetRight / dp) + "px');"
                + "s.setProperty('--native-safe-bottom','" + (bottomInset / dp) + "px');"
                + "s.setProperty('--safe-left','" + (insetLeft / dp) + "px');"
                + "s.setProperty('--native-safe-left','" + (insetLeft / dp) + "px');"
                + "window.dispatchEvent(new Event('nativeinsets'));})()";
        webView.evaluateJavascript(js, null);
    }
}
