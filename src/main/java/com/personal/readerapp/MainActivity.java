package com.personal.readerapp;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor host activity: registers the native plugins, stages files opened from other apps and
 * hands Back to the web layer first.
 */
public class MainActivity extends BridgeActivity {

	/** Paint both system bars (and the window background) in one colour, with
	 *  light or dark bar icons to match. */
	static void paintBars(final Window window, final int color, final boolean darkBg) {
		// Bar styling is cosmetic, so any failure is swallowed rather than aborting onCreate.
		try {
			window.getDecorView().setBackgroundColor(color);
			window.setStatusBarColor(color);
			window.setNavigationBarColor(color);
			final WindowInsetsControllerCompat c =
				WindowCompat.getInsetsController(window, window.getDecorView());
			// A "light" appearance means dark icons, so a dark background asks for light icons.
			c.setAppearanceLightStatusBars(!darkBg);
			c.setAppearanceLightNavigationBars(!darkBg);
		} catch (final Exception ignored) { }
	}

	/** Stage a "open with Alexandrium" file so the web side can pick it up
	 *  (whether the app is cold-launched or already running). */
	private void keepOpenedFile(final Intent intent, final boolean announce) {
		try {
			if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
			// A launch from the recents list re-delivers the old intent; don't open the file again.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
			final Uri uri = intent.getData();
			if (uri == null) return;
			// Persist the read grant so the reader can re-read the book across restarts.
			try {
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (final Exception ignored) { }
			// Only the latest opened file is kept; a second open before the web side reads it
			// replaces the first.
			StageZeroPlugin.pendingOpen = uri.toString();
			if (announce) StageZeroPlugin.announceOpened();
		} catch (final Exception ignored) { }
	}

	@Override protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, later getIntent() calls would still return the launch intent.
		setIntent(intent);
		// The app is already running here, so the web side is told at once; onCreate only stages
		// the file.
		keepOpenedFile(intent, true);
	}

	@Override public void onCreate(final Bundle savedInstanceState) {
		// Register our code-defined plugins BEFORE super.onCreate (which
		// initialises the bridge and builds the plugin table).
		registerPlugin(StageZeroPlugin.class);
		registerPlugin(TtsPlugin.class);
		registerPlugin(ReaderPlugin.class);
		registerPlugin(DownloadsPlugin.class);
		registerPlugin(MetaPlugin.class);
		registerPlugin(NotifyPlugin.class);
		registerPlugin(UpdatePlugin.class);
		super.onCreate(savedInstanceState);
		keepOpenedFile(getIntent(), false);
		// Let the web layer handle its own Back via window.__alxBack(); only when
		// it reports it handled nothing do we leave the app.
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override public void handleOnBackPressed() {
				try {
					getBridge().getWebView().evaluateJavascript(
						"(function(){try{return window.__alxBack?window.__alxBack():false}catch(e){return false}})()",
						result -> {
							// The callback arrives as a JSON string: "true" / "false".
							if (!"true".equals(result)) finish();
						});
				} catch (final Exception ignored) {
					// If the web view cannot be reached, Back still leaves the app.
					finish();
				}
			}
		});
		// Start with the dark app colour on the system bars.
		paintBars(getWindow(), Color.parseColor("#0D2B24"), true);
	}
}
