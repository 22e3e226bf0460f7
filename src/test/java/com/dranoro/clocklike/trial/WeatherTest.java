/*
 * Robolectric tests of the weather display: MainActivity requests the current weather and the
 * week's forecast from pages each test puts in Host.pages, and GpsActivity parses a reply into
 * MainActivity's static fields. The display tests start MainActivity with no feeds and idle until
 * WeatherText or WeekText shows the result and the request log holds the expected query. The rule
 * tests skip the activity: fetch runs GpsActivity's doInBackground and onPostExecute in turn on
 * the test thread. The tests then check the fields and the download flags WeatherDownloadOn and
 * WeatherWeek_DownloadOn. Temperatures arrive in kelvin and are shown less 273.
 */
package com.dranoro.clocklike.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Current weather and the week's forecast: MainActivity's requests and display, GpsActivity's parse. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * From this reply the display shows 288.46 - 273 = 15.46 rounded to 15.5 °C, humidity 64.8 cut
     * to 64, pressure 1013.6 cut to 1013, and icon 10 from 10d. Both requests are expected with
     * the same lat 35.5 and lon 139.25 as in coord.
     */
    private static final String CURRENT = "<current><city id=\"1\" name=\"Testville\"><coord lon=\"139.25\" lat=\"35.5\"></coord></city>"
            + "<temperature value=\"288.46\" min=\"281.2\" max=\"290.4\" unit=\"kelvin\"></temperature>"
            + "<humidity value=\"64.8\" unit=\"%\"></humidity><pressure value=\"1013.6\" unit=\"hPa\"></pressure>"
            + "<wind><speed value=\"3.6\" unit=\"m/s\"></speed><direction value=\"200\"></direction></wind>"
            + "<weather icon=\"10d\"></weather><lastupdate value=\"2026-12-15T03:00:00\"></lastupdate></current>";

    @Rule
    public final Host host = new Host();

    /**
     * One forecast day: attributes lets a caller add or leave out its date, and deg sets the wind
     * direction. With these values a line shows min 281.2 - 273 = 8.2 and max 290.4 - 273 = 17.4
     * °C, rain 2.7 and wind 5.9 cut to 2.0 and 5.0, humidity 70 and pressure 1016.
     */
    private static String day(String attributes, String deg) {
        return "<time" + attributes + "><symbol var=\"10d\"></symbol><precipitation value=\"2.7\"></precipitation>"
                + "<windDirection deg=\"" + deg + "\"></windDirection><windSpeed mps=\"5.9\"></windSpeed>"
                + "<temperature day=\"288\" min=\"281.2\" max=\"290.4\"></temperature>"
                + "<pressure value=\"1016.5\"></pressure><humidity value=\"70.9\"></humidity></time>";
    }

    /**
     * Wraps the days in weatherdata with a location name and latitude.
     */
    private static String week(String... days) {
        return "<weatherdata><location><name>Testville</name><location latitude=\"35.5\"></location></location>"
                + "<forecast>" + String.join("", days) + "</forecast></weatherdata>";
    }

    /** Runs one GpsActivity on the reply that the server gives at path, as AsyncTask would. */
    private static void fetch(String path, String reply) {
        // Calling both halves directly keeps the parse on the test thread, so the results are in
        // MainActivity's statics as soon as fetch returns.
        Host.pages.put(path, reply);
        GpsActivity task = new GpsActivity();
        task.onPostExecute(task.doInBackground(Host.url(path + "?lat=1&lon=2")));
    }

    @Test
    public void currentWeatherIsShown() throws Exception {
        Host.pages.put("/data/2.5/weather", CURRENT);
        // No feeds, so the weather is the only download to wait for.
        TextView weather = Host.start("[]").findViewById(R.id.WeatherText);
        Host.idleUntil(() -> weather.getText().toString().contains("Testville"));
        assertEquals("Testville 15.5°C humidity 64% 1013 hPa wind 3.6 m/s icon 10 (" + GpsActivity.WeatherDateFormatChange("2026-12-15T03:00:00") + ")",
                weather.getText().toString());
        // The current-weather request is expected with lat 35.5, lon 139.25, mode=xml and
        // appid=KEY.
        assertTrue(Host.requests.contains("/data/2.5/weather?lat=35.5&lon=139.25&mode=xml&appid=KEY"));
    }

    @Test
    public void weekIsShownOneLineADay() throws Exception {
        Host.pages.put("/data/2.5/weather", CURRENT);
        Host.pages.put("/data/2.5/forecast/daily", week(day(" day=\"2026-12-15\"", "200"), day(" day=\"2026-12-16\"", "0")));
        TextView week = Host.start("[]").findViewById(R.id.WeekText);
        // Waits until the parsed week and its text are both there.
        Host.idleUntil(() -> !MainActivity.Weather_Week_weather.isEmpty() && week.getText().length() > 0);
        String[] lines = week.getText().toString().split("\n");
        // One line per day of the reply.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].endsWith("icon 10 8.2 / 17.4°C rain 2.0 mm wind 南南西 5.0 m/s 70% 1016 hPa"));
        assertTrue(lines[1], lines[1].contains("wind 北 5.0 m/s"));
        assertTrue(Host.requests.contains("/data/2.5/forecast/daily?lat=35.5&lon=139.25&cnt=7&mode=xml&appid=KEY"));
    }

    @Test
    public void currentWeatherRules() {
        // The reply's coord is empty, so the location fields are expected to take these device
        // coordinates.
        MainActivity.NowGot_LocationLatitude = 35.5f;
        MainActivity.NowGot_LocationLongitude = 139.25f;
        MainActivity.WeatherDownloadOn = 1;
        // half-up rounding after -273, truncated humidity and pressure, coord from the device
        fetch("/weather", "<current><city name=\"\"><coord></coord></city><temperature value=\"273.25\"></temperature>"
                + "<humidity value=\"64.8\"></humidity><pressure value=\"1013.6\"></pressure></current>");
        // 273.25 - 273 = 0.25, rounded half up to 0.3.
        assertEquals(0.3f, MainActivity.Weather_temperature, 0);
        assertEquals(64, MainActivity.Weather_humidity);
        assertEquals(1013, MainActivity.Weather_pressure);
        assertEquals(139.25f, MainActivity.Weather_Location_lon, 0);
        assertEquals(35.5f, MainActivity.Weather_Location_lat, 0);
        assertEquals("", MainActivity.Weather_LocationName);
        assertEquals(0, MainActivity.WeatherDownloadOn);
        // ClockTimerTask_WeatherTime is expected at least 10 minutes in the past after this parse.
        assertTrue(System.currentTimeMillis() - MainActivity.ClockTimerTask_WeatherTime >= 10 * 60 * 1000);

        // a one-character icon ends the parse: what follows is not read, and a retry comes in about 10 s
        MainActivity.WeatherDownloadOn = 1;
        fetch("/weather", "<current><weather icon=\"d\"></weather><lastupdate value=\"2026-12-15T03:00:00\"></lastupdate></current>");
        assertEquals("", MainActivity.Weather_LastUpdate);
        // The flag is cleared even on this early end.
        assertEquals(0, MainActivity.WeatherDownloadOn);
        assertRetryIn10s();

        // whitespace between <wind> and <speed> is passed over, and what follows is still read
        fetch("/weather", "<current><wind>\n  <speed value=\"3.6\"></speed>\n</wind><lastupdate value=\"2026-12-15T03:00:00\"></lastupdate></current>");
        // Weather_LastUpdate is the lastupdate value as WeatherDateFormatChange gives it.
        assertEquals(3.6f, MainActivity.Weather_windSpeed, 0);
        assertEquals(GpsActivity.WeatherDateFormatChange("2026-12-15T03:00:00"), MainActivity.Weather_LastUpdate);
    }

    @Test
    public void weekRules() {
        // Four days: only the second has a date, and deg runs 0, 11.25, 350, 400.
        fetch("/forecast/daily", week(day("", "0"), day(" day=\"2026-12-16\"", "11.25"), day("", "350"), day("", "400")));
        // a first day without its date takes the current time, unpadded y/M/d/H/m
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to get the month as written.
        assertTrue(MainActivity.Weather_Week_Day, MainActivity.Weather_Week_Day.startsWith(
                now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1) + "/" + now.get(Calendar.DAY_OF_MONTH) + "/"));
        // wind points wrap at north; a degree outside 0–360 stays as given
        assertEquals(Arrays.asList("北", "北北東", "北", "400"), MainActivity.Weather_Week_windDirection);
        // The first day's values are cut to whole numbers: 2.7 to 2.0, 5.9 to 5.0, 70.9 to 70 and
        // 1016.5 to 1016.
        assertEquals(2.0f, MainActivity.Weather_Week_precipitation.get(0), 0);
        assertEquals(5.0f, MainActivity.Weather_Week_windSpeed.get(0), 0);
        assertEquals(70, (int) MainActivity.Weather_Week_humidity.get(0));
        assertEquals(1016, (int) MainActivity.Weather_Week_pressure.get(0));
        // Each day's icon is the number in its symbol, 10 from 10d.
        assertEquals(10, (int) MainActivity.Weather_Week_weather.get(3));
        assertEquals(0, MainActivity.WeatherWeek_DownloadOn);

        // a malformed body clears the flag as well
        MainActivity.WeatherWeek_DownloadOn = 1;
        // Without </symbol> the XML is no longer well formed.
        fetch("/forecast/daily", week(day("", "0")).replace("</symbol>", ""));
        assertEquals(0, MainActivity.WeatherWeek_DownloadOn);
    }

    @Test
    public void emptyReplyRetriesIn10sWithBothFlagsCleared() {
        // Both flags are raised first, so the test sees the empty reply clear them.
        MainActivity.WeatherDownloadOn = 1;
        MainActivity.WeatherWeek_DownloadOn = 1;
        fetch("/weather", "");
        assertEquals(0, MainActivity.WeatherDownloadOn);
        assertEquals(0, MainActivity.WeatherWeek_DownloadOn);
        assertRetryIn10s();
    }

    private static void assertRetryIn10s() {
        // The retry is expected where ClockTimerTask_WeatherDownloadTime plus 3 hours (10,800,000
        // ms) lies 9 to 10 s ahead. For example, a time set to now - 10,800,000 + 10,000 ms gives
        // 10,000 ms at once and just under it a few ms later.
        long due = MainActivity.ClockTimerTask_WeatherDownloadTime + 3 * 60 * 60 * 1000 - System.currentTimeMillis();
        assertTrue(String.valueOf(due), due > 9000 && due <= 10000);
    }
}
