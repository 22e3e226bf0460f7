/*
 * Runs a loop on its own thread that plays a short sound near the start of each clock second while
 * PublicTemp_SecondHand is 1. Each pass reads the load or unload command, checks whether the clock
 * second has changed, and then sleeps in 5 ms slices so that a stop is noticed between them. The
 * player is created on demand and released on unload. stopThread also clears
 * MainActivity.PublicTemp_SecondHandClass_Thread.
 */
package com.dranoro.clocklike.trial;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;

/**
 * Polling thread that plays the tick sound. PublicTemp_SecondHandMediaPlayer_Switch is the
 * command: 0 loads, 1 unloads and stops the thread. Each command is reset to -1 as it runs, so
 * it executes once.
 */
public class SecondHandClass extends Thread{

    /**
     * Null while unloaded; only Load creates it and only Unload releases it.
     */
    private MediaPlayer SecondHandMediaPlayer;
    /**
     * Last clock second seen; -1 makes the first pass count as a change.
     */
    private int SecondHandMediaPlayer_second = -1;

    /**
     * Context used to create the MediaPlayer from the raw resource.
     */
    private Context GetContext;

    // ThreadはContextを取得が必須
    SecondHandClass(Context context){
        GetContext = context;
    }

    /**
     * Checked by the run loop and by each sleep slice; once it is false, the thread finishes its
     * current pass and exits.
     */
    private boolean isActive = true;   //スレッド実行判定に使うフラグ

    /**
     * A Thread object can be started only once, so clearing the shared reference leaves room for a
     * new instance.
     */
    public void stopThread() {
        isActive = false;
        // 何度もThreadを使用可能に
        MainActivity.PublicTemp_SecondHandClass_Thread = null;
    }

    /**
     * Order within each pass: handle the command, test for a new second, then sleep.
     */
    @Override
    public void run() {

        //スレッドの優先順位を最高に
        setPriority(Thread.MAX_PRIORITY);

        while (isActive) {


            // SecondHandMediaPlayer関連
            if (MainActivity.PublicTemp_SecondHandMediaPlayer_Switch == 0) {
                // Load. The command is taken before loading, so one set meanwhile is kept.
                MainActivity.PublicTemp_SecondHandMediaPlayer_Switch = -1;
                SecondHandMediaPlayer_Load();
                Log.i("------", "秒針音:Load");
            }else if (MainActivity.PublicTemp_SecondHandMediaPlayer_Switch == 1) {
                // Unload(Stop)
                SecondHandMediaPlayer_Unload();
                MainActivity.PublicTemp_SecondHandMediaPlayer_Switch = -1;
                Log.i("------", "秒針音:Unload");
                // Threadも停止
                stopThread();
            }

            // PlaySystemSound
            Calendar cl = Calendar.getInstance();
            // A sound plays only on the first pass that sees a new second, and only within 30 ms
            // of it. The second is recorded even when the window is missed, so that second stays
            // silent. Example: a pass at 12.008 s plays, but if the first pass in second 12 comes
            // at 12.041 s, nothing plays until second 13.
            int now = cl.get(Calendar.SECOND);
            if (SecondHandMediaPlayer_second != now){
                SecondHandMediaPlayer_second = now;
                int nowms = cl.get(Calendar.MILLISECOND);
                // 秒が変わってから30ms以内のときのみ再生
                if (nowms < 30){
                    SecondHandMediaPlayer_Play();
                }
            }


            /*
             * 16msごとに処理を継続
             * */
            ThreadSleep(16);
        }
    }

    // 5ms単位で分割してsleep(停止時はすぐ抜ける)
    private void ThreadSleep(long ms) {
        // Splits the wait into floor(ms/5)+1 sleeps of 5 ms plus ms % 5 more; for 16 this gives 4
        // × 5 + 1 = 21 ms.
        double LoadCount = ms;
        LoadCount = LoadCount / 5;
        long longLoadCount = (long) Math.floor(LoadCount);
        double afterLoadCount = ms % 5;
        for (int i = 0; i <= longLoadCount; i++) {
            if (isActive == true) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
            } else {
                break;
            }
        }
        if ((long) (afterLoadCount) > 0 && isActive == true){
            try {
                Thread.sleep((long) (afterLoadCount));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing unless PublicTemp_SecondHand is 1. Any existing player is released first, then
     * a new one is created with alarm usage on API 21 and later. The volume is the setting divided
     * by 100, so 40 gives 0.4 on both channels.
     */
    private void SecondHandMediaPlayer_Load() {
        try{
            if (MainActivity.PublicTemp_SecondHand == 1) {

                if (SecondHandMediaPlayer!=null){
                    SecondHandMediaPlayer_Unload();
                }

                //mpがnullならば
                if(SecondHandMediaPlayer == null) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build();
                        SecondHandMediaPlayer = MediaPlayer.create(GetContext, R.raw.second_hand,attributes,AudioManager.AUDIO_SESSION_ID_GENERATE);
                    }else{
                        SecondHandMediaPlayer = MediaPlayer.create(GetContext,R.raw.second_hand);
                    }


                    float VolumeTemp = MainActivity.PublicTemp_SecondHand_Volume / 100.0f;
                    SecondHandMediaPlayer.setVolume(VolumeTemp, VolumeTemp);

                    // Not looping, so each start plays the sound once.
                    SecondHandMediaPlayer.setLooping(false);

                    //正常に再生終了したのを補足
                    SecondHandMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                        }
                    });
                }

            }
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * Creates the player on demand if it is null; calling start on a player that has finished
     * restarts the sound from the beginning.
     */
    private void SecondHandMediaPlayer_Play() {
        try{
            if (MainActivity.PublicTemp_SecondHand == 1) {
                //mpがnullならば
                if(SecondHandMediaPlayer == null) {
                    SecondHandMediaPlayer_Load();
                }

                if(SecondHandMediaPlayer != null) {
                    SecondHandMediaPlayer.start();
                }
            }
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }


    /**
     * stop then release frees the player; setting it to null lets Play and Load create a new one.
     */
    private void SecondHandMediaPlayer_Unload() {
        if(SecondHandMediaPlayer != null) {
            SecondHandMediaPlayer.stop();
            SecondHandMediaPlayer.release();
            SecondHandMediaPlayer = null;
        }
    }


}
