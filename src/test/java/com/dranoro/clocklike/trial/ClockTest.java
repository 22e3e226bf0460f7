/*
 * Checks three timed behaviours of MainActivity under Robolectric, each on a fresh Host with an
 * empty feed list: the clock text changes between ticks, the tick-sound thread plays and then ends
 * on Unload, and the repeating alarm swaps the screen lock until the activity is destroyed.
 */
package com.dranoro.clocklike.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

/** The screen's clock, the second hand's tick and the keep-awake alarm. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {
    /**
     * Resets MainActivity's statics and runs the local server around each test, then ends the
     * activity.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void clockShowsTheTimeAndTicks() throws Exception {
        TextView clock = Host.start("[]").findViewById(R.id.ClockText);
        String first = clock.getText().toString();
        // Only hours and minutes are compared, so a second passing between the tick and this check
        // does not matter.
        assertTrue(first, first.contains(new SimpleDateFormat("HH:mm").format(new Date())));
        // A real second and a looper second both pass, so the next tick has run and the seconds
        // shown differ.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(first, clock.getText().toString());
    }

    @Test
    public void secondHandPlaysAtEachSecondAndStopsOnUnload() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // An array cell lets the lambda store the shadow of the player the thread creates.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        Host.start("[]");
        Thread secondHand = MainActivity.PublicTemp_SecondHandClass_Thread;
        assertTrue(secondHand.isAlive());
        // A 30 ms sound may already have finished, so either state counts as played.
        Host.idleUntil(() -> player[0] != null && (player[0].getState() == ShadowMediaPlayer.State.STARTED
                || player[0].getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED));

        // 1 asks for Unload, as onStop does; the thread must then release the player, end and
        // clear the static.
        MainActivity.PublicTemp_SecondHandMediaPlayer_Switch = 1;
        secondHand.join(1000);
        assertFalse(secondHand.isAlive());
        assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
        assertNull(MainActivity.PublicTemp_SecondHandClass_Thread);
    }

    @Test
    public void alarmRenewsTheWakeLockUntilDestroy() throws Exception {
        MainActivity activity = Host.start("[]");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // One minute, as set in onCreate.
        assertEquals(60 * 1000, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        // idle() runs the broadcast receiver the alarm delivered.
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock first = MainActivity.DisplayWakeLock;
        assertTrue(first.isHeld());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // Each firing takes a new lock and lets the previous one go, so only one is held at a
        // time.
        assertFalse(first.isHeld());
        assertTrue(MainActivity.DisplayWakeLock.isHeld());
        assertEquals(MainActivity.DisplayWakeLock, ShadowPowerManager.getLatestWakeLock());

        PowerManager.WakeLock last = MainActivity.DisplayWakeLock;
        Host.stop();
        // destroy cancels the alarm and releases the last lock.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(last.isHeld());
    }
}
