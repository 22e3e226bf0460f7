/*
 * Drives the app for a set number of real seconds while acting as its device, against a stub
 * server that must already be running. It uses Host.device alone and not the Host rule, so no
 * local server starts and statics are not reset. Each pass fires a due alarm, sleeps and steps the
 * main looper, and every few seconds prints the texts, the ticker, the tick player's state and the
 * screen lock. At the end it renders the window into a PNG.
 */
package com.dranoro.clocklike.trial;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs ClockLike in Robolectric, its host here, against the stub server
 * (java stubs/StubServer.java PORT). The host's part: the device of Host.device at the
 * properties lat, lon with settings pointed at the stub server (property port), the alarms when
 * due, the looper for the property seconds. Prints the screen every few seconds and writes
 * target/screen.png. Run alone: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h400dp")
public class Launch {
    @Test
    public void run() throws Exception {
        // The port comes from -Dport, 8089 when unset; lat, lon and seconds below follow the same
        // pattern.
        String stub = "http://127.0.0.1:" + System.getProperty("port", "8089");
        // Two enabled feeds, so RSS_Download's chain has a step after the first.
        Host.device(stub + "/data/2.5/", "[[\"Stub News\",\"" + stub + "/feeds/news.rss\",\"1\"],"
                + "[\"Stub Science\",\"" + stub + "/feeds/news.atom\",\"1\"]]",
                Double.parseDouble(System.getProperty("lat", "35.68")), Double.parseDouble(System.getProperty("lon", "139.76")));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the tick player's shadow so its state can be printed.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The end is in real time, 40 s by default.
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("seconds", "40")) * 1000;
        long nextPrint = 0;
        while (System.currentTimeMillis() < end) {
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            // Shadow alarms never fire by themselves; one due by real time is fired here, at most
            // one per pass.
            if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
            // 50 ms of real sleep and 50 ms of looper time per pass keep the two clocks roughly
            // together.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (System.currentTimeMillis() >= nextPrint) {
                // Prints every 4 s; nextPrint starts at 0, so the first pass prints.
                nextPrint = System.currentTimeMillis() + 4000;
                System.out.println("---- " + text(activity, R.id.ClockText).replace('\n', ' ')
                        + "\n" + text(activity, R.id.WeatherText) + "\n" + text(activity, R.id.WeekText)
                        + "\nnews: " + MainActivity.RSS_title_DownloadChange
                        + "\nticker: " + ((MarqueeView) activity.findViewById(R.id.Ticker)).getText2()
                        + "\ntick player: " + (player[0] == null ? "-" : player[0].getState())
                        + ", wake lock held: " + (MainActivity.DisplayWakeLock != null && MainActivity.DisplayWakeLock.isHeld()));
            }
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view's laid-out size, set by the w640dp-h400dp qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist; a Maven build creates it.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
