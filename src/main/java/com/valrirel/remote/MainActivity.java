/*
 * Builds the whole interface in code inside one activity: a WebView for a remote PC's web page, a
 * connecting screen, an offline settings screen and a device-list screen, and showOnlyPanel
 * switches between them. On start it seeds preferences, then either asks a hub endpoint for
 * registered devices or probes the saved direct addresses. Network probes and fetches run on
 * ioPool, and their results come back to the UI thread through mainHandler. Each connection
 * attempt takes a number from connectAttemptSeq, and a result carrying an older number is dropped,
 * so only the latest attempt can load a page. Page load errors lead back to the device list or the
 * offline screen, and NativeBridge lets the loaded page drive settings, orientation, immersive
 * mode, keyboard and vibration.
 */
package com.valrirel.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
  /**
   * All four keys live in one private preferences file. showOfflinePanel, the settings dialog and
   * getSavedServers read the stored strings back as they were saved; getHubUrl and the connect
   * methods normalize them first.
   */
  private static final String PREFS_NAME = "valrirel_prefs";
  private static final String KEY_LAN_URL = "lan_url";
  private static final String KEY_TS_URL = "tailscale_url";
  private static final String KEY_HUB_URL = "hub_url";
  private static final String KEY_KEEP_ON = "keep_screen_on";

  /**
   * ARGB colours. COLOR_BORDER has alpha 0x22, which gives a faint white outline. roundRect treats
   * a stroke colour of 0 as "no border", so any border colour must be nonzero.
   */
  private static final int COLOR_BG = 0xFF0B0F17;
  private static final int COLOR_SURFACE = 0xFF131A27;
  private static final int COLOR_SURFACE2 = 0xFF1B2436;
  private static final int COLOR_BORDER = 0x22FFFFFF;
  private static final int COLOR_TEXT = 0xFFEEF3FB;
  private static final int COLOR_MUTED = 0xFF8B9BB4;
  private static final int COLOR_ACCENT = 0xFF00B8E6;
  private static final int COLOR_GREEN = 0xFF10B981;

  /**
   * All view changes that start on ioPool threads or JavaScript bridge threads are posted through
   * this handler to the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Connection tasks submit nested ping tasks to this same pool and block on them. A cached pool
   * starts a new thread instead of queueing, so the outer task waiting on its inner tasks cannot
   * starve them.
   */
  private final ExecutorService ioPool = Executors.newCachedThreadPool();

  private SharedPreferences prefs;
  private WebView webView;
  private FrameLayout rootLayout;
  private View connectingPanel;
  private View offlinePanel;
  private View deviceHubPanel;
  private TextView connectingSubText;
  private TextView offlineDetailText;
  private TextView hubUrlLabel;
  private TextView hubStatusText;
  private LinearLayout hubDevicesContainer;
  private EditText offlineHubInput;
  private EditText offlineLanInput;
  private EditText offlineTsInput;

  /**
   * Base URL of the page last loaded. It appears in the offline error text and is reported to the
   * page by getSavedServers.
   */
  private String currentActiveUrl = "";
  /**
   * Remembered so that onWindowFocusChanged can hide the system bars again after a dialog or
   * keyboard has brought them back.
   */
  private boolean isImmersive = false;
  /**
   * Time of the last back press that showed the exit toast. handleExitBack compares against it for
   * the two-second double press.
   */
  private long lastExitBackTs = 0L;
  /**
   * Bumped by every connect attempt and by the connecting screen's settings button. Posted results
   * compare their captured value against it and give up if it has moved on.
   */
  private int connectAttemptSeq = 0;
  /**
   * Set by a main-frame load error so that the onPageFinished that follows for the error page does
   * not reveal the WebView. It is reset to false just before each loadUrl in the connect methods.
   */
  private boolean mainFrameFailed = false;

  /**
   * Call order matters. Preferences must be seeded before the first getHubUrl, rootLayout must
   * exist before the setup methods add children to it, and all four panels must exist before
   * openDeviceHub or autoConnectDirectServers call showOnlyPanel, which touches every one of them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    // Cấu hình mặc định khi cài lần đầu; thay link 4G cũ/mẫu bằng link mặc định nếu có
    SharedPreferences.Editor e = prefs.edit();
    // Tracks whether the editor holds any change, so the asynchronous apply runs only when
    // something was written.
    boolean changed = false;
    // A first install is detected by the absence of the LAN key. That run writes the LAN and
    // KEY_TS_URL defaults and turns keep-screen-on on.
    if (!prefs.contains(KEY_LAN_URL)) {
      e.putString(KEY_LAN_URL, getString(R.string.default_lan_url));
      e.putString(KEY_TS_URL, getString(R.string.default_tailscale_url));
      e.putBoolean(KEY_KEEP_ON, true);
      changed = true;
    }
    // Reads the committed prefs, not the pending editor. On first install savedTs is therefore
    // empty and gets the same default again. Later, a saved value that is empty or contains either
    // marker substring is replaced, but only when the default resource is nonempty.
    String defaultTs = getString(R.string.default_tailscale_url).trim();
    String savedTs = prefs.getString(KEY_TS_URL, "").trim();
    if (!defaultTs.isEmpty() && (savedTs.isEmpty() || savedTs.contains("100.x.y.z") || savedTs.contains("trycloudflare.com"))) {
      e.putString(KEY_TS_URL, defaultTs);
      changed = true;
    }
    // Because an empty saved hub counts as unset, a user who clears the hub field gets the default
    // back on the next start whenever the resource value is nonempty.
    String defaultHub = getString(R.string.default_hub_url).trim();
    if (!defaultHub.isEmpty() && prefs.getString(KEY_HUB_URL, "").isEmpty()) {
      e.putString(KEY_HUB_URL, defaultHub);
      changed = true;
    }
    if (changed) e.apply();

    // This is a window flag, so it can be set before any content view exists.
    applyKeepScreenOn(prefs.getBoolean(KEY_KEEP_ON, true));

    // In this FrameLayout, children added later are drawn on top. The WebView is added first, and
    // showOnlyPanel hides every panel except one.
    rootLayout = new FrameLayout(this);
    rootLayout.setBackgroundColor(COLOR_BG);
    setContentView(rootLayout);

    setupWebView();
    setupConnectingPanel();
    setupOfflinePanel();
    setupDeviceHubPanel();

    // Ưu tiên Link Hub 4G từ Cloudflare nếu đã cấu hình; nếu không có Hub mới dùng LAN/Tailscale trực tiếp.
    if (!getHubUrl().isEmpty()) {
      openDeviceHub(true);
    } else {
      autoConnectDirectServers();
    }
  }

  /**
   * Normalizes on every read, so raw stored values and resource defaults are compared in one form.
   * An unset or blank value stays "", and callers treat that as no hub.
   */
  private String getHubUrl() {
    return normalizeUrl(prefs.getString(KEY_HUB_URL, ""));
  }

  /**
   * Converts dp to pixels for the current density, rounded. For example, at density 2.0, dp(12)
   * returns 24 and dp(1) returns 2.
   */
  private int dp(int value) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  /**
   * The border is 1 dp wide and is drawn only for a nonzero strokeColor. makeButton passes 0 to
   * get a borderless fill.
   */
  private GradientDrawable roundRect(int fillColor, int radiusDp, int strokeColor) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fillColor);
    d.setCornerRadius(dp(radiusDp));
    if (strokeColor != 0) d.setStroke(dp(1), strokeColor);
    return d;
  }

  /**
   * Full-width, content-height parameters with vertical margins given in dp. Each call returns a
   * new object, so views never share margins.
   */
  private LinearLayout.LayoutParams lpMatchWrap(int topDp, int bottomDp) {
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    lp.topMargin = dp(topDp);
    lp.bottomMargin = dp(bottomDp);
    return lp;
  }

  private TextView makeLabel(String text) {
    TextView tv = new TextView(this);
    tv.setText(text);
    tv.setTextColor(COLOR_MUTED);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
    return tv;
  }

  /**
   * Single-line URI keyboard input styled for the dark theme. It is reused for the settings fields
   * and for the JavaScript prompt dialog.
   */
  private EditText makeInput(String hint) {
    EditText input = new EditText(this);
    input.setHint(hint);
    input.setHintTextColor(0xFF5A6880);
    input.setTextColor(COLOR_TEXT);
    input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setBackground(roundRect(COLOR_SURFACE2, 10, COLOR_BORDER));
    input.setPadding(dp(12), dp(11), dp(12), dp(11));
    return input;
  }

  private Button makeButton(String text, int bgColor, int txtColor) {
    Button b = new Button(this);
    b.setText(text);
    b.setAllCaps(false);
    b.setTextColor(txtColor);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
    b.setTypeface(null, android.graphics.Typeface.BOLD);
    b.setBackground(roundRect(bgColor, 11, 0));
    b.setPadding(dp(16), dp(12), dp(16), dp(12));
    return b;
  }

  /**
   * Every panel except target is set to GONE. Leaving the WebView also shows the system bars again
   * and releases any orientation lock the page set through the bridge, so native screens always
   * appear with bars in any orientation.
   */
  private void showOnlyPanel(View target) {
    webView.setVisibility(target == webView ? View.VISIBLE : View.GONE);
    connectingPanel.setVisibility(target == connectingPanel ? View.VISIBLE : View.GONE);
    offlinePanel.setVisibility(target == offlinePanel ? View.VISIBLE : View.GONE);
    deviceHubPanel.setVisibility(target == deviceHubPanel ? View.VISIBLE : View.GONE);
    if (target != webView) {
      applyImmersiveMode(false);
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

  private void setupWebView() {
    webView = new WebView(this);
    webView.setBackgroundColor(COLOR_BG);
    webView.setVisibility(View.GONE);
    webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    webView.setFocusable(true);
    webView.setFocusableInTouchMode(true);

    WebSettings s = webView.getSettings();
    // JavaScript and DOM storage are needed for the remote page and the ValriRelNative bridge.
    // Media can start without a tap because user-gesture gating is off.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setDisplayZoomControls(false);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setCacheMode(WebSettings.LOAD_DEFAULT);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    // The page reaches NativeBridge as window.ValriRelNative. Its methods are called on a WebView
    // background thread, not the UI thread.
    webView.addJavascriptInterface(new NativeBridge(), "ValriRelNative");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The WebView is revealed only for http(s) URLs and only when the main frame has not
        // failed, so error pages and non-http loads never replace the current panel.
        if (url != null && url.startsWith("http") && !mainFrameFailed) {
          showOnlyPanel(webView);
        }
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame errors count; failing subresources are ignored. With a hub configured,
        // the user gets a toast and the device list without auto-pick. Otherwise the offline
        // screen names the URL that failed.
        if (request != null && request.isForMainFrame()) {
          mainFrameFailed = true;
          CharSequence desc = error != null ? error.getDescription() : "Mất kết nối";
          if (!getHubUrl().isEmpty()) {
            Toast.makeText(MainActivity.this, "Mất kết nối PC: " + desc, Toast.LENGTH_LONG).show();
            openDeviceHub(false);
          } else {
            showOfflinePanel("Không thể kết nối tới " + currentActiveUrl + "\n(" + desc + ")");
          }
        }
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle("ValriRel")
          .setMessage(message)
          .setPositiveButton("OK", (d, w) -> result.confirm())
          .setOnCancelListener(d -> result.cancel())
          .show();
        return true;
      }

      @Override
      public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle("Xác nhận")
          .setMessage(message)
          .setPositiveButton("Đồng ý", (d, w) -> result.confirm())
          .setNegativeButton("Hủy", (d, w) -> result.cancel())
          .setOnCancelListener(d -> result.cancel())
          .show();
        return true;
      }

      @Override
      public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The prompt's default text is prefilled. OK returns the edited text through
        // confirm(String), and Cancel or a dismissal returns cancel.
        EditText input = makeInput("");
        if (defaultValue != null) input.setText(defaultValue);
        LinearLayout wrap = new LinearLayout(MainActivity.this);
        wrap.setPadding(dp(20), dp(10), dp(20), dp(4));
        wrap.addView(input, lpMatchWrap(0, 0));
        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(message)
          .setView(wrap)
          .setPositiveButton("OK", (d, w) -> result.confirm(input.getText().toString()))
          .setNegativeButton("Hủy", (d, w) -> result.cancel())
          .setOnCancelListener(d -> result.cancel())
          .show();
        return true;
      }
    });

    rootLayout.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  private void setupConnectingPanel() {
    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setBackgroundColor(COLOR_BG);
    panel.setPadding(dp(28), dp(28), dp(28), dp(28));

    TextView title = new TextView(this);
    title.setText("ValriRel");
    title.setTextColor(COLOR_TEXT);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    panel.addView(title);

    ProgressBar bar = new ProgressBar(this);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(42), dp(42));
    lp.topMargin = dp(20);
    lp.bottomMargin = dp(16);
    panel.addView(bar, lp);

    connectingSubText = new TextView(this);
    connectingSubText.setText("Đang kết nối tới máy tính...");
    connectingSubText.setTextColor(COLOR_MUTED);
    connectingSubText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    connectingSubText.setGravity(Gravity.CENTER);
    panel.addView(connectingSubText);

    Button btnSettings = makeButton("⚙ Cài đặt Hub 4G / IP", COLOR_SURFACE2, COLOR_TEXT);
    LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    blp.topMargin = dp(24);
    // Bumping the counter first makes any probe still in flight drop its result, so no page loads
    // while the dialog is open. The dialog's cancel path then restarts connecting.
    btnSettings.setOnClickListener(v -> { connectAttemptSeq++; showServerSettingsDialog(); });
    panel.addView(btnSettings, blp);

    connectingPanel = panel;
    rootLayout.addView(connectingPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  private void setupOfflinePanel() {
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(COLOR_BG);
    scroll.setFillViewport(true);
    // Starts hidden. showOfflinePanel fills the fields and makes it the only visible panel.
    scroll.setVisibility(View.GONE);

    LinearLayout panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setGravity(Gravity.CENTER);
    panel.setPadding(dp(20), dp(28), dp(20), dp(28));

    LinearLayout card = new LinearLayout(this);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setBackground(roundRect(COLOR_SURFACE, 18, COLOR_BORDER));
    card.setPadding(dp(20), dp(22), dp(20), dp(22));

    TextView title = new TextView(this);
    title.setText("Kết nối máy tính PC");
    title.setTextColor(COLOR_TEXT);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    card.addView(title);

    offlineDetailText = new TextView(this);
    offlineDetailText.setTextColor(COLOR_MUTED);
    offlineDetailText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    card.addView(offlineDetailText, lpMatchWrap(6, 14));

    card.addView(makeLabel("Link Hub 4G cố định (Cloudflare Workers - khuyên dùng):"));
    offlineHubInput = makeInput("https://valrirel-xxx.workers.dev");
    card.addView(offlineHubInput, lpMatchWrap(4, 12));

    card.addView(makeLabel("Địa chỉ Wi-Fi cùng mạng (LAN):"));
    offlineLanInput = makeInput("http://192.168.2.21:8765");
    card.addView(offlineLanInput, lpMatchWrap(4, 12));

    card.addView(makeLabel("Hoặc link 4G trực tiếp (trycloudflare / Tailscale):"));
    offlineTsInput = makeInput("https://...trycloudflare.com");
    card.addView(offlineTsInput, lpMatchWrap(4, 18));

    Button btnSave = makeButton("Lưu & Kết nối ngay", COLOR_ACCENT, Color.WHITE);
    btnSave.setOnClickListener(v -> {
      String hub = normalizeUrl(offlineHubInput.getText().toString());
      String lan = normalizeUrl(offlineLanInput.getText().toString());
      String ts = normalizeUrl(offlineTsInput.getText().toString());
      prefs.edit().putString(KEY_HUB_URL, hub).putString(KEY_LAN_URL, lan).putString(KEY_TS_URL, ts).apply();
      if (!hub.isEmpty()) openDeviceHub(true);
      else autoConnectDirectServers();
    });
    card.addView(btnSave, lpMatchWrap(0, 10));

    panel.addView(card, lpMatchWrap(0, 0));
    scroll.addView(panel);
    offlinePanel = scroll;
    rootLayout.addView(offlinePanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  private void setupDeviceHubPanel() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(COLOR_BG);
    root.setVisibility(View.GONE);

    // Header
    LinearLayout header = new LinearLayout(this);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setBackgroundColor(COLOR_SURFACE);
    header.setPadding(dp(16), dp(14), dp(16), dp(14));

    LinearLayout titleBox = new LinearLayout(this);
    titleBox.setOrientation(LinearLayout.VERTICAL);
    TextView title = new TextView(this);
    title.setText("ValriRel • Máy tính của bạn");
    title.setTextColor(COLOR_TEXT);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f);
    title.setTypeface(null, android.graphics.Typeface.BOLD);
    titleBox.addView(title);
    hubUrlLabel = new TextView(this);
    hubUrlLabel.setTextColor(COLOR_MUTED);
    hubUrlLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
    titleBox.addView(hubUrlLabel);
    header.addView(titleBox, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));

    Button btnRefresh = makeButton("↻", COLOR_SURFACE2, COLOR_TEXT);
    btnRefresh.setPadding(dp(12), dp(8), dp(12), dp(8));
    // Refresh passes false, so the list is always shown, even when exactly one PC is online.
    btnRefresh.setOnClickListener(v -> openDeviceHub(false));
    header.addView(btnRefresh);

    Button btnSettings = makeButton("⚙", COLOR_SURFACE2, COLOR_TEXT);
    btnSettings.setPadding(dp(12), dp(8), dp(12), dp(8));
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
    sp.leftMargin = dp(8);
    btnSettings.setOnClickListener(v -> showServerSettingsDialog());
    header.addView(btnSettings, sp);

    root.addView(header, lpMatchWrap(0, 0));

    // Body
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(16), dp(16), dp(16), dp(24));

    hubStatusText = new TextView(this);
    hubStatusText.setTextColor(COLOR_MUTED);
    hubStatusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
    body.addView(hubStatusText, lpMatchWrap(0, 12));

    hubDevicesContainer = new LinearLayout(this);
    hubDevicesContainer.setOrientation(LinearLayout.VERTICAL);
    body.addView(hubDevicesContainer, lpMatchWrap(0, 16));

    scroll.addView(body);
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

    deviceHubPanel = root;
    rootLayout.addView(deviceHubPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  /**
   * Shows the device panel with a loading message, fetches the list in the background, then either
   * connects to the single online device or renders every device. A missing hub sends the user to
   * the offline screen instead.
   */
  private void openDeviceHub(boolean autoPickSingle) {
    final String hub = getHubUrl();
    if (hub.isEmpty()) {
      showOfflinePanel("Chưa cấu hình Link Hub 4G cố định.");
      return;
    }
    hubUrlLabel.setText(hub);
    hubStatusText.setText("Đang tìm máy tính đang Online qua Hub...");
    hubDevicesContainer.removeAllViews();
    showOnlyPanel(deviceHubPanel);

    ioPool.execute(() -> {
      try {
        // GETs hub + "/api/devices" with 8-second connect and read timeouts. The reply is expected
        // to be an object with a "devices" array; a missing array gives empty lists, and entries
        // that are not objects are skipped.
        JSONObject data = httpGetJson(hub + "/api/devices", 8000);
        JSONArray arr = data.optJSONArray("devices");
        final List<JSONObject> devices = new ArrayList<>();
        final List<JSONObject> online = new ArrayList<>();
        if (arr != null) {
          for (int i = 0; i < arr.length(); i++) {
            JSONObject dev = arr.optJSONObject(i);
            if (dev == null) continue;
            devices.add(dev);
            // A device without an "online" field counts as offline.
            if (dev.optBoolean("online", false)) online.add(dev);
          }
        }
        mainHandler.post(() -> {
          // Chỉ có 1 PC online -> tự đăng nhập luôn, không cần bấm
          if (autoPickSingle && online.size() == 1) {
            connectHubDevice(online.get(0));
          } else {
            renderHubDevices(devices);
          }
        });
      } catch (Exception e) {
        mainHandler.post(() -> {
          // On a network error, an HTTP error or bad JSON, the message is shown. The LAN fallback
          // runs only on an auto-pick open with a LAN address saved; otherwise the hub panel stays
          // up showing the error.
          hubStatusText.setText("Không đọc được Hub (" + e.getMessage() + "). Đang thử kết nối Wi-Fi LAN dự phòng...");
          if (autoPickSingle && !prefs.getString(KEY_LAN_URL, "").isEmpty()) {
            autoConnectDirectServers();
          }
        });
      }
    });
  }

  private void renderHubDevices(List<JSONObject> devices) {
    hubDevicesContainer.removeAllViews();
    if (devices.isEmpty()) {
      // An empty or missing device list ends here without cards.
      hubStatusText.setText("Chưa thấy máy tính nào đồng bộ lên Hub này. Hãy kiểm tra PC đã chạy ValriRel và điền đúng Link Hub + HUB_SECRET.");
      return;
    }
    hubStatusText.setText("Chọn máy tính để đăng nhập và điều khiển (tự ưu tiên Wi-Fi LAN ở nhà, tự chuyển 4G khi ra ngoài):");
    for (JSONObject dev : devices) {
      String name = dev.optString("device_name", "PC");
      boolean isOnline = dev.optBoolean("online", false);
      int running = dev.optInt("running_tabs", 0);
      int total = dev.optInt("total_tabs", 0);
      int ram = dev.optInt("ram_percent", 0);

      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      // Online cards get a brighter accent border with alpha 0x55. Offline cards keep the faint
      // border but still get a button that tries to connect.
      card.setBackground(roundRect(COLOR_SURFACE, 15, isOnline ? 0x5500D4FF : COLOR_BORDER));
      card.setPadding(dp(16), dp(14), dp(16), dp(14));

      LinearLayout topRow = new LinearLayout(this);
      topRow.setOrientation(LinearLayout.HORIZONTAL);
      topRow.setGravity(Gravity.CENTER_VERTICAL);
      TextView nameTv = new TextView(this);
      nameTv.setText("🖥 " + name);
      nameTv.setTextColor(COLOR_TEXT);
      nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
      nameTv.setTypeface(null, android.graphics.Typeface.BOLD);
      topRow.addView(nameTv, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
      TextView stateTv = new TextView(this);
      stateTv.setText(isOnline ? "● Online" : "○ Offline");
      stateTv.setTextColor(isOnline ? COLOR_GREEN : COLOR_MUTED);
      stateTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
      stateTv.setTypeface(null, android.graphics.Typeface.BOLD);
      topRow.addView(stateTv);
      card.addView(topRow, lpMatchWrap(0, 6));

      TextView infoTv = new TextView(this);
      infoTv.setText(running + "/" + total + " tab LDPlayer đang chạy • RAM " + ram + "%");
      infoTv.setTextColor(COLOR_MUTED);
      infoTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
      card.addView(infoTv, lpMatchWrap(0, 12));

      Button btnConnect = makeButton(isOnline ? "Kết nối ngay" : "Thử kết nối", isOnline ? COLOR_ACCENT : COLOR_SURFACE2, Color.WHITE);
      btnConnect.setOnClickListener(v -> connectHubDevice(dev));
      card.addView(btnConnect, lpMatchWrap(0, 0));

      hubDevicesContainer.addView(card, lpMatchWrap(0, 12));
    }
  }

  /**
   * Probes the device's LAN, KEY_TS_URL-style and tunnel addresses in parallel, then loads the
   * highest-priority one that answered. A missing field normalizes to "" and that route is
   * skipped.
   */
  private void connectHubDevice(JSONObject dev) {
    final int attempt = ++connectAttemptSeq;
    final String name = dev.optString("device_name", "PC");
    final String lan = normalizeUrl(dev.optString("lan_url", ""));
    final String ts = normalizeUrl(dev.optString("tailscale_url", ""));
    final String tunnel = normalizeUrl(dev.optString("tunnel_url", ""));

    connectingSubText.setText("Đang kết nối tới " + name + "...");
    showOnlyPanel(connectingPanel);

    // The three pings start at once with timeouts of 1300, 2200 and 5000 ms. The results are then
    // awaited in priority order, so a LAN success wins even if another route answered first. For
    // example, if LAN times out and the second route answers, the wait lasts until the second
    // route's result is ready.
    ioPool.execute(() -> {
      String chosen = null;
      // Ưu tiên LAN (cùng Wi-Fi nhà) -> Tailscale -> Cloudflare Tunnel công khai.
      Future<Boolean> lanFuture = lan.isEmpty() ? null : ioPool.submit(() -> pingServer(lan, 1300));
      Future<Boolean> tsFuture = ts.isEmpty() ? null : ioPool.submit(() -> pingServer(ts, 2200));
      Future<Boolean> tunnelFuture = tunnel.isEmpty() ? null : ioPool.submit(() -> pingServer(tunnel, 5000));
      try {
        if (lanFuture != null && lanFuture.get()) chosen = lan;
        else if (tsFuture != null && tsFuture.get()) chosen = ts;
        else if (tunnelFuture != null && tunnelFuture.get()) chosen = tunnel;
      } catch (Exception ignored) { }

      final String finalChosen = chosen;
      mainHandler.post(() -> {
        // A newer attempt, or the settings button, has moved the counter on, so this result is
        // discarded.
        if (attempt != connectAttemptSeq) return;
        if (finalChosen != null) {
          currentActiveUrl = finalChosen;
          connectingSubText.setText("Đang mở " + name + "...");
          mainFrameFailed = false;
          webView.loadUrl(finalChosen);
        } else {
          Toast.makeText(MainActivity.this, "Không phản hồi từ " + name, Toast.LENGTH_LONG).show();
          // Going back with false avoids a loop in which the single online device would be picked
          // and probed again right away.
          openDeviceHub(false);
        }
      });
    });
  }

  /**
   * Same prioritized probe as connectHubDevice, but over the two saved direct addresses, and it
   * falls back to the offline screen. The counter is bumped before the empty check, so even a call
   * that returns early invalidates older attempts.
   */
  private void autoConnectDirectServers() {
    final int attempt = ++connectAttemptSeq;
    final String lan = normalizeUrl(prefs.getString(KEY_LAN_URL, ""));
    final String ts = normalizeUrl(prefs.getString(KEY_TS_URL, ""));
    if (lan.isEmpty() && ts.isEmpty()) {
      showOfflinePanel("Chưa cấu hình địa chỉ máy tính.");
      return;
    }
    connectingSubText.setText("Đang kết nối tới PC Server...");
    showOnlyPanel(connectingPanel);
    ioPool.execute(() -> {
      // Longer timeouts than the hub path: 1600 ms for LAN and 3500 ms for the second address.
      Future<Boolean> lanFuture = lan.isEmpty() ? null : ioPool.submit(() -> pingServer(lan, 1600));
      Future<Boolean> tsFuture = ts.isEmpty() ? null : ioPool.submit(() -> pingServer(ts, 3500));
      String chosen = null;
      try {
        if (lanFuture != null && lanFuture.get()) chosen = lan;
        else if (tsFuture != null && tsFuture.get()) chosen = ts;
      } catch (Exception ignored) { }
      final String finalChosen = chosen;
      mainHandler.post(() -> {
        if (attempt != connectAttemptSeq) return;
        if (finalChosen != null) {
          currentActiveUrl = finalChosen;
          connectingSubText.setText("Đang mở " + finalChosen + "...");
          mainFrameFailed = false;
          webView.loadUrl(finalChosen);
        } else {
          // The failure message lists only the addresses that were configured.
          StringBuilder sb = new StringBuilder("Chưa kết nối được máy tính:");
          if (!lan.isEmpty()) sb.append("\n• Wi-Fi LAN: ").append(lan);
          if (!ts.isEmpty()) sb.append("\n• 4G/Tunnel: ").append(ts);
          showOfflinePanel(sb.toString());
        }
      });
    });
  }

  /**
   * The fields are refilled from the stored raw values each time, so unsaved edits from an earlier
   * visit are dropped.
   */
  private void showOfflinePanel(String msg) {
    offlineDetailText.setText(msg);
    offlineHubInput.setText(prefs.getString(KEY_HUB_URL, ""));
    offlineLanInput.setText(prefs.getString(KEY_LAN_URL, ""));
    offlineTsInput.setText(prefs.getString(KEY_TS_URL, ""));
    showOnlyPanel(offlinePanel);
  }

  private void showServerSettingsDialog() {
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setPadding(dp(20), dp(14), dp(20), dp(8));

    wrap.addView(makeLabel("Link Hub 4G cố định (Cloudflare Workers):"));
    EditText hubInput = makeInput("https://valrirel-xxx.workers.dev");
    hubInput.setText(prefs.getString(KEY_HUB_URL, ""));
    wrap.addView(hubInput, lpMatchWrap(4, 12));

    wrap.addView(makeLabel("Địa chỉ Wi-Fi LAN (khi ở nhà):"));
    EditText lanInput = makeInput("http://192.168.2.21:8765");
    lanInput.setText(prefs.getString(KEY_LAN_URL, ""));
    wrap.addView(lanInput, lpMatchWrap(4, 12));

    wrap.addView(makeLabel("Địa chỉ 4G trực tiếp (tùy chọn):"));
    EditText tsInput = makeInput("https://...trycloudflare.com");
    tsInput.setText(prefs.getString(KEY_TS_URL, ""));
    wrap.addView(tsInput, lpMatchWrap(4, 12));

    CheckBox keepOn = new CheckBox(this);
    keepOn.setText("Giữ màn hình luôn sáng khi mở app");
    keepOn.setTextColor(COLOR_TEXT);
    keepOn.setChecked(prefs.getBoolean(KEY_KEEP_ON, true));
    wrap.addView(keepOn);

    // Hủy khi đang kết nối (nút ⚙ đã dừng lượt kết nối) -> kết nối lại như lúc mở app
    Runnable resumeConnecting = () -> {
      // This acts only when the dialog was opened from the connecting screen, whose button stopped
      // the attempt. When it was opened from the hub header or the page, cancelling leaves the
      // current screen as it is.
      if (connectingPanel.getVisibility() != View.VISIBLE) return;
      if (!getHubUrl().isEmpty()) openDeviceHub(true);
      else autoConnectDirectServers();
    };
    new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
      .setTitle("Cài đặt kết nối PC")
      .setView(wrap)
      .setPositiveButton("Lưu & Kết nối", (d, w) -> {
        // Same save-and-connect path as the offline panel. It also stores the keep-screen-on
        // choice and applies it to the window at once.
        String hub = normalizeUrl(hubInput.getText().toString());
        String lan = normalizeUrl(lanInput.getText().toString());
        String ts = normalizeUrl(tsInput.getText().toString());
        boolean k = keepOn.isChecked();
        prefs.edit()
          .putString(KEY_HUB_URL, hub)
          .putString(KEY_LAN_URL, lan)
          .putString(KEY_TS_URL, ts)
          .putBoolean(KEY_KEEP_ON, k)
          .apply();
        applyKeepScreenOn(k);
        if (!hub.isEmpty()) openDeviceHub(true);
        else autoConnectDirectServers();
      })
      .setNegativeButton("Hủy", (d, w) -> resumeConnecting.run())
      .setOnCancelListener(d -> resumeConnecting.run())
      .show();
  }

  // ===== Helpers =====

  private static JSONObject httpGetJson(String url, int timeoutMs) throws Exception {
    // A status of 400 or more reads the error stream and then throws "HTTP code". Lines are joined
    // without newlines, which is harmless for JSON. An empty body becomes an empty object, and
    // invalid JSON throws from the JSONObject constructor.
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(timeoutMs);
    conn.setReadTimeout(timeoutMs);
    conn.setRequestMethod("GET");
    conn.setRequestProperty("Accept", "application/json");
    int code = conn.getResponseCode();
    InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
    StringBuilder sb = new StringBuilder();
    if (in != null) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
      }
    }
    conn.disconnect();
    if (code >= 400) throw new RuntimeException("HTTP " + code);
    String body = sb.toString().trim();
    return body.isEmpty() ? new JSONObject() : new JSONObject(body);
  }

  private static String normalizeUrl(String raw) {
    if (raw == null) return "";
    String url = raw.trim();
    if (url.isEmpty()) return "";
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = (url.contains(".ts.net") || url.contains(".workers.dev") || url.contains(".trycloudflare.com"))
          ? ("https://" + url)
          : ("http://" + url);
    }
    while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
    int hostStart = url.indexOf("://");
    String remainder = hostStart >= 0 ? url.substring(hostStart + 3) : url;
    // The port is added only to plain http hosts with neither a port nor a path. HTTPS hosts keep
    // their default port.
    if (url.startsWith("http://") && !remainder.contains(":") && !remainder.contains("/")) {
      url = url + ":8765";
    }
    return url;
  }

  /**
   * Any status from 200 to 499 counts as reachable, including 401 or 404, so a server that demands
   * login still qualifies. A 5xx status, an exception or a timeout returns false, and the body is
   * never read.
   */
  private boolean pingServer(String baseUrl, int timeoutMs) {
    if (baseUrl == null || baseUrl.isEmpty()) return false;
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(baseUrl + "/api/auth/status").openConnection();
      conn.setConnectTimeout(timeoutMs);
      conn.setReadTimeout(timeoutMs);
      conn.setRequestMethod("GET");
      int code = conn.getResponseCode();
      return code >= 200 && code < 500;
    } catch (Exception e) {
      return false;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private void applyKeepScreenOn(boolean enabled) {
    if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * The requested state is stored before any API call, so focus changes still reapply it. API 30
   * and later use the insets controller, with bars that reappear briefly on a swipe; older
   * versions use sticky immersive decor flags.
   */
  private void applyImmersiveMode(boolean isFullscreen) {
    isImmersive = isFullscreen;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      WindowInsetsController c = getWindow().getInsetsController();
      if (c != null) {
        if (isFullscreen) {
          c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
          c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else c.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
      }
    } else {
      View decor = getWindow().getDecorView();
      if (isFullscreen) decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      else decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Dialogs and the keyboard can bring the bars back, so they are hidden again whenever focus
    // returns while immersive.
    if (hasFocus && isImmersive) applyImmersiveMode(true);
  }

  @Override
  public void onBackPressed() {
    // The page gets the first chance to handle back. The callback runs on the UI thread with a
    // JSON-encoded result, and only the literal "true" counts as handled; false, null or a missing
    // handler lead to the exit logic.
    if (webView.getVisibility() == View.VISIBLE) {
      webView.evaluateJavascript("(function(){ return window.__valrirelHandleBack ? window.__valrirelHandleBack() : false; })()", value -> {
        if (!"true".equals(value)) handleExitBack();
      });
    } else {
      handleExitBack();
    }
  }

  private void handleExitBack() {
    long now = System.currentTimeMillis();
    // Two presses within 2000 ms close the activity. For example, a press at t=0 shows the toast
    // and a press at t=1500 finishes; a press at t=2500 would instead show the toast again and
    // reset the timestamp.
    if (now - lastExitBackTs < 2000) finish();
    else {
      lastExitBackTs = now;
      Toast.makeText(this, "Bấm Back lần nữa để thoát ValriRel", Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Interrupts running probes and fetches; waits blocked in Future.get end in the ignored catch
    // blocks.
    ioPool.shutdownNow();
    if (webView != null) webView.destroy();
  }

  // ===== JS Bridge =====

  private class NativeBridge {
    /**
     * Methods that touch views or the window post to the UI thread. vibrate and getSavedServers
     * run directly on the calling bridge thread.
     */
    @JavascriptInterface
    public void openServerSettings() { mainHandler.post(() -> showServerSettingsDialog()); }

    @JavascriptInterface
    public void openDeviceHub() {
      mainHandler.post(() -> {
        // With no hub configured, the page's request opens the settings dialog instead of the
        // device list.
        if (!getHubUrl().isEmpty()) MainActivity.this.openDeviceHub(false);
        else showServerSettingsDialog();
      });
    }

    @JavascriptInterface
    public void setImmersive(boolean enabled) { mainHandler.post(() -> applyImmersiveMode(enabled)); }

    @JavascriptInterface
    public void setOrientation(String mode) {
      mainHandler.post(() -> {
        // The match ignores case. Any value other than "landscape" or "portrait", null included,
        // removes the orientation lock.
        if ("landscape".equalsIgnoreCase(mode)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else if ("portrait".equalsIgnoreCase(mode)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      });
    }

    @JavascriptInterface
    public void showKeyboard() {
      mainHandler.post(() -> {
        webView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT);
      });
    }

    @JavascriptInterface
    public void hideKeyboard() {
      mainHandler.post(() -> {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
      });
    }

    @JavascriptInterface
    public void setKeepScreenOn(boolean enabled) { mainHandler.post(() -> applyKeepScreenOn(enabled || prefs.getBoolean(KEY_KEEP_ON, true))); }

    @JavascriptInterface
    public void vibrate(int milliseconds) {
      try {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v == null) return;
        // The duration is clamped to 10–120 ms. For example, 500 becomes 120, and 0 or a negative
        // value becomes 10.
        int duration = Math.max(10, Math.min(120, milliseconds));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        else v.vibrate(duration);
      } catch (Exception ignored) { }
    }

    @JavascriptInterface
    public String getSavedServers() {
      try {
        JSONObject o = new JSONObject();
        o.put("lan", prefs.getString(KEY_LAN_URL, ""));
        o.put("tailscale", prefs.getString(KEY_TS_URL, ""));
        o.put("hub", prefs.getString(KEY_HUB_URL, ""));
        o.put("active", currentActiveUrl);
        return o.toString();
      } catch (Exception ignored) { return "{}"; }
    }
  }
}
