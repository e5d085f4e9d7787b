package com.personal.readerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void startsWithItsPluginsAndDarkBars() throws Exception {
        Page page = new Page();
        for (String name : new String[] { "StageZero", "Tts", "Reader", "Downloads", "Meta", "Notify", "Update" })
            assertNotNull(name, page.activity.getBridge().getPlugin(name));
        assertTrue(page.ok("Reader", "getInfo").getString("coversDir").endsWith("covers"));
        int dark = Color.parseColor("#0D2B24");
        assertEquals(dark, page.activity.getWindow().getStatusBarColor());
        assertEquals(dark, page.activity.getWindow().getNavigationBarColor());
        assertEquals(dark, ((ColorDrawable) page.activity.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test public void updateNoteNamesTheVersion() throws Exception {
        Page page = new Page();
        page.ok("Update", "showUpdate", "version", "2.1.0");
        NotificationManager nm = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NotifyPlugin.ID_UPDATE);
        assertEquals(NotifyPlugin.CH_UPDATE, n.getChannelId());
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2.1.0"));
    }
}
