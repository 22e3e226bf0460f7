/*
 * On each broadcast, releases any screen wake lock held in MainActivity.DisplayWakeLock and
 * acquires a new one that turns the screen on at full brightness.
 */
package com.dranoro.clocklike.trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class NoSleep_AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // リリースされているかされていないかを確認し、されていなければリリースしロックを解除
        if (MainActivity.DisplayWakeLock != null) {
            MainActivity.DisplayWakeLock.release();
            MainActivity.DisplayWakeLock = null;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        MainActivity.DisplayWakeLock =
                powerManager.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                | PowerManager.ON_AFTER_RELEASE,
                        "ClockLike:Tag");

        // No timeout is given, so the lock is held until it is released, for example by the next
        // broadcast.
        MainActivity.DisplayWakeLock.acquire();
    }
}
