/*
 * Registers both plugins before super.onCreate builds the Capacitor bridge. Each incoming intent
 * is passed to AccountBrowserPlugin, and any return address it yields is loaded into the bridge's
 * WebView.
 */
package tr.calvimex.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AccountBrowserPlugin.class);
    registerPlugin(GameScreenPlugin.class);
    super.onCreate(savedInstanceState);
  }

  // BridgeActivity.load passes the starting intent here too, once the bridge exists.
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    String returnUrl = AccountBrowserPlugin.takeReturnUrl(this, intent);
    if (returnUrl != null && bridge != null) {
      bridge.getWebView().loadUrl(returnUrl);
    }
  }
}
