package com.valrirel.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Robolectric hosts the real MainActivity, as Android would from the manifest.
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dhub=... -Dlan=... -Dts=...
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void launch() {
    MainActivity activity = start(System.getProperty("hub"), System.getProperty("lan"), System.getProperty("ts"));
    finishPageLoad(activity);
    visibleTexts(activity.getWindow().getDecorView()).forEach(System.out::println);
  }

  /** Saves the given addresses (null or empty: none) as an earlier run would have, then builds the activity. */
  static MainActivity start(String hub, String lan, String ts) {
    SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
        .getSharedPreferences("valrirel_prefs", Context.MODE_PRIVATE).edit();
    if (hub != null && !hub.isEmpty()) e.putString("hub_url", hub);
    if (lan != null && !lan.isEmpty()) e.putString("lan_url", lan);
    if (ts != null && !ts.isEmpty()) e.putString("tailscale_url", ts);
    e.commit();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(activity);
    return activity;
  }

  /** Runs the main looper until the activity's background work is done and nothing is left to run. */
  static void settle(MainActivity activity) {
    ThreadPoolExecutor pool = ReflectionHelpers.getField(activity, "ioPool");
    long end = System.nanoTime() + 30_000_000_000L;
    do {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException ignored) { }
    } while ((pool.getActiveCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()) && System.nanoTime() < end);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static WebView webView(MainActivity activity) {
    return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  /** Tells the app's WebViewClient that the page the WebView was asked to load has finished. */
  static void finishPageLoad(MainActivity activity) {
    WebView web = webView(activity);
    String url = shadowOf(web).getLastLoadedUrl();
    if (url != null) web.getWebViewClient().onPageFinished(web, url);
  }

  /** The texts on screen below root: labels, buttons, fields ("[hint] text") and the WebView's address. */
  static List<String> visibleTexts(View root) {
    List<String> out = new ArrayList<>();
    for (View v : shown(root, new ArrayList<>())) {
      if (v instanceof WebView) out.add("WebView: " + shadowOf((WebView) v).getLastLoadedUrl());
      else if (v instanceof EditText) out.add("[" + ((EditText) v).getHint() + "] " + ((EditText) v).getText());
      else if (v instanceof TextView) out.add(((TextView) v).getText().toString());
    }
    return out;
  }

  /** The shown view below root whose text, or hint, is the given one; fails when there is none. */
  static TextView find(View root, String text) {
    for (View v : shown(root, new ArrayList<>())) {
      if (v instanceof TextView && (text.equals(((TextView) v).getText().toString()) || text.equals(String.valueOf(((TextView) v).getHint())))) {
        return (TextView) v;
      }
    }
    throw new AssertionError("not on screen: " + text + " in " + visibleTexts(root));
  }

  private static List<View> shown(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE) return out;
    out.add(v);
    if (v instanceof ViewGroup && !(v instanceof WebView)) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) shown(((ViewGroup) v).getChildAt(i), out);
    }
    return out;
  }
}
