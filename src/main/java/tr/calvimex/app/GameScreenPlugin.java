/*
 * Switches immersive fullscreen from the web layer: setFocus reads "enabled", picks system UI
 * flags and applies them on the UI thread.
 */
package tr.calvimex.app;

import android.view.View;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "GameScreen")
public class GameScreenPlugin extends Plugin {
  @PluginMethod
  public void setFocus(PluginCall call) {
    // Boolean.TRUE.equals turns a null result into false.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    getActivity().runOnUiThread(() -> {
      // Enabled hides status and navigation bars with sticky immersive mode; disabled restores the
      // visible default.
      int flags = enabled
        ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_FULLSCREEN |
          View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
          View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        : View.SYSTEM_UI_FLAG_VISIBLE;
      getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
      // Resolving inside the runnable settles the call only after the flags are set.
      call.resolve();
    });
  }
}
