/*
 * Runs on-device reading reminders and one-off notifications. schedule stores the reminder
 * settings in the "alx_notify" preferences and arms an inexact alarm. ReminderReceiver calls
 * onAlarm, which arms the next day first and then may post one reminder per reading day. load and
 * rearm re-arm from the stored settings whenever the plugin starts. Badge notes, test
 * notifications and OS settings shortcuts share the same post path, channels and fixed ids.
 */
package com.personal.readerapp;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.util.Calendar;

/** On-device reading reminders + new-badge notes. A plain daily alarm reads
 *  reading totals straight from reader.db and posts a reminder only when the
 *  day's reading goal has not been met yet. */
@CapacitorPlugin(
	name = "Notify",
	permissions = { @Permission(alias = "notifications", strings = { android.Manifest.permission.POST_NOTIFICATIONS }) }
)
public class NotifyPlugin extends Plugin {

	// Channel ids are created again on every post. Re-creating an existing channel keeps any
	// importance the user has changed, so only name and description follow this code.
	static final String CH_REMIND = "alx_reminders";
	static final String CH_BADGE = "alx_badges";
	static final String CH_UPDATE = "alx_updates";
	static final String PREFS = "alx_notify";
	static final String ACTION = "com.personal.readerapp.REMINDER";
	// Fixed notification ids: a new notification of the same kind replaces the one still shown.
	// ID_TEST is shared by the immediate test and the alarm test.
	static final int ID_REMIND = 4301;
	static final int ID_BADGE = 4302;
	static final int ID_TEST = 4303;
	static final int ID_UPDATE = 4304;
	// Alarm PendingIntents are told apart by request code, not by extras. With separate codes,
	// arming a test alarm never replaces the daily one.
	static final int REQ_ALARM = 4311;
	static final int REQ_TEST = 4312;

	static void ensureChannels(final Context ctx) {
		final NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null) return;
		final NotificationChannel remind = new NotificationChannel(CH_REMIND, "Reading reminders", NotificationManager.IMPORTANCE_DEFAULT);
		remind.setDescription("A short reminder when you have not read yet today");
		final NotificationChannel badge = new NotificationChannel(CH_BADGE, "New badges", NotificationManager.IMPORTANCE_LOW);
		badge.setDescription("A note when you earn a badge");
		nm.createNotificationChannel(remind);
		nm.createNotificationChannel(badge);
		final NotificationChannel update = new NotificationChannel(CH_UPDATE, "App updates", NotificationManager.IMPORTANCE_DEFAULT);
		update.setDescription("A note when a new version of Alexandrium is out");
		nm.createNotificationChannel(update);
	}

	static void post(final Context ctx, final String channel, final int id, final String title, final String text) {
		// Guarded end to end so a system rejection cannot crash the caller.
		try {
			ensureChannels(ctx);
			final NotificationManagerCompat nmc = NotificationManagerCompat.from(ctx);
			// Returns without posting when the user has turned notifications off or, on newer
			// systems, has not granted the permission.
			if (!nmc.areNotificationsEnabled()) return;
			final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channel)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(title).setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setColor(0xFF123C32).setAutoCancel(true)
				.setPriority(CH_BADGE.equals(channel) ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_DEFAULT);
			final Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
			if (open != null) {
				// The notification id doubles as the request code, so each kind of notification
				// keeps its own tap intent to the launcher activity.
				final PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				b.setContentIntent(pi);
			}
			nmc.notify(id, b.build());
		} catch (final Exception ignored) { }
	}

	// minute counts from local midnight and comes from 0..1439, e.g. 1230 means 20:30. Called at
	// 20:29:45, 20:30:00 is within 30 s, so the result moves to 20:30 tomorrow.
	static long nextTrigger(final int minute) {
		final Calendar c = Calendar.getInstance();
		final long now = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, minute / 60);
		c.set(Calendar.MINUTE, minute % 60);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// a time already past, or less than 30 s away, moves to tomorrow
		if (c.getTimeInMillis() <= now + 30000L) c.add(Calendar.DAY_OF_YEAR, 1);
		return c.getTimeInMillis();
	}

	/** Start of the current reading day, which begins at the configured
	 *  "day start hour": with a start hour of 3, a read at 01:30 still counts
	 *  for the previous day. */
	static long dayStartMs(final int startHour) {
		// Traced with startHour 3 at 10:00: minus 3 h gives 07:00, the reset gives 00:00 the same
		// date, and plus 3 h gives 03:00 today.
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, -startHour);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.HOUR_OF_DAY, startHour);
		return c.getTimeInMillis();
	}

	static PendingIntent alarmIntent(final Context ctx, final boolean test) {
		// Action, component and request code stay the same on every call, so FLAG_UPDATE_CURRENT
		// reuses one PendingIntent and only refreshes the extra. disarm depends on this to match
		// the armed alarm.
		final Intent i = new Intent(ctx, ReminderReceiver.class).setAction(ACTION);
		i.putExtra("test", test);
		return PendingIntent.getBroadcast(ctx, test ? REQ_TEST : REQ_ALARM, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	static void arm(final Context ctx, final long at, final boolean test) {
		try {
			final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
			// inexact: needs no SCHEDULE_EXACT_ALARM permission
			am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent(ctx, test));
		} catch (final Exception ignored) { }
	}

	static void disarm(final Context ctx) {
		try {
			final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			// Only the daily alarm is cancelled; a pending test alarm still fires.
			if (am != null) am.cancel(alarmIntent(ctx, false));
		} catch (final Exception ignored) { }
	}

	/** Active seconds since a timestamp, read straight from the reader db. The DB
	 *  may not exist yet (fresh install) - that is zero reading, not an error. */
	static long readSince(final Context ctx, final long sinceMs) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			final File f = ctx.getDatabasePath("reader.db");
			if (!f.exists()) return 0L;
			db = SQLiteDatabase.openDatabase(f.getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
			// start_at is compared against epoch milliseconds. COALESCE turns "no sessions" into
			// 0, so the cursor always has one row.
			c = db.rawQuery("SELECT COALESCE(SUM(active_seconds), 0) FROM reading_sessions WHERE start_at >= ?",
				new String[] { String.valueOf(sinceMs) });
			return c.moveToFirst() ? c.getLong(0) : 0L;
		} catch (final Exception e) {
			return 0L;
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
		}
	}

	static boolean inQuiet(final int hour, final int qs, final int qe) {
		// With 22 and 8, hours 22 to 23 and 0 to 7 are quiet and 8 is not. Equal start and end
		// make no hour quiet.
		if (qs > qe) return hour >= qs || hour < qe; // wraps midnight (the default 22 -> 8)
		return hour >= qs && hour < qe;
	}

	/** The alarm fired: re-arm first, then decide and maybe post. */
	static void onAlarm(final Context ctx) {
		final SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!sp.getBoolean("enabled", false)) return;
		// Armed before any early return below, so quiet hours, a reminder already sent or a met
		// goal still leave tomorrow's alarm in place.
		arm(ctx, nextTrigger(sp.getInt("minute", 20 * 60)), false);
		if (inQuiet(Calendar.getInstance().get(Calendar.HOUR_OF_DAY),
			sp.getInt("qs", 22), sp.getInt("qe", 8))) return;
		final long day = dayStartMs(sp.getInt("dayStart", 3));
		// lastDay holds the day-start timestamp of the last reminder, which limits reminders to
		// one per reading day.
		if (sp.getLong("lastDay", -1L) == day) return; // already nudged for this day
		// The goal is in minutes and the database total in seconds: the default 5 becomes 300.
		if (readSince(ctx, day) >= sp.getInt("goalMin", 5) * 60L) return; // goal met
		post(ctx, CH_REMIND, ID_REMIND, "Alexandrium",
			sp.getString("message", "A few minutes of reading keeps your streak going."));
		sp.edit().putLong("lastDay", day).apply();
	}

	// The system drops alarms on a reboot or an app update, so each start arms the daily one again.
	@Override public void load() { rearm(getContext()); }

	/** Re-arms the daily alarm if reminders are enabled. */
	static void rearm(final Context ctx) {
		final SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Uses the same stored minute as schedule, so re-arming after a restart targets the same
		// time of day.
		if (sp.getBoolean("enabled", false)) arm(ctx, nextTrigger(sp.getInt("minute", 20 * 60)), false);
	}

	// granted is the app-level enabled state. sdk lets the web side know whether a runtime
	// permission prompt applies at all.
	private JSObject statusObject() {
		final JSObject o = new JSObject();
		o.put("granted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
		o.put("sdk", Build.VERSION.SDK_INT);
		return o;
	}

	@PluginMethod public void status(final PluginCall call) {
		call.resolve(statusObject());
	}

	@PluginMethod public void requestPermission(final PluginCall call) {
		// Below API 33 there is no runtime notification permission, so the current status is
		// returned without a prompt.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || getPermissionState("notifications") == PermissionState.GRANTED) {
			call.resolve(statusObject());
			return;
		}
		// The last argument names the @PermissionCallback method below, which reports the status
		// after the user answers.
		requestPermissionForAlias("notifications", call, "permResult");
	}

	@PermissionCallback private void permResult(final PluginCall call) {
		call.resolve(statusObject());
	}

	@PluginMethod public void schedule(final PluginCall call) {
		final Context ctx = getContext();
		final Integer minute = call.getInt("minute", 20 * 60);
		final Integer goal = call.getInt("goalMin", 5);
		final Integer dayStart = call.getInt("dayStart", 3);
		final Integer qs = call.getInt("qs", 22);
		final Integer qe = call.getInt("qe", 8);
		// Only minute is clamped, e.g. 1500 becomes 1439 (23:59) and -5 becomes 0. goalMin,
		// dayStart, qs and qe are stored as given.
		final int m = minute == null ? 20 * 60 : Math.max(0, Math.min(1439, minute));
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
			.putBoolean("enabled", true)
			.putInt("minute", m)
			.putInt("goalMin", goal == null ? 5 : goal)
			.putInt("dayStart", dayStart == null ? 3 : dayStart)
			.putInt("qs", qs == null ? 22 : qs)
			.putInt("qe", qe == null ? 8 : qe)
			.putString("message", call.getString("message", "A few minutes of reading keeps your streak going."))
			.apply();
		// Uses the clamped m directly, because apply() writes the preferences asynchronously.
		final long at = nextTrigger(m);
		arm(ctx, at, false);
		final JSObject o = new JSObject();
		o.put("at", at);
		call.resolve(o);
	}

	@PluginMethod public void cancel(final PluginCall call) {
		final Context ctx = getContext();
		// onAlarm and rearm both read this flag, so an alarm that still fires after cancel posts
		// nothing and arms nothing.
		ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
		disarm(ctx);
		call.resolve();
	}

	/** Immediate test notification: isolates "does this device show notifications
	 *  at all" from alarm delivery. */
	@PluginMethod public void sendTest(final PluginCall call) {
		post(getContext(), CH_REMIND, ID_TEST, "Alexandrium",
			"Test reminder: this is how a reading reminder looks.");
		call.resolve(statusObject());
	}

	/** Arm the SAME alarm path the daily reminder uses, N seconds out. */
	@PluginMethod public void scheduleTest(final PluginCall call) {
		final Integer sec = call.getInt("seconds", 60);
		// Clamped to 5..600 s: 1000 becomes 600, i.e. now + 600000 ms.
		final long at = System.currentTimeMillis() + Math.max(5, Math.min(600, sec == null ? 60 : sec)) * 1000L;
		// test=true selects the REQ_TEST intent. The receiver then posts at once and skips quiet
		// hours, goal and once-per-day checks.
		arm(getContext(), at, true);
		final JSObject o = new JSObject();
		o.put("at", at);
		call.resolve(o);
	}

	@PluginMethod public void showBadge(final PluginCall call) {
		final JSArray arr = call.getArray("names");
		final int n = arr == null ? 0 : arr.length();
		if (n == 0) { call.resolve(); return; }
		final StringBuilder sb = new StringBuilder();
		// Lists at most three names: five names give "a, b, c..." under the title "5 badges
		// unlocked". A name that cannot be read is skipped, but its separator is still added.
		for (int i = 0; i < Math.min(n, 3); i++) {
			if (i > 0) sb.append(", ");
			try { sb.append(arr.getString(i)); } catch (final Exception ignored) { }
		}
		if (n > 3) sb.append("...");
		post(getContext(), CH_BADGE, ID_BADGE,
			n == 1 ? "Badge unlocked" : (n + " badges unlocked"), sb.toString());
		call.resolve();
	}

	/** Launch an OS settings page; a failed launch is reported instead of
	 *  crashing. */
	private void start(final PluginCall call, final Intent i) {
		try {
			// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
			call.resolve();
		} catch (final Exception e) {
			call.reject("Could not open: " + e.getMessage());
		}
	}

	/** Stock notification settings for this app. */
	@PluginMethod public void openNotificationSettings(final PluginCall call) {
		start(call, new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
			.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName()));
	}

	/** The app's own detail page. */
	@PluginMethod public void openAppInfo(final PluginCall call) {
		start(call, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
			Uri.parse("package:" + getContext().getPackageName())));
	}

	/** System battery-optimization list. */
	@PluginMethod public void openBatterySettings(final PluginCall call) {
		start(call, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
	}

	/** Best effort, MIUI-specific autostart page; falls back to the app-detail
	 *  page when it cannot be opened. */
	@PluginMethod public void openAutostart(final PluginCall call) {
		try {
			final Intent i = new Intent();
			// An explicit vendor component. Where it does not exist, startActivity throws and the
			// app-detail page is tried instead.
			i.setComponent(new ComponentName("com.miui.securitycenter",
				"com.miui.permcenter.autostart.AutoStartManagementActivity"));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
			final JSObject o = new JSObject();
			// "opened" tells the web side which of the two pages actually appeared.
			o.put("opened", "autostart");
			call.resolve(o);
			return;
		} catch (final Exception ignored) { }
		try {
			final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + getContext().getPackageName()));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(i);
			final JSObject o = new JSObject();
			o.put("opened", "appinfo");
			call.resolve(o);
		} catch (final Exception e) {
			call.reject("Could not open: " + e.getMessage());
		}
	}
}
