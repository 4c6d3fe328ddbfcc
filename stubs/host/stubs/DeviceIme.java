package stubs;

import android.content.Context;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The device's soft keyboard, where Robolectric's falls short (named in robolectric.properties):
 * its InputMethodManager never reports an active input view, and a key the app injects
 * (Instrumentation.sendKeySync) goes nowhere. On a device the game's focused view is served while
 * the soft keyboard is up, and an injected Back reaches the keyboard first, which hides.
 */
public class DeviceIme {
	@Implements(InputMethodManager.class)
	public static class InputMethod extends ShadowInputMethodManager {
		@Implementation
		protected boolean isActive() {
			return isSoftInputVisible();
		}
	}

	@Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false, minSdk = 34)
	public static class KeyInjection extends ShadowInputManagerGlobal {
		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (event instanceof KeyEvent && ((KeyEvent) event).getKeyCode() == KeyEvent.KEYCODE_BACK
					&& ((KeyEvent) event).getAction() == KeyEvent.ACTION_UP)
				imm.hideSoftInputFromWindow(null, 0);
			return true;
		}
	}
}
