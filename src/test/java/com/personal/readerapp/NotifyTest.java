package com.personal.readerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    Page page;
    ShadowAlarmManager alarms;
    NotificationManager nm;

    @Before public void start() {
        page = new Page();
        alarms = shadowOf(page.activity.getSystemService(AlarmManager.class));
        nm = page.activity.getSystemService(NotificationManager.class);
    }

    /** The system delivers the next alarm; returns the posted note of that id, if any. */
    private Notification fire(int id) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(new ComponentName(page.activity, ReminderReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());
        alarms.fireAlarm(alarm);
        page.pump();
        return shadowOf(nm).getNotification(id);
    }

    private static String text(Notification n, String key) { return n.extras.getCharSequence(key).toString(); }

    /** Reminders at 20:00 with a goal of 5 minutes; quiet hours as given. */
    private long schedule(int qs, int qe) throws Exception {
        return page.ok("Notify", "schedule", "minute", 1200, "goalMin", 5, "dayStart", 3, "qs", qs, "qe", qe,
            "message", "Time to read").getLong("at");
    }

    private void read(long startAt, int seconds) throws Exception {
        page.ok("Reader", "dbExec", "sql", "CREATE TABLE IF NOT EXISTS reading_sessions (start_at INTEGER, active_seconds INTEGER)");
        page.ok("Reader", "dbExec", "sql", "INSERT INTO reading_sessions VALUES (?, ?)", "params", new JSONArray().put(startAt).put(seconds));
    }

    @Test public void dailyReminderPostsUntilCancelledAndComesBackOnStart() throws Exception {
        long at = schedule(0, 0);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(at);
        assertEquals(20, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals("Time to read", text(fire(NotifyPlugin.ID_REMIND), Notification.EXTRA_TEXT));
        // Re-armed for the next 20:00 (the alarm came early here, at the test's time).
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        alarms.getNextScheduledAlarm();
        new Page();
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        nm.cancelAll();
        page.ok("Notify", "cancel");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        NotifyPlugin.alarmIntent(page.activity, false).send();
        page.pump();
        assertNull(shadowOf(nm).getNotification(NotifyPlugin.ID_REMIND));
    }

    @Test public void reminderKeepsQuietHoursTheGoalAndOncePerReadingDay() throws Exception {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        schedule(hour, (hour + 2) % 24);
        assertNull(fire(NotifyPlugin.ID_REMIND));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(NotifyPlugin.inQuiet(23, 22, 8) && NotifyPlugin.inQuiet(7, 22, 8));
        assertFalse(NotifyPlugin.inQuiet(8, 22, 8) || NotifyPlugin.inQuiet(12, 22, 8) || NotifyPlugin.inQuiet(5, 5, 5));

        schedule(0, 0);
        long day = NotifyPlugin.dayStartMs(3);
        read(day - 1000, 600);
        read(day, 200);
        assertTrue(fire(NotifyPlugin.ID_REMIND) != null);
        nm.cancelAll();
        assertNull(fire(NotifyPlugin.ID_REMIND));
        page.activity.getSharedPreferences(NotifyPlugin.PREFS, 0).edit().remove("lastDay").commit();
        read(day, 100);
        assertNull(fire(NotifyPlugin.ID_REMIND));

        Calendar now = Calendar.getInstance();
        Calendar start = (Calendar) now.clone();
        int startHour = (hour + 1) % 24;
        start.set(Calendar.HOUR_OF_DAY, startHour);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (start.after(now)) start.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(start.getTimeInMillis(), NotifyPlugin.dayStartMs(startHour));
    }

    @Test public void asksForNotificationPermission() throws Exception {
        JSONObject status = page.ok("Notify", "status");
        assertEquals(35, status.getInt("sdk"));
        assertTrue(status.getBoolean("granted"));
        String id = page.send("Notify", "requestPermission");
        ShadowActivity.PermissionsRequest asked = page.await("permission prompt", () -> shadowOf(page.activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(page.answer(id).getJSONObject("data").getBoolean("granted"));
    }

    @Test public void testRemindersComeAtOnceAndThroughTheAlarm() throws Exception {
        page.ok("Notify", "sendTest");
        assertTrue(text(shadowOf(nm).getNotification(NotifyPlugin.ID_TEST), Notification.EXTRA_TEXT).startsWith("Test reminder"));
        nm.cancelAll();
        long before = System.currentTimeMillis();
        long at = page.ok("Notify", "scheduleTest", "seconds", 1).getLong("at");
        assertEquals(before + 5000, at, 1000);
        page.ok("Notify", "cancel");
        assertTrue(text(fire(NotifyPlugin.ID_TEST), Notification.EXTRA_TEXT).contains("came through the alarm"));
        assertEquals(before + 600_000, page.ok("Notify", "scheduleTest", "seconds", 1000).getLong("at"), 1000);
    }

    @Test public void badgeNotesNameTheBadges() throws Exception {
        page.ok("Notify", "showBadge", "names", new JSONArray());
        assertNull(shadowOf(nm).getNotification(NotifyPlugin.ID_BADGE));
        page.ok("Notify", "showBadge", "names", new JSONArray().put("Night owl"));
        Notification one = shadowOf(nm).getNotification(NotifyPlugin.ID_BADGE);
        assertEquals("Badge unlocked", text(one, Notification.EXTRA_TITLE));
        assertEquals("Night owl", text(one, Notification.EXTRA_TEXT));
        page.ok("Notify", "showBadge", "names", new JSONArray(new String[] { "A", "B", "C", "D", "E" }));
        Notification five = shadowOf(nm).getNotification(NotifyPlugin.ID_BADGE);
        assertEquals("5 badges unlocked", text(five, Notification.EXTRA_TITLE));
        assertEquals("A, B, C...", text(five, Notification.EXTRA_TEXT));
        assertEquals(NotifyPlugin.CH_BADGE, five.getChannelId());
    }

    @Test public void opensSystemSettingsPages() throws Exception {
        page.ok("Notify", "openNotificationSettings");
        Intent i = page.started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.personal.readerapp", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        page.ok("Notify", "openAppInfo");
        assertEquals("package:com.personal.readerapp", page.started().getDataString());
        page.ok("Notify", "openBatterySettings");
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, page.started().getAction());
        assertEquals("autostart", page.ok("Notify", "openAutostart").getString("opened"));
        assertEquals("com.miui.securitycenter", page.started().getComponent().getPackageName());

        // Where no autostart page is installed, the app's own detail page opens instead.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(android.net.Uri.parse("package:com.personal.readerapp"));
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "com.android.settings.AppInfo";
        shadowOf(page.activity.getPackageManager()).addResolveInfoForIntent(details, settings);
        assertEquals("appinfo", page.ok("Notify", "openAutostart").getString("opened"));
    }
}
