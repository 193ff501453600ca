/*
 * Carries a browser-based sign-in round trip between the web layer and Android. open checks the
 * sign-in URL and, when a return URL is also given, saves the state token, that URL and a
 * ten-minute expiry in private preferences before launching the browser. The static takeReturnUrl,
 * given an incoming intent, accepts only the app's own auth link whose state matches and has not
 * expired, stores its proof and returns the saved URL. readReturn then hands that proof to the web
 * layer for the same state, and clearReturn wipes the record.
 */
package tr.calvimex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AccountBrowser")
public class AccountBrowserPlugin extends Plugin {
  /**
   * Preferences file shared by every method here, holding the keys state, returnUrl, expires and
   * proof.
   */
  private static final String PREFS = "google_return_v250";

  @PluginMethod
  public void support(PluginCall call) {
    JSObject response = new JSObject();
    // Always true; nothing is checked on the device.
    response.put("automaticReturn", true);
    call.resolve(response);
  }

  @PluginMethod
  public void readReturn(PluginCall call) {
    SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSObject response = new JSObject();
    // A missing state and an empty store both give "" and match, but expires then defaults to 0,
    // which fails the time check, so no proof is returned.
    if (prefs.getString("state", "").equals(call.getString("state", "")) && prefs.getLong("expires", 0L) > System.currentTimeMillis()) {
      response.put("proof", prefs.getString("proof", ""));
    }
    call.resolve(response);
  }

  @PluginMethod
  public void clearReturn(PluginCall call) {
    SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Clears only on a state match, so a call carrying another state leaves a pending sign-in
    // intact.
    if (prefs.getString("state", "").equals(call.getString("state", ""))) {
      prefs.edit().clear().apply();
    }
    call.resolve();
  }

  private static boolean safeReturn(Uri url) {
    String host = url.getHost();
    // Needs https, the default port, no user info, one of five fixed hosts, and a single path
    // segment of lowercase letters, digits or hyphens with optional .html, e.g. "/play-room.html"
    // or "/" pass while "/a/b" and "/Index" fail.
    return "https".equals(url.getScheme()) && url.getUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443) && ("localhost".equals(host) || "app-site.example".equals(host) || "www.app-site.example".equals(host) || "play-site.example".equals(host) || "www.play-site.example".equals(host)) && url.getPath() != null && url.getPath().matches("/[a-z0-9-]*(?:\\.html)?");
  }

  public static String takeReturnUrl(Context context, Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    // Only the exact link with scheme tr.calvimex.app, host auth and path /google-return, with no
    // port or user info, gets past; anything else returns null without reading preferences.
    if (data == null || !"tr.calvimex.app".equals(data.getScheme()) || !"auth".equals(data.getHost()) || !"/google-return".equals(data.getPath()) || data.getUserInfo() != null || data.getPort() != -1) return null;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String state = data.getQueryParameter("state");
    String expected = prefs.getString("state", "");
    String proof = data.getQueryParameter("proof");
    String target = prefs.getString("returnUrl", "");
    // The isEmpty check stops a store with no saved state from matching; an expiry exactly equal
    // to now still passes here.
    if (state == null || expected.isEmpty() || !expected.equals(state) || prefs.getLong("expires", 0L) < System.currentTimeMillis()) return null;
    // The saved return URL is checked again, and the proof must be 40 to 80 letters, digits,
    // underscores or hyphens.
    if (!safeReturn(Uri.parse(target)) || proof == null || !proof.matches("[A-Za-z0-9_-]{40,80}")) return null;
    // The proof is saved, not returned; readReturn gives it out later.
    prefs.edit().putString("proof", proof).apply();
    return target;
  }

  @PluginMethod
  public void open(PluginCall call) {
    Uri url = Uri.parse(call.getString("url", ""));
    if (!"https".equals(url.getScheme()) || !"app-site.example".equals(url.getHost()) || !"/auth/google/baslat".equals(url.getPath()) || url.getUserInfo() != null || (url.getPort() != -1 && url.getPort() != 443)) {
      call.reject("Geçersiz giriş adresi");
      return;
    }
    String returnUrl = call.getString("returnUrl", "");
    String state = url.getQueryParameter("state");
    // With an empty return URL nothing is stored; otherwise the sign-in URL's state query must fit
    // the same 40 to 80 character pattern.
    if (!returnUrl.isEmpty() && (!safeReturn(Uri.parse(returnUrl)) || state == null || !state.matches("[A-Za-z0-9_-]{40,80}"))) {
      call.reject("Geçersiz oyun dönüş adresi");
      return;
    }
    try {
      if (!returnUrl.isEmpty()) {
        // clear() first drops any earlier proof; expiry is now plus 10*60*1000 = 600000 ms.
        getContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .clear()
          .putString("state", state)
          .putString("returnUrl", returnUrl)
          .putLong("expires", System.currentTimeMillis() + 10 * 60 * 1000L)
          .apply();
      }
      // Preferences are written first, so a throw here rejects the call but leaves the record.
      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, url));
      call.resolve(new JSObject());
    } catch (Exception error) {
      call.reject("Tarayıcı açılamadı");
    }
  }
}
