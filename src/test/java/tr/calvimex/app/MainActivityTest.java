/*
 * Robolectric tests that start MainActivity and call its plugins through the androidBridge
 * JavaScript interface, as the page does. They check the answer script, the started browser
 * intent, the window flags and the URL loaded into the WebView. Each test gets a fresh activity
 * from launch. The calls counter gives every call a distinct callback id.
 */
package tr.calvimex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;

import com.getcapacitor.MessageHandler;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.Device.class)
public class MainActivityTest {
  /**
   * The 40-character state and proof are fixed; tests prefix "x" to make a state that does not
   * match.
   */
  static final String STATE = "s".repeat(40), PROOF = "p".repeat(40), GAME = "https://play-site.example/oyun.html";
  static final String SIGN_IN = "https://app-site.example/auth/google/baslat?state=" + STATE;
  ActivityController<MainActivity> app;
  /**
   * Incremented for each call, so each call's answer can be matched by its callback id.
   */
  int calls;

  /** The device's ServiceWorkerController, which Robolectric lacks and Capacitor asks for at start. */
  @Implements(ServiceWorkerController.class)
  public static class Device {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      // Returns null settings and ignores the client, which is enough for the bridge to start.
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  @Before
  public void launch() {
    // Gives Robolectric a current WebView package, so code that looks it up while the activity is
    // being set up finds one.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120";
    ShadowWebView.setCurrentWebViewPackage(webView);
    // setup() takes the activity through create, start and resume, so the bridge and its WebView
    // exist before each test.
    app = Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Calls a plugin as the page does; returns the script by which Capacitor answers that call. */
  String call(String plugin, String method, String options) {
    WebView web = app.get().getBridge().getWebView();
    // For the first call the fragment is "callbackId":"1", with the closing quote included, so an
    // answer to call 10 never matches it.
    String id = "\"callbackId\":\"" + ++calls + "\"", answer = null;
    ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\"," + id + ",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    // Background loopers run first, so plugin work posted off the main thread finishes before the
    // main queue is drained.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }
    // Main tasks run one at a time because each evaluated script replaces the last one. The last
    // fromNative script carrying this id is kept, or null if none appears.
    for (ShadowLooper main = shadowOf(Looper.getMainLooper()); !main.isIdle(); ) {
      main.runOneTask();
      String script = String.valueOf(shadowOf(web).getLastEvaluatedJavascript());
      if (script.startsWith("window.Capacitor.fromNative(") && script.contains(id)) answer = script;
    }
    return answer;
  }

  String open(String url, String returnUrl) {
    return call("AccountBrowser", "open", "{\"url\":\"" + url + "\",\"returnUrl\":\"" + returnUrl + "\"}");
  }

  String withState(String method, String state) {
    return call("AccountBrowser", method, "{\"state\":\"" + state + "\"}");
  }

  static Intent link(String state) {
    // A return deep link carrying the given state and the fixed proof.
    return new Intent(Intent.ACTION_VIEW, Uri.parse("tr.calvimex.app://auth/google-return?state=" + state + "&proof=" + PROOF));
  }

  static String shown(ActivityController<MainActivity> activity) {
    return shadowOf(activity.get().getBridge().getWebView()).getLastLoadedUrl();
  }

  @Test
  public void supportAnswersAutomaticReturn() {
    assertTrue(call("AccountBrowser", "support", "{}").contains("\"automaticReturn\":true"));
  }

  @Test
  public void setFocusSetsAndClearsTheImmersiveFlags() {
    assertTrue(call("GameScreen", "setFocus", "{\"enabled\":true}").contains("\"success\":true"));
    // 0x1706 has six bits set: 0x1000, 0x400, 0x200, 0x100, 0x4 and 0x2.
    assertEquals(0x1706, app.get().getWindow().getDecorView().getSystemUiVisibility()); // the six flags
    call("GameScreen", "setFocus", "{\"enabled\":false}");
    assertEquals(0, app.get().getWindow().getDecorView().getSystemUiVisibility());
  }

  @Test
  public void openStartsTheBrowserOnValidAddressesOnly() {
    assertTrue(open(SIGN_IN, GAME).contains("\"success\":true"));
    // The sign-in address must be sent unchanged in an ACTION_VIEW intent.
    Intent browser = shadowOf(app.get()).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " " + SIGN_IN, browser.getAction() + " " + browser.getDataString());
    // A path other than the sign-in one is rejected, and so is a return address other than the
    // game page.
    assertTrue(open("https://app-site.example/x?state=" + STATE, GAME).contains("Geçersiz giriş adresi"));
    assertTrue(open(SIGN_IN, "https://play-site.example/a/b").contains("Geçersiz oyun dönüş adresi"));
  }

  @Test
  public void returnLinkShowsThePageAndKeepsTheProofForItsState() {
    open(SIGN_IN, GAME);
    // The link is delivered to the running activity. The next line starts a new activity with the
    // same link, which reaches onNewIntent through load.
    app.newIntent(link(STATE));
    assertEquals(GAME, shown(app));
    assertEquals(GAME, shown(Robolectric.buildActivity(MainActivity.class, link(STATE)).setup()));
    assertTrue(withState("readReturn", STATE).contains(PROOF));
    assertFalse(withState("readReturn", "x" + STATE).contains(PROOF));
    // Clearing with a different state leaves the stored proof in place. Only the matching state
    // removes it.
    withState("clearReturn", "x" + STATE);
    assertTrue(withState("readReturn", STATE).contains(PROOF));
    withState("clearReturn", STATE);
    assertFalse(withState("readReturn", STATE).contains(PROOF));
  }

  @Test
  public void returnLinkWithAnotherStateOrAfterExpiryShowsNothing() {
    open(SIGN_IN, GAME);
    app.newIntent(link("x" + STATE));
    assertNotEquals(GAME, shown(app));
    // An expiry of 1 lies long before the current time, so a fresh start with the right state
    // loads nothing.
    app.get().getSharedPreferences("google_return_v250", 0).edit().putLong("expires", 1).commit();
    assertNotEquals(GAME, shown(Robolectric.buildActivity(MainActivity.class, link(STATE)).setup()));
  }
}
