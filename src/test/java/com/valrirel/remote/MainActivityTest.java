/*
 * Exercises the real MainActivity under Robolectric against local HTTP servers started once per
 * class: two PC servers, a hub that lists the devices in a temporary JSON file, and a loopback
 * port with no listener. Each test seeds the saved addresses through Launcher.start, then works
 * the screen, the WebView's clients or the JavaScript bridge, and checks visible texts,
 * preferences, the last loaded URL, toasts, dialogs or window flags. The servers and the devices
 * file are shared by every test, so a test that reads the hub first rewrites the file with its own
 * device list.
 */
package com.valrirel.remote;

import static com.valrirel.remote.Launcher.find;
import static com.valrirel.remote.Launcher.settle;
import static com.valrirel.remote.Launcher.start;
import static com.valrirel.remote.Launcher.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The address fields start empty, so tests find them by these hints rather than by their text.
   */
  private static final String LAN_HINT = "http://192.168.2.21:8765";
  private static final String TS_HINT = "https://...trycloudflare.com";
  private static final String HUB_HINT = "https://valrirel-xxx.workers.dev";

  /**
   * Started once in standIns and stopped in stop; each server runs on a free port picked by the
   * system.
   */
  private static HttpServer pc, pc2, hub;
  private static String pcUrl, pc2Url, hubUrl, dead;
  private static Path devices;

  @BeforeClass
  public static void standIns() throws IOException {
    pc = StandIns.pcServer(0);
    pc2 = StandIns.pcServer(0);
    devices = Files.createTempFile("devices", ".json");
    hub = StandIns.hub(0, devices);
    pcUrl = "http://127.0.0.1:" + pc.getAddress().getPort();
    pc2Url = "http://127.0.0.1:" + pc2.getAddress().getPort();
    hubUrl = "http://127.0.0.1:" + hub.getAddress().getPort();
    // The socket takes a free loopback port and closes at the end of the try, so nothing listens
    // there afterwards unless another process takes it; tests use it as an address that never
    // answers.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      dead = "http://127.0.0.1:" + s.getLocalPort();
    }
  }

  @AfterClass
  public static void stop() throws IOException {
    pc.stop(0);
    pc2.stop(0);
    hub.stop(0);
    Files.delete(devices);
  }

  /**
   * The hub rereads this file on every request, so rewriting it changes the next hub answer
   * without restarting the server; with no arguments it writes an empty array.
   */
  private static void devices(String... list) throws IOException {
    Files.writeString(devices, "[" + String.join(",", list) + "]");
  }

  /**
   * One device object for the hub's list; an empty string stands for an address the device lacks.
   * The fixed counts 3, 8 and 61 are what the hub test expects to see rendered as "3/8 tab
   * LDPlayer đang chạy • RAM 61%".
   */
  private static String device(String name, boolean online, String lan, String ts, String tunnel) {
    return "{\"device_name\":\"" + name + "\",\"online\":" + online + ",\"running_tabs\":3,\"total_tabs\":8,\"ram_percent\":61,"
        + "\"lan_url\":\"" + lan + "\",\"tailscale_url\":\"" + ts + "\",\"tunnel_url\":\"" + tunnel + "\"}";
  }

  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("valrirel_prefs", Context.MODE_PRIVATE);
  }

  private static View screen(MainActivity a) {
    return a.getWindow().getDecorView();
  }

  private static List<String> texts(MainActivity a) {
    return Launcher.visibleTexts(screen(a));
  }

  private static String loaded(MainActivity a) {
    return shadowOf(webView(a)).getLastLoadedUrl();
  }

  private static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * Idling the main looper runs only work already posted to it; tests whose click starts network
   * probes call settle afterwards to wait for the activity's pool too.
   */
  private static void click(View root, String text) {
    find(root, text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Calls the bridge as the page does, on the object the WebView holds under "ValriRelNative". */
  private static Object bridge(MainActivity a, String name, Object... args) throws Exception {
    Object bridge = shadowOf(webView(a)).getJavascriptInterface("ValriRelNative");
    for (Method m : bridge.getClass().getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        Object result = m.invoke(bridge, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
      }
    }
    throw new AssertionError("no bridge method " + name);
  }

  private static void clickCardButton(MainActivity a, String name) {
    // The name label sits two levels inside its card, and the card's last child is the button that
    // tries the device's addresses; settle waits for those probes to end.
    ViewGroup card = (ViewGroup) find(screen(a), "🖥 " + name).getParent().getParent();
    card.getChildAt(card.getChildCount() - 1).performClick();
    settle(a);
  }

  private static void failMainFrame(MainActivity a, boolean mainFrame) {
    WebView web = webView(a);
    // The proxy answers isForMainFrame with the given flag and every other call with the currently
    // loaded URL as a Uri, which serves getUrl.
    WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(loaded(a)));
    web.getWebViewClient().onReceivedError(web, request, new WebResourceError() {
      // Only the code and description are set; the description text is what the offline panel and
      // the toast are expected to repeat.
      @Override public int getErrorCode() { return -2; }
      @Override public CharSequence getDescription() { return "net::ERR_FAILED"; }
    });
    settle(a);
  }

  private static boolean keepsScreenOn(MainActivity a) {
    return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  @Test
  public void firstStartSavesDefaultsAndAsksForAnAddress() {
    // Nothing is saved beforehand, so the app must show its not-configured message, leave all
    // three fields empty and store keep_screen_on as true by default.
    MainActivity a = start(null, null, null);
    assertTrue(texts(a).contains("Chưa cấu hình địa chỉ máy tính."));
    for (String hint : List.of(HUB_HINT, LAN_HINT, TS_HINT)) assertEquals("", find(screen(a), hint).getText().toString());
    assertTrue(keepsScreenOn(a));
    assertTrue(prefs().getBoolean("keep_screen_on", false));
  }

  @Test
  public void offlinePanelSavesNormalisedAddressesAndConnectsDirectly() {
    MainActivity a = start(null, null, null);
    find(screen(a), LAN_HINT).setText(" " + pcUrl.substring("http://".length()) + "// ");
    find(screen(a), TS_HINT).setText("localhost/");
    click(screen(a), "Lưu & Kết nối ngay");
    settle(a);
    // An empty hub field is still saved, as an empty string rather than left absent.
    assertEquals("", prefs().getString("hub_url", null));
    assertEquals(pcUrl, prefs().getString("lan_url", null));
    assertEquals("http://localhost:8765", prefs().getString("tailscale_url", null));
    assertEquals(pcUrl, loaded(a));
  }

  @Test
  public void offlinePanelWithAHubOpensTheHub() throws IOException {
    devices(device("PC B", false, "", "", ""));
    MainActivity a = start(null, null, null);
    // The trailing slash is expected to be dropped before saving, and a saved hub makes the app
    // show the hub's device list instead of loading a PC.
    find(screen(a), HUB_HINT).setText(hubUrl + "/");
    click(screen(a), "Lưu & Kết nối ngay");
    settle(a);
    assertEquals(hubUrl, prefs().getString("hub_url", null));
    assertTrue(texts(a).contains("🖥 PC B"));
  }

  @Test
  public void directConnectOpensTheFirstAddressThatAnswersOnceThePageFinishes() {
    // The LAN address is dead and the second one answers, so the second is loaded; the WebView
    // stays hidden until onPageFinished arrives.
    MainActivity a = start(null, dead, pcUrl);
    assertEquals(pcUrl, loaded(a));
    assertEquals(View.GONE, webView(a).getVisibility());
    Launcher.finishPageLoad(a);
    assertEquals(View.VISIBLE, webView(a).getVisibility());
    assertFalse(texts(a).contains("ValriRel"));

    // When both addresses answer, the LAN one is chosen, so the order of trying is LAN first.
    assertEquals(pcUrl, loaded(start(null, pcUrl, pc2Url)));
  }

  @Test
  public void directConnectWithNoAnswerListsTheAddressesTried() {
    // The second address carries a trailing slash, yet the listed address is shown without it.
    MainActivity a = start(null, dead, dead + "/");
    assertTrue(texts(a).contains("Chưa kết nối được máy tính:\n• Wi-Fi LAN: " + dead + "\n• 4G/Tunnel: " + dead));
  }

  @Test
  public void hubListsItsDevicesAndReloads() throws IOException {
    // Two devices are online (PC A and PC C), so nothing may open by itself, unlike the
    // single-online case in hubWithOnePcOpensIt.
    devices(device("PC A", true, pcUrl, "", ""), device("PC B", false, "", "", ""), device("PC C", true, dead, "", ""));
    MainActivity a = start(hubUrl, null, null);
    List<String> shown = texts(a);
    assertTrue(shown.containsAll(List.of(hubUrl, "🖥 PC A", "● Online", "🖥 PC B", "○ Offline", "3/8 tab LDPlayer đang chạy • RAM 61%", "Thử kết nối")));
    assertEquals(null, loaded(a));

    // An empty list followed by the reload button must replace the cards with the empty-hub
    // message.
    devices();
    click(screen(a), "↻");
    settle(a);
    assertTrue(texts(a).stream().anyMatch(t -> t.startsWith("Chưa thấy máy tính nào đồng bộ lên Hub này.")));

    click(screen(a), "⚙");
    assertEquals("Cài đặt kết nối PC", shadowOf(dialog()).getTitle());
  }

  @Test
  public void unreachableHubSaysSoAndFallsBackToTheSavedLanAtStart() {
    // A hub that does not answer leaves nothing loaded when no LAN address is saved; with one
    // saved, that address is loaded instead.
    MainActivity a = start(dead, null, null);
    assertTrue(texts(a).stream().anyMatch(t -> t.startsWith("Không đọc được Hub (")));
    assertEquals(null, loaded(a));

    assertEquals(pcUrl, loaded(start(dead, pcUrl, null)));
  }

  @Test
  public void hubWithOneOnlinePcOpensItWithoutATap() throws IOException {
    // Exactly one online device makes the app open its LAN address with no tap; the offline PC B
    // is ignored although its address answers.
    devices(device("PC A", true, pcUrl, "", ""), device("PC B", false, pc2Url, "", ""));
    assertEquals(pcUrl, loaded(start(hubUrl, null, null)));
  }

  @Test
  public void deviceCardTriesLanThenTailscaleThenTunnel() throws IOException {
    // PC A has a dead LAN, a live Tailscale and a live tunnel; loading pcUrl rather than pc2Url
    // shows Tailscale is tried before the tunnel and the search stops at the first answer. PC B
    // answers nowhere and must stay on the hub with a toast.
    devices(device("PC A", true, dead, pcUrl, pc2Url), device("PC B", true, dead, dead, ""));
    MainActivity a = start(hubUrl, null, null);

    clickCardButton(a, "PC B");
    assertEquals("Không phản hồi từ PC B", ShadowToast.getTextOfLatestToast());
    assertTrue(texts(a).contains("🖥 PC B"));
    assertEquals(null, loaded(a));

    clickCardButton(a, "PC A");
    assertEquals(pcUrl, loaded(a));
  }

  @Test
  public void settingsDialogShowsSavedValuesSavesAndReconnects() {
    MainActivity a = start(null, pcUrl, null);
    click(screen(a), "⚙ Cài đặt Hub 4G / IP");
    View form = dialog().getWindow().getDecorView();
    assertEquals(pcUrl, find(form, LAN_HINT).getText().toString());
    find(form, LAN_HINT).setText(pc2Url);
    // The checkbox starts checked from the default true, so one click turns the saved preference
    // and the window flag off.
    find(form, "Giữ màn hình luôn sáng khi mở app").performClick();
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(a);
    assertEquals(pc2Url, prefs().getString("lan_url", null));
    assertFalse(prefs().getBoolean("keep_screen_on", true));
    assertFalse(keepsScreenOn(a));
    assertEquals(pc2Url, loaded(a));
  }

  @Test
  public void mainFrameLoadErrorShowsOfflinePanelOrHub() throws IOException {
    MainActivity a = start(null, pcUrl, null);
    Launcher.finishPageLoad(a);
    // An error for a sub-resource must leave the page visible; only a main-frame error swaps in
    // the offline panel with the URL and description.
    failMainFrame(a, false);
    assertEquals(View.VISIBLE, webView(a).getVisibility());
    failMainFrame(a, true);
    assertTrue(texts(a).contains("Không thể kết nối tới " + pcUrl + "\n(net::ERR_FAILED)"));
    // A page-finished event arriving after the error must not bring the failed page back into
    // view; a reconnect through the panel's button does.
    Launcher.finishPageLoad(a);
    assertEquals(View.GONE, webView(a).getVisibility());
    find(screen(a), "Lưu & Kết nối ngay").performClick();
    settle(a);
    Launcher.finishPageLoad(a);
    assertEquals(View.VISIBLE, webView(a).getVisibility());

    devices(device("PC B", false, "", "", ""));
    // The hub is written straight into preferences, and the next main-frame error is expected to
    // pick it up, toast the loss and show the hub list.
    prefs().edit().putString("hub_url", hubUrl).commit();
    failMainFrame(a, true);
    assertEquals("Mất kết nối PC: net::ERR_FAILED", ShadowToast.getTextOfLatestToast());
    assertTrue(texts(a).contains("🖥 PC B"));
  }

  @Test
  public void pageDialogsAnswerThePage() {
    MainActivity a = start(null, pcUrl, null);
    WebView web = webView(a);
    WebChromeClient chrome = web.getWebChromeClient();

    // No-op receivers are enough because only the recorded outcome is checked: positive confirms
    // the alert, negative cancels the confirm, and the prompt returns the edited text of the field
    // prefilled with "abc".
    JsResult alert = new JsResult(r -> { });
    assertTrue(chrome.onJsAlert(web, pcUrl, "Đã lưu", alert));
    assertEquals("Đã lưu", shadowOf(dialog()).getMessage());
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    JsResult confirm = new JsResult(r -> { });
    chrome.onJsConfirm(web, pcUrl, "Xóa?", confirm);
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    JsPromptResult prompt = new JsPromptResult(r -> { });
    chrome.onJsPrompt(web, pcUrl, "Tên?", "abc", prompt);
    find(dialog().getWindow().getDecorView(), "abc").setText("xyz");
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(alert.getResult());
    assertTrue(shadowOf(confirm).wasCancelled());
    assertEquals("xyz", prompt.getStringResult());
  }

  @Test
  public void bridgeOpensSettingsOrTheHub() throws Exception {
    MainActivity a = start(null, pcUrl, null);
    // With no hub saved, openDeviceHub is expected to open a fresh settings dialog; once a hub is
    // saved it shows the hub's list instead.
    bridge(a, "openServerSettings");
    AlertDialog settings = dialog();
    assertEquals("Cài đặt kết nối PC", shadowOf(settings).getTitle());
    bridge(a, "openDeviceHub");
    assertTrue(dialog() != settings && "Cài đặt kết nối PC".equals(shadowOf(dialog()).getTitle()));

    devices(device("PC B", false, "", "", ""));
    prefs().edit().putString("hub_url", hubUrl).commit();
    bridge(a, "openDeviceHub");
    settle(a);
    assertTrue(texts(a).contains("🖥 PC B"));
  }

  @Test
  public void bridgeDrivesWindowOrientationAndKeyboard() throws Exception {
    MainActivity a = start(null, pcUrl, null);
    Launcher.finishPageLoad(a);
    WindowInsetsController insets = a.getWindow().getInsetsController();
    bridge(a, "setImmersive", true);
    assertEquals(0, insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars());
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, insets.getSystemBarsBehavior());
    bridge(a, "setImmersive", false);
    assertTrue((insets.getRequestedVisibleTypes() & WindowInsets.Type.statusBars()) != 0);

    // Orientation names are matched regardless of case; "LANDSCAPE" gives sensor landscape, and
    // "auto" clears any request.
    bridge(a, "setOrientation", "LANDSCAPE");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
    bridge(a, "setOrientation", "portrait");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    bridge(a, "setOrientation", "auto");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());

    InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
    bridge(a, "showKeyboard");
    assertTrue(shadowOf(imm).isSoftInputVisible());
    bridge(a, "hideKeyboard");
    assertFalse(shadowOf(imm).isSoftInputVisible());
  }

  @Test
  public void bridgeKeepsScreenOnVibratesAndTellsTheSavedServers() throws Exception {
    MainActivity a = start(null, pcUrl, pc2Url);
    // While the saved preference is true the flag stays set whatever the bridge passes; once the
    // preference is false, the argument alone decides.
    bridge(a, "setKeepScreenOn", false);
    assertTrue(keepsScreenOn(a));
    prefs().edit().putBoolean("keep_screen_on", false).commit();
    bridge(a, "setKeepScreenOn", false);
    assertFalse(keepsScreenOn(a));
    bridge(a, "setKeepScreenOn", true);
    assertTrue(keepsScreenOn(a));

    Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
    // 500 ms comes out as 120 and 1 ms as 10, so the duration is expected to be held within 10 to
    // 120 ms.
    bridge(a, "vibrate", 500);
    assertEquals(120, shadowOf(vibrator).getMilliseconds());
    bridge(a, "vibrate", 1);
    assertEquals(10, shadowOf(vibrator).getMilliseconds());

    // The JSON reports each saved address, an empty hub, and as active the address actually
    // loaded, here the LAN one.
    JSONObject saved = new JSONObject((String) bridge(a, "getSavedServers"));
    assertEquals(pcUrl, saved.getString("lan"));
    assertEquals(pc2Url, saved.getString("tailscale"));
    assertEquals("", saved.getString("hub"));
    assertEquals(pcUrl, saved.getString("active"));
  }

  @Test
  public void backAsksThePageFirst() {
    MainActivity a = start(null, pcUrl, null);
    Launcher.finishPageLoad(a);
    a.onBackPressed();
    // Back is first handed to the page's script; the callback value "true" means the page dealt
    // with it and no toast may appear, while "false" falls through to the exit warning.
    assertTrue(shadowOf(webView(a)).getLastEvaluatedJavascript().contains("__valrirelHandleBack"));
    shadowOf(webView(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, ShadowToast.shownToastCount());
    a.onBackPressed();
    shadowOf(webView(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertEquals("Bấm Back lần nữa để thoát ValriRel", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void secondBackWithinTwoSecondsCloses() throws InterruptedException {
    MainActivity a = start(null, null, null);
    a.onBackPressed();
    assertEquals("Bấm Back lần nữa để thoát ValriRel", ShadowToast.getTextOfLatestToast());
    // Sleeping past two seconds makes the next press count as a new first press, so only a third
    // press within the window finishes the activity.
    Thread.sleep(2001);
    a.onBackPressed();
    assertFalse(a.isFinishing());
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }
}
