package com.personal.readerapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The reminder alarm's target. Everything decisive happens in NotifyPlugin
 *  so the logic lives in one place; a test alarm posts a notification at once. */
public class ReminderReceiver extends BroadcastReceiver {
	@Override public void onReceive(final Context ctx, final Intent intent) {
		try {
			// A test alarm posts at once, ignoring the enabled flag, quiet hours and goal; every
			// other alarm goes through onAlarm. Exceptions are swallowed so the receiver never
			// crashes.
			if (intent != null && intent.getBooleanExtra("test", false)) {
				NotifyPlugin.post(ctx, NotifyPlugin.CH_REMIND, NotifyPlugin.ID_TEST,
					"Alexandrium", "Test reminder: this came through the alarm, so reminders can reach you.");
			} else {
				NotifyPlugin.onAlarm(ctx);
			}
		} catch (final Exception ignored) { }
	}
}
