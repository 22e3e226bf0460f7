/*
 * Shows a wall clock and, from a single main-thread tick each second, starts weather and feed
 * downloads when their intervals are due and shows results that background tasks leave in the
 * public static fields. Those fields are shared state: download flags, the parallel article lists
 * and the week lists are filled elsewhere and only read or cleared here, so a result appears on
 * the first tick after it lands. onCreate must read the display metrics and settings before
 * inflating the layout. It then posts the tick and starts a repeating screen-lock alarm, which
 * onDestroy cancels along with the tick and the lock.
 */
package com.dranoro.clocklike.trial;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The clock screen. Everything the other classes share lives here as static fields; the
 * ClockTimerTask tick, once a second, starts the downloads and shows what they found.
 */
public class MainActivity extends Activity {

    // 設定(SharedPreferences "ClockLike" から読み込む)
    public static int PublicTemp_SecondHand = 1;
    public static int PublicTemp_SecondHand_Volume = 50;
    /**
     * Ticker mode: 3 hands the whole article set to the ticker at once and reads the shown article
     * from RSS_NowView, while any other value shows one article at a time from the tick.
     */
    public static int PublicTemp_RSSScroll = 1;
    public static int PublicTemp_RSSScrollSpeed = 0;
    public static int PublicTemp_RSS_DescriptionShow = 0;
    public static int PublicTemp_PlanBox_DateCustom = 0;
    // {名前, URL, "1"有効 / "0"無効}
    public static List<String[]> PublicTemp_RSSList = new ArrayList<>();

    // 秒針音 -1:待機 0:Load 1:Unload
    public static int PublicTemp_SecondHandMediaPlayer_Switch = -1;
    /**
     * Non-null while a tick-sound thread exists; onStart starts one only when this is null, so a
     * repeated onStart does not start a second thread.
     */
    public static SecondHandClass PublicTemp_SecondHandClass_Thread = null;

    // 画面
    public static int PublicTemp_displayMetrics_widthPixels = 0;
    /**
     * Pixels per dp and per sp, e.g. 2.0 on a 320 dpi screen; both stay 1 until onCreate reads the
     * display.
     */
    public static float dp_scale = 1;
    public static float sp_scale = 1;

    // 天気 (取得できなかった値は -1 / -1000)
    public static int WeatherDownloadOn = 0;
    /**
     * Set to 1 together with WeatherDownloadOn when both requests start; the tick only tests
     * WeatherDownloadOn, so no new download begins until that one is back to 0.
     */
    public static int WeatherWeek_DownloadOn = 0;
    /**
     * Epoch milliseconds of the last redraw and last download; 0 means never, so the very first
     * tick both downloads and redraws.
     */
    public static long ClockTimerTask_WeatherTime = 0;
    public static long ClockTimerTask_WeatherDownloadTime = 0;
    public static long WeatherWeek_DownloadOn_Time = 0;
    public static float NowGot_LocationLongitude = 0;
    public static float NowGot_LocationLatitude = 0;
    public static String WeatherResponce = "";
    public static String Weather_LocationName = "";
    public static String Weather_LastUpdate = "";
    public static float Weather_temperature = -1;
    public static int Weather_humidity = -1000;
    public static int Weather_pressure = -1;
    public static int Weather_weather = -1;
    public static float Weather_windSpeed = -1;
    public static float Weather_Location_lon = 0;
    public static float Weather_Location_lat = 0;
    public static String Weather_Week_Day = "";
    /**
     * Weather_Show reads all eight week lists by the same index, up to the size of
     * Weather_Week_weather, so each list must hold at least that many entries.
     */
    public static List<Integer> Weather_Week_weather = new ArrayList<>();
    public static List<Float> Weather_Week_temperature_min = new ArrayList<>();
    public static List<Float> Weather_Week_temperature_max = new ArrayList<>();
    public static List<Integer> Weather_Week_humidity = new ArrayList<>();
    public static List<Integer> Weather_Week_pressure = new ArrayList<>();
    public static List<Float> Weather_Week_precipitation = new ArrayList<>();
    public static List<String> Weather_Week_windDirection = new ArrayList<>();
    public static List<Float> Weather_Week_windSpeed = new ArrayList<>();

    // RSS (各リストの i 番目が同じ記事)
    public static int RSSDownloadOn = 0;
    /**
     * Set to 1 when a finished article set is ready; the tick puts it back to 0, so each set is
     * taken over exactly once.
     */
    public static int RSSDownloadChange = 0;
    public static long ClockTimerTask_RSSTime = 0;
    public static long ClockTimerTask_RSSDownloadTime = 0;
    public static int RSS_YahooPass = 0;
    public static int RSS_YahooPass_DialogShow = 0;
    /**
     * Result of checking a typed feed URL, polled by the tick: null while nothing waits, element 0
     * "Nothing" when no feed was found, otherwise element 0 is the feed's name.
     */
    public static String[] RSSInfo_Strings = null;
    /**
     * In mode 3 the click handler reads index 4 as the article link, so when set it needs at least
     * five elements.
     */
    public static String[] RSS_NowView = null;
    /**
     * The tick indexes RSS_RSSURL, RSS_link and RSS_title with the same RSS_ViewPoint, which is
     * bounded only by RSS_title.size(), so the other two must be at least as long.
     */
    public static List<String> RSS_RSSURL = new ArrayList<>();
    public static List<String[]> RSS_RSSInfos = new ArrayList<>();
    public static List<String> RSS_title = new ArrayList<>();
    public static List<String> RSS_link = new ArrayList<>();
    public static List<String> RSS_pubDate = new ArrayList<>();
    public static List<String> RSS_enclosure = new ArrayList<>();
    /**
     * A copy taken when a set is ready, so it keeps the last finished set while RSS_Download
     * clears and refills the live lists.
     */
    public static List<String> RSS_title_DownloadChange = new ArrayList<>();

    /**
     * The held screen lock, or null; onDestroy releases it and sets it back to null.
     */
    public static PowerManager.WakeLock DisplayWakeLock = null;

    private SharedPreferences Settings;
    /**
     * The base ends in '/', so "forecast/daily?" and "weather?" are appended straight to it;
     * WeatherKey is sent as the appid parameter.
     */
    private String WeatherURL;
    private String WeatherKey;

    private TextView ClockText;
    private TextView WeatherText;
    private TextView WeekText;
    private MarqueeView Ticker;
    // モード0～2で次に表示する記事
    private int RSS_ViewPoint = 0;
    // 追加中のフィードのURL
    private String RSSInfo_URL = "";
    /**
     * Non-null while the notice is on screen, so the tick does not open a second copy every
     * second.
     */
    private AlertDialog YahooPass_Dialog = null;
    /**
     * Kept so that onDestroy cancels the very broadcast the alarm was set with.
     */
    private PendingIntent NoSleep_PendingIntent;

    /**
     * A main-looper handler, so every tick touches the views on the UI thread.
     */
    private final Handler ClockHandler = new Handler(Looper.getMainLooper());
    private final Runnable ClockTimerTask = new Runnable() {
        @Override
        public void run() {
            // The work runs first and the delay is taken from the clock after it, e.g. finishing
            // at 12.250 s waits 750 ms and fires at 13.000 s; exactly on a boundary the full 1000
            // ms is waited.
            ClockTimerTask_Run();
            // 次の秒の変わり目に再実行
            ClockHandler.postDelayed(this, 1000 - System.currentTimeMillis() % 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MarqueeView がレイアウト前に読む値
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        PublicTemp_displayMetrics_widthPixels = displayMetrics.widthPixels;
        dp_scale = displayMetrics.density;
        sp_scale = displayMetrics.scaledDensity;

        // Settings are read before the layout and before the first tick, so the ticker mode and
        // feed list are in place when the tick first uses them.
        Settings_Load();

        setContentView(R.layout.activity_main);
        ClockText = findViewById(R.id.ClockText);
        WeatherText = findViewById(R.id.WeatherText);
        WeekText = findViewById(R.id.WeekText);
        Ticker = findViewById(R.id.Ticker);

        // タップで表示中の記事を開く
        Ticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = "";
                // In mode 3 the ticker plays all articles in one run, so the link cannot come from
                // its text; the article on screen is taken from RSS_NowView instead.
                if (PublicTemp_RSSScroll == 3) {
                    if (RSS_NowView != null && RSS_NowView[4] != null) {
                        link = RSS_NowView[4];
                    }
                } else {
                    // "top/=/url/=/title" のurl部分
                    String[] parts = Ticker.getText2().toString().split("/=/", 3);
                    // The limit of 3 keeps a title that itself holds "/=/" whole in parts[2], e.g.
                    // "News/=/u/=/A/=/B" gives the link "u"; fewer than three parts means no
                    // article text, and the link stays empty.
                    if (parts.length == 3) {
                        link = parts[1];
                    }
                }
                // With an empty link no intent is started, so a tap on an empty ticker does
                // nothing.
                if (!link.equals("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
            }
        });
        // 長押しでフィードを追加
        Ticker.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                RSSInfo_Dialog();
                // Returning true consumes the long press, so the click handler above does not also
                // run.
                return true;
            }
        });

        // The answer arrives asynchronously and nothing waits for it; Weather_Download checks the
        // permission again every time it is due.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        // 約1分ごとに NoSleep_AlarmReceiver が画面のロックを更新
        NoSleep_PendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, NoSleep_AlarmReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 60 * 1000, NoSleep_PendingIntent);

        // Posted rather than called, so the first tick runs after onCreate and the rest of
        // start-up have returned to the looper.
        ClockHandler.post(ClockTimerTask);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only when the tick sound is enabled in settings and no thread is alive from an earlier
        // start.
        if (PublicTemp_SecondHand == 1 && PublicTemp_SecondHandClass_Thread == null) {
            // 起動前にLoadを指示(前回のUnloadで止まらないように)
            PublicTemp_SecondHandMediaPlayer_Switch = 0;
            PublicTemp_SecondHandClass_Thread = new SecondHandClass(this);
            PublicTemp_SecondHandClass_Thread.start();
        }
    }

    @Override
    protected void onStop() {
        // 秒針音をUnloadし、Threadも停止
        PublicTemp_SecondHandMediaPlayer_Switch = 1;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The callback is removed first, so no tick runs against views that are being torn down.
        ClockHandler.removeCallbacks(ClockTimerTask);
        Ticker.clearMarquee();
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(NoSleep_PendingIntent);
        // Released here because the alarm that would renew it has just been cancelled.
        if (DisplayWakeLock != null) {
            DisplayWakeLock.release();
            DisplayWakeLock = null;
        }
        super.onDestroy();
    }

    private void Settings_Load() {
        // Kept in a field because RSSList_Save writes the feed list back to the same preferences
        // file.
        Settings = getSharedPreferences("ClockLike", MODE_PRIVATE);
        PublicTemp_SecondHand = Settings.getInt("SecondHand", 1);
        PublicTemp_SecondHand_Volume = Settings.getInt("SecondHand_Volume", 50);
        PublicTemp_RSSScroll = Settings.getInt("RSSScroll", 1);
        PublicTemp_RSSScrollSpeed = Settings.getInt("RSSScrollSpeed", 0);
        PublicTemp_RSS_DescriptionShow = Settings.getInt("RSS_DescriptionShow", 0);
        PublicTemp_PlanBox_DateCustom = Settings.getInt("PlanBox_DateCustom", 0);
        WeatherURL = Settings.getString("WeatherURL", "https://api.openweathermap.org/data/2.5/");
        WeatherKey = Settings.getString("WeatherKey", "");
        // A new list is assigned rather than the old one cleared, so anything still holding the
        // previous list keeps its entries.
        PublicTemp_RSSList = new ArrayList<>();
        try {
            // Stored as a JSON array of three-string arrays {name, URL, enabled flag}; "[]" gives
            // an empty list, and then the tick never starts a feed download.
            JSONArray list = new JSONArray(Settings.getString("RSSList",
                    "[[\"Yahoo!ニュース\",\"https://news.yahoo.co.jp/rss/topics/top-picks.xml\",\"1\"]]"));
            for (int i = 0; i < list.length(); i++) {
                JSONArray entry = list.getJSONArray(i);
                PublicTemp_RSSList.add(new String[]{entry.getString(0), entry.getString(1), entry.getString(2)});
            }
        } catch (JSONException e) {
            // On bad JSON the entries read before the bad one stay in the list and the rest are
            // dropped.
            Log.i("------", e.toString());
        }
    }

    private void RSSList_Save() {
        JSONArray list = new JSONArray();
        for (String[] entry : PublicTemp_RSSList) {
            list.put(new JSONArray(Arrays.asList(entry)));
        }
        // apply() writes in the background; the in-memory list is already current, so nothing here
        // waits for the write.
        Settings.edit().putString("RSSList", list.toString()).apply();
    }

    private void ClockTimerTask_Run() {
        // A new pattern each tick in the device's default locale and zone, so "(E)" is the local
        // weekday name.
        ClockText.setText(new SimpleDateFormat("yyyy/MM/dd (E)\nHH:mm:ss").format(new Date()));
        // One clock reading serves every interval check in this tick, so they all compare against
        // the same instant.
        long time = System.currentTimeMillis();

        // 天気: 3時間ごとに取得
        if (WeatherDownloadOn == 0 && time - ClockTimerTask_WeatherDownloadTime >= 3 * 60 * 60 * 1000L) {
            // With no known location this returns leaving WeatherDownloadOn at 0, so every later
            // tick tries again until a fix exists.
            Weather_Download();
        }
        // 天気: 10分ごとに表示を更新
        if (time - ClockTimerTask_WeatherTime >= 10 * 60 * 1000L) {
            Weather_Show();
            ClockTimerTask_WeatherTime = time;
        }

        // RSS: 15分ごとに取得
        if (RSSDownloadOn == 0 && time - ClockTimerTask_RSSDownloadTime >= 15 * 60 * 1000L) {
            // When no feed is enabled RSS_Download sets nothing, so the tick scans the list again
            // each second.
            RSS_Download();
        }
        if (RSSDownloadChange == 1) {
            RSSDownloadChange = 0;
            RSS_title_DownloadChange = new ArrayList<>(RSS_title);
            // One-at-a-time mode restarts at the first article of the new set.
            RSS_ViewPoint = 0;
            if (PublicTemp_RSSScroll == 3) {
                // 全記事を渡す(MarqueeView が順に流し RSS_NowView を更新する)
                Ticker.setText(RSS_RSSURL, RSS_link, RSS_title, 0);
                Ticker.startMarquee();
            }
        }
        if (PublicTemp_RSSScroll != 3 && MarqueeView.ThreadEnd == 1 && RSS_title.size() > 0) {
            // 一記事ずつ、終わったら次の記事
            if (RSS_ViewPoint >= RSS_title.size()) {
                // E.g. with 3 titles the point runs 0, 1, 2, then the 3 left by the increment
                // below is reset to 0 here.
                RSS_ViewPoint = 0;
            }
            Ticker.setText(RSS_RSSURL.get(RSS_ViewPoint), RSS_link.get(RSS_ViewPoint), RSS_title.get(RSS_ViewPoint), 0);
            Ticker.startMarquee();
            RSS_ViewPoint++;
        }

        // フィードの追加
        if (RSSInfo_Strings != null) {
            if (RSSInfo_Strings[0].equals("Nothing")) {
                Toast.makeText(this, R.string.rss_add_nothing, Toast.LENGTH_LONG).show();
            } else {
                // The feed is stored enabled, under the URL as typed in the dialog, with the name
                // from the check result.
                PublicTemp_RSSList.add(new String[]{RSSInfo_Strings[0], RSSInfo_URL, "1"});
                RSSList_Save();
                // すぐに再取得
                ClockTimerTask_RSSDownloadTime = 0;
            }
            // Cleared on both branches, so each result is handled once.
            RSSInfo_Strings = null;
        }

        if (RSS_YahooPass_DialogShow == 1 && YahooPass_Dialog == null) {
            YahooPass_Dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.rss_yahoo_message)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag records the OK for other code; clearing the dialog
                            // reference lets a later request show the notice again.
                            RSS_YahooPass = 1;
                            RSS_YahooPass_DialogShow = 0;
                            YahooPass_Dialog = null;
                        }
                    })
                    .show();
        }
    }

    /**
     * Needs a known location. The week comes first and the current weather second, as AsyncTask
     * runs them in turn.
     */
    private void Weather_Download() {
        Location location = null;
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Network fix first and GPS only when that has none; only cached fixes are read, no
            // new fix is requested.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
        }
        if (location == null) {
            return;
        }
        // Kept as float, e.g. 35.5 and 139.25 give the query "lat=35.5&lon=139.25".
        NowGot_LocationLatitude = (float) location.getLatitude();
        NowGot_LocationLongitude = (float) location.getLongitude();

        WeatherDownloadOn = 1;
        WeatherWeek_DownloadOn = 1;
        // GpsActivity は空のリストに追加する
        Weather_Week_weather.clear();
        Weather_Week_temperature_min.clear();
        Weather_Week_temperature_max.clear();
        Weather_Week_humidity.clear();
        Weather_Week_pressure.clear();
        Weather_Week_precipitation.clear();
        Weather_Week_windDirection.clear();
        Weather_Week_windSpeed.clear();

        String query = "lat=" + NowGot_LocationLatitude + "&lon=" + NowGot_LocationLongitude;
        // The two requests share the query; the week asks for seven days with cnt=7, both in XML.
        new GpsActivity().execute(WeatherURL + "forecast/daily?" + query + "&cnt=7&mode=xml&appid=" + WeatherKey);
        new GpsActivity().execute(WeatherURL + "weather?" + query + "&mode=xml&appid=" + WeatherKey);
    }

    private void Weather_Show() {
        // Each value passes through Missing_Text with its own marker, e.g. humidity -1000 shows
        // "-" while 0 shows "0".
        WeatherText.setText(getString(R.string.weather_now, Weather_LocationName,
                Missing_Text(Weather_temperature, -1), Missing_Text(Weather_humidity, -1000),
                Missing_Text(Weather_pressure, -1), Missing_Text(Weather_windSpeed, -1),
                Missing_Text(Weather_weather, -1), Weather_LastUpdate));

        StringBuilder week = new StringBuilder();
        // An empty week gives an empty string; trim() drops the newline after the last day.
        for (int i = 0; i < Weather_Week_weather.size(); i++) {
            week.append(getString(R.string.weather_day, Week_Day(i),
                    Missing_Text(Weather_Week_weather.get(i), -1),
                    Missing_Text(Weather_Week_temperature_min.get(i), -1000),
                    Missing_Text(Weather_Week_temperature_max.get(i), -1000),
                    Missing_Text(Weather_Week_precipitation.get(i), -1),
                    Weather_Week_windDirection.get(i),
                    Missing_Text(Weather_Week_windSpeed.get(i), -1),
                    Missing_Text(Weather_Week_humidity.get(i), -1),
                    Missing_Text(Weather_Week_pressure.get(i), -1))).append('\n');
        }
        WeekText.setText(week.toString().trim());
    }

    // 取得できなかった値は "-"
    private static String Missing_Text(Number value, float missing) {
        // floatValue() lets int and float share one test, e.g. Integer -1 and Float -1.0 both
        // match -1; any other value prints through String.valueOf, so 21.5f shows "21.5".
        return value.floatValue() == missing ? "-" : String.valueOf(value);
    }

    // 週間天気の i 日目 (Weather_Week_Day は初日の yyyy/MM/dd/H/m)
    private static String Week_Day(int i) {
        try {
            Calendar calendar = Calendar.getInstance();
            // parse reads only the leading yyyy/MM/dd and ignores the text after it, so the hour
            // and minute parts do not change the day.
            calendar.setTime(new SimpleDateFormat("yyyy/MM/dd", Locale.US).parse(Weather_Week_Day));
            // add rolls across month and year ends.
            calendar.add(Calendar.DAY_OF_MONTH, i);
            return new SimpleDateFormat("MM/dd (E)").format(calendar.getTime());
        } catch (ParseException e) {
            // An empty or unreadable Weather_Week_Day falls back to the day number, e.g. i = 2
            // gives "3".
            return String.valueOf(i + 1);
        }
    }

    /**
     * Starts the RSSClass chain at the first enabled feed; each task starts the next one.
     */
    private void RSS_Download() {
        // Feeds flagged anything other than "1" are skipped; only the first enabled feed is
        // started here.
        for (int K = 0; K < PublicTemp_RSSList.size(); K++) {
            if (PublicTemp_RSSList.get(K)[2].equals("1")) {
                String EndSwitch = "1";
                // EndSwitch tells the task whether any enabled feed follows it: with flags
                // {"0","1","1"} K is 1 and L = 2 is enabled, giving "0"; with {"1","0"} it stays
                // "1".
                for (int L = K + 1; L < PublicTemp_RSSList.size(); L++) {
                    if (PublicTemp_RSSList.get(L)[2].equals("1")) {
                        EndSwitch = "0";
                    }
                }
                RSSDownloadOn = 1;
                // RSSClass は追加していく
                RSS_RSSURL.clear();
                RSS_RSSInfos.clear();
                RSS_title.clear();
                RSS_link.clear();
                RSS_pubDate.clear();
                RSS_enclosure.clear();
                String url = PublicTemp_RSSList.get(K)[1];
                // The URL is passed twice, with the list index K as text between them.
                new RSSClass().execute(url, EndSwitch, String.valueOf(K), url);
                return;
            }
        }
    }

    private void RSSInfo_Dialog() {
        final EditText input = new EditText(this);
        input.setHint("https://");
        new AlertDialog.Builder(this)
                .setTitle(R.string.rss_add_title)
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RSSInfo_URL = input.getText().toString().trim();
                        // Cleared before the check starts, so the tick does not take an older
                        // result for this URL.
                        RSSInfo_Strings = null;
                        new RSSInfoClass().execute(RSSInfo_URL);
                    }
                })
                .show();
    }

    /**
     * Joins two byte arrays, a first; a may be null.
     */
    public static byte[] BytesJoin(byte[] a, byte[] b) {
        // A null a returns b itself, not a copy; b must not be null.
        if (a == null) {
            return b;
        }
        // E.g. a of 2 bytes and b of 3 give 5 bytes, with b at indexes 2 to 4.
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    /**
     * A feed date (RFC 822 pubDate, ISO 8601 dc:date or Atom updated) in the device's local time
     * as yyyy/MM/dd HH:mm, like GpsActivity.WeatherDateFormatChange. Text that matches none of
     * the forms is returned unchanged.
     */
    public static String DateFormatChange(String _result) {
        // Tried in order and the first that parses wins; Locale.US lets English day and month
        // names parse on any device.
        String[] formats = {"EEE, d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm:ss Z",
                "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mmXXX"};
        for (String format : formats) {
            try {
                // XXX also accepts "Z", and parse stops at the end of a match, so trailing text
                // after a full date is ignored.
                Date date = new SimpleDateFormat(format, Locale.US).parse(_result.trim());
                // Formatted in the device's zone, so a +0900 time read on a UTC device comes out
                // nine hours earlier.
                return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(date);
            } catch (ParseException e) {
            }
        }
        return _result;
    }
}
