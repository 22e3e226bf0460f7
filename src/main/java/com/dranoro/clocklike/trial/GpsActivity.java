/*
 * Fetches a weather document over HTTP on a background thread and copies its fields into static
 * state on MainActivity. doInBackground reads the whole body at the URL given as the first
 * parameter and decodes it as UTF-8. It also records in GpsActivity_WeatherSwitch whether that URL
 * asked for current conditions or a daily forecast. onPostExecute stores the raw text in
 * MainActivity.WeatherResponce and walks it with an XmlPullParser, taking the current-conditions
 * branch or the forecast branch according to that switch. The current branch writes single values
 * such as temperature, humidity and location, the forecast branch appends one entry per <time>
 * element to the Weather_Week_* lists, and each path ends by resetting MainActivity's download
 * flags.
 */
package com.dranoro.clocklike.trial;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Runs with one URL string; the String handed to onPostExecute is the response body, or the empty
 * literal when no bytes could be read or decoded.
 */
public class GpsActivity extends AsyncTask<String, Void, String> {
    /**
     * Written in doInBackground from the URL text and read in onPostExecute to pick the parsing
     * branch.
     */
    private int GpsActivity_WeatherSwitch = 0;
    //0:現在 1:週間

    @Override
    protected String doInBackground(String... _params) {
        HttpURLConnection con = null;
        // Stays null until the first non-empty chunk arrives, which is how the code after the try
        // tells "nothing read" apart from a body; the first BytesJoin call therefore receives null
        // as the bytes gathered so far.
        byte[] result = null;

        // Any failure here, from a malformed URL to a connection or read error, lands in the catch
        // below; bytes already gathered in result are kept, so a read that breaks midway still
        // returns the part received.
        try {
            URL url  = new URL(_params[0]);

            // Starts each call from 0, so a URL containing neither marker below is parsed as
            // current conditions.
            GpsActivity_WeatherSwitch = 0;
            // Only the marker text in the URL decides the branch: "weather?" picks current
            // conditions, "forecast/daily?" picks the daily forecast, and the first test wins if
            // both appear.
            if ( _params[0].indexOf("weather?") != -1 ) {
                //URLに"weather"が含まれている場合
                //現在
                GpsActivity_WeatherSwitch = 0;

            } else if ( _params[0].indexOf("forecast/daily?") != -1 ) {
                //URLに"forecast/daily"が含まれている場合
                //１週間
                GpsActivity_WeatherSwitch = 1;

            }

            //URLに接続
            con = (HttpURLConnection)url.openConnection();

            //InputStreamから1024バイトずつ読み込んで連結する
            InputStream in = con.getInputStream();
            while (true) {
                // A fresh 1024-byte buffer each pass; read may fill fewer bytes than that, so only
                // the first size bytes are meaningful.
                byte[] buffer = new byte[1024];
                int size = in.read(buffer);
                // -1 marks the end of the stream and is the only way out of this loop apart from
                // an exception.
                if(size == -1){
                    break;
                }
                // A zero-length read adds nothing and the loop simply reads again.
                if(size != 0){
                    // Copying exactly size bytes keeps the unused tail of the buffer out of the
                    // result; a final read of 300 bytes contributes 300 bytes, not 1024.
                    byte[] mBuffer = new byte[size];
                    System.arraycopy(buffer,0,mBuffer,0,size);
                    // result is replaced by whatever BytesJoin returns for the bytes so far plus
                    // this chunk.
                    result = MainActivity.BytesJoin(result, mBuffer);
                }

            }

        }
        catch(Exception e) {
            // The stack trace is only printed; the method still goes on to return whatever bytes
            // were read before the failure.
            e.printStackTrace();
        }
        finally {
            // con is still null if the URL could not be built or openConnection failed, so
            // disconnect is only called on a connection that was opened.
            if (con != null) {
                con.disconnect();
            }

        }

        // result is non-null only when at least one byte was read, so the decoded string is never
        // empty; every other path returns the empty literal.
        if (result != null) {
            try {
                return new String(result, "utf-8");
            } catch (Exception e) {
                // new String with a charset name declares UnsupportedEncodingException; if it is
                // raised the body is dropped and treated like no response.
                return "";
            }
        }
        return "";
    }


    /**
     * Every exit path below sets the relevant download flag back to 0, whether parsing succeeded,
     * threw, or there was no body at all.
     */
    @Override
    public void onPostExecute(String _result) {
        // The raw text is kept on MainActivity before parsing, so it stays there even when the
        // parse below fails.
        MainActivity.WeatherResponce = _result;
        // doInBackground returns the empty literal for no response or a failed decode; this test
        // sends that case to the final else, which resets the flags without parsing.
        if ( MainActivity.WeatherResponce != "" ) {
            // 0 means current conditions; any other value, which doInBackground can only set to 1,
            // goes to the weekly branch.
            if ( GpsActivity_WeatherSwitch == 0 ) {
                //現在の天気
                Log.i ("------","現在の気象情報取得");
                Log.i ("------", "WeatherResponce:" + MainActivity.WeatherResponce);
                //取得した値を反映
                try {
                    //XMLPullParser利用開始****
                    XmlPullParser xmlpullparser = Xml.newPullParser();
                    StringReader sReader = new StringReader(MainActivity.WeatherResponce);
                    xmlpullparser.setInput(sReader);

                    // This loop handles each element when its start tag is reached and reads data
                    // only from attributes, never from text content; end tags and text events are
                    // passed over.
                    int eventType = xmlpullparser.getEventType();

                    String cityName = "";
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                // Elements are matched by name wherever they sit in the document,
                                // not by their parent, so a repeated element name overwrites the
                                // value stored by an earlier one.
                                if (xmlpullparser.getName() != null) {
                                    if (xmlpullparser.getName().equals("city")) {
                                        cityName = xmlpullparser.getAttributeValue(null, "name");
                                        // A missing and an empty name attribute are handled alike:
                                        // both clear the stored location name.
                                        if (cityName == null) {
                                            MainActivity.Weather_LocationName = "";
                                        } else if (cityName.equals("")) {
                                            MainActivity.Weather_LocationName = "";
                                        } else {
                                            MainActivity.Weather_LocationName = cityName;
                                        }
                                    } else if (xmlpullparser.getName().equals("temperature")) {
                                        // A missing or empty value stores -1 as the current
                                        // temperature.
                                        String cityTemp = xmlpullparser.getAttributeValue(null, "value");
                                        if (cityTemp == null) {
                                            MainActivity.Weather_temperature = -1;
                                        } else if (cityTemp.equals("")){
                                            MainActivity.Weather_temperature = -1;
                                        } else {
                                            // The reading is shifted down by 273 and rounded
                                            // half-up to one decimal; going through String.valueOf
                                            // gives BigDecimal the float's short decimal form
                                            // instead of its full binary expansion. A value of
                                            // 293.46 becomes about 20.46 and is stored as 20.5. A
                                            // non-numeric value makes parseFloat throw, which ends
                                            // the whole parse in the catch below.
                                            MainActivity.Weather_temperature = new BigDecimal(String.valueOf(Float.parseFloat(cityTemp) - 273f)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                                        }

                                        // min and max are only converted and logged, neither is
                                        // stored on MainActivity, and -1000.0 is logged when an
                                        // attribute is missing or empty.
                                        String cityMinimum = xmlpullparser.getAttributeValue(null, "min");
                                        if (cityMinimum == null) {
                                            cityMinimum = "-1000.0";
                                        } else if (cityMinimum.equals("")) {
                                            cityMinimum = "-1000.0";
                                        } else {
                                            cityMinimum = new BigDecimal(String.valueOf(Float.parseFloat(cityMinimum) - 273f)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "";
                                        }
                                        Log.i ("------","最低気温:" + cityMinimum);
                                        String cityMaximum = xmlpullparser.getAttributeValue(null, "max");
                                        if (cityMaximum == null) {
                                            cityMaximum = "-1000.0";
                                        } else if (cityMaximum.equals("")){
                                            cityMaximum = "-1000.0";
                                        } else {
                                            cityMaximum = new BigDecimal(String.valueOf(Float.parseFloat(cityMaximum) - 273f)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue() + "";
                                        }
                                        Log.i ("------","最高気温:" + cityMaximum);
                                    } else if (xmlpullparser.getName().equals("humidity")) {
                                        String cityHumidity = xmlpullparser.getAttributeValue(null, "value");
                                        if (cityHumidity == null) {
                                            MainActivity.Weather_humidity = -1000;
                                        } else if (cityHumidity.equals("")) {
                                            MainActivity.Weather_humidity = -1000;
                                        } else {
                                            // Humidity is truncated toward zero, so 64.9 is stored
                                            // as 64; a missing or empty value stores -1000 here,
                                            // whereas the weekly branch uses -1.
                                            MainActivity.Weather_humidity = (int) Float.parseFloat(cityHumidity);
                                        }
                                    } else if (xmlpullparser.getName().equals("pressure")) {
                                        String cityPressure = xmlpullparser.getAttributeValue(null, "value");
                                        if (cityPressure == null) {
                                            MainActivity.Weather_pressure = -1;
                                        } else if (cityPressure.equals("")) {
                                            MainActivity.Weather_pressure = -1;
                                        } else {
                                            // Pressure is truncated to a whole number the same
                                            // way, so 1013.7 becomes 1013.
                                            MainActivity.Weather_pressure = (int) Float.parseFloat(cityPressure);
                                        }
                                    } else if (xmlpullparser.getName().equals("weather")) {
                                        // The icon text loses its last character and the rest must
                                        // parse as an integer, so a value like "10d" is stored as
                                        // 10; a one-character or non-numeric prefix throws and
                                        // ends the parse.
                                        String cityWeather = xmlpullparser.getAttributeValue(null, "icon");
                                        if (cityWeather == null) {
                                            MainActivity.Weather_weather = -1;
                                        } else if (cityWeather.equals("")) {
                                            MainActivity.Weather_weather = -1;
                                        } else {
                                            //最後の文字の末尾をアルファベットから除いて数値とする
                                            MainActivity.Weather_weather = Integer.parseInt(cityWeather.substring(0, cityWeather.length() - 1));
                                        }
                                    } else if (xmlpullparser.getName().equals("wind")) {
                                        //<wind>の直後に続く<speed>の開始タグを読み取る
                                        // nextTag passes over whitespace between <wind> and <speed>.
                                        eventType = xmlpullparser.nextTag();
                                        // Reads each consecutive <speed> start tag; next() after a
                                        // self-closing <speed/> lands on its end tag, which stops
                                        // the loop. If the tag after <wind> is not <speed>, the
                                        // loop does not run and that tag is stepped over by the
                                        // next() at the bottom of the outer loop without being
                                        // dispatched. nextTag itself throws on non-whitespace
                                        // text, ending the parse.
                                        while (eventType == XmlPullParser.START_TAG && xmlpullparser.getName().equals("speed")) {
                                            String citySpeed = xmlpullparser.getAttributeValue(null, "value");
                                            if (citySpeed == null) {
                                                MainActivity.Weather_windSpeed = -1;
                                            } else if (citySpeed.equals("")) {
                                                MainActivity.Weather_windSpeed = -1;
                                            } else {
                                                // Wind speed is kept as a float without rounding.
                                                MainActivity.Weather_windSpeed = Float.parseFloat(citySpeed);
                                            }
                                            eventType = xmlpullparser.next();
                                        }
                                    } else if (xmlpullparser.getName().equals("coord")) {
                                        // When the response has no usable coordinate, the
                                        // longitude and latitude last obtained on the device
                                        // (NowGot_*) are used instead, each attribute falling back
                                        // on its own.
                                        String city_Location_lon = xmlpullparser.getAttributeValue(null, "lon");
                                        if (city_Location_lon == null) {
                                            MainActivity.Weather_Location_lon = MainActivity.NowGot_LocationLongitude;
                                        } else if (city_Location_lon.equals("")) {
                                            MainActivity.Weather_Location_lon = MainActivity.NowGot_LocationLongitude;
                                        } else {
                                            MainActivity.Weather_Location_lon = Float.parseFloat(city_Location_lon);
                                        }
                                        String city_Location_lat = xmlpullparser.getAttributeValue(null, "lat");
                                        if (city_Location_lat == null) {
                                            MainActivity.Weather_Location_lat = MainActivity.NowGot_LocationLatitude;
                                        } else if (city_Location_lat.equals("")) {
                                            MainActivity.Weather_Location_lat = MainActivity.NowGot_LocationLatitude;
                                        } else {
                                            MainActivity.Weather_Location_lat = Float.parseFloat(city_Location_lat);
                                        }
                                    } else if (xmlpullparser.getName().equals("lastupdate")) {
                                        //最終アップデート
                                        String city_LastUpdate = xmlpullparser.getAttributeValue(null, "value");
                                        if (city_LastUpdate == null) {
                                            MainActivity.Weather_LastUpdate = "";
                                        } else if (city_LastUpdate.equals("")) {
                                            MainActivity.Weather_LastUpdate = "";
                                        } else {
                                            // Only a non-empty timestamp goes through
                                            // WeatherDateFormatChange; if that cannot parse it,
                                            // the raw attribute text is stored as is.
                                            MainActivity.Weather_LastUpdate = WeatherDateFormatChange(city_LastUpdate);
                                        }
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        // This call is what moves the loop forward for every case; after the wind
                        // branch it steps on from wherever that inner loop stopped.
                        eventType = xmlpullparser.next();
                    }

                    // Reached only when the whole document parsed: the weather time is stamped ten
                    // minutes (600 000 ms) in the past and the download time at now.
                    MainActivity.ClockTimerTask_WeatherTime = System.currentTimeMillis() - 10 * 60 * 1000;
                    MainActivity.ClockTimerTask_WeatherDownloadTime = System.currentTimeMillis();
                    // WeatherDownloadOn goes back to 0 on success, on a parse failure and when no
                    // body arrived.
                    MainActivity.WeatherDownloadOn = 0;
                }catch (Exception e) {
                    // On a parse failure only the download stamp moves: 3*60*60*1000 is 10 800 000
                    // ms, and adding 10 000 places it 10 790 000 ms, ten seconds short of three
                    // hours, in the past. Fields assigned before the failing element keep their
                    // new values.
                    MainActivity.ClockTimerTask_WeatherDownloadTime = System.currentTimeMillis() - 3 * 60 * 60 * 1000 + 10 * 1000;
                    MainActivity.WeatherDownloadOn = 0;
                    Log.i ("------",e.toString());
                }
            } else {
                //１週間の天気

                Log.i ("------","週間の気象情報取得");
                Log.i ("------", "WeatherResponce:" + MainActivity.WeatherResponce);
                //取得した値を反映

                try {
                    //XMLPullParser利用開始****
                    XmlPullParser xmlpullparser = Xml.newPullParser();
                    StringReader sReader = new StringReader(MainActivity.WeatherResponce);
                    xmlpullparser.setInput(sReader);

                    int eventType = xmlpullparser.getEventType();

                    //最後に読み取ったタグ名
                    String tagName = "";
                    // DayNumber counts <time> elements, starting at -1 so the first one gets index
                    // 0; -1 also marks that the first day has not been seen yet.
                    int DayNumber = -1;
                    String dayName = "";
                    //日付に付け加える現在時刻の取得用
                    Calendar calendar = Calendar.getInstance();
                    int year;
                    int month;
                    int day;
                    int hour;
                    int minute;

                    // At the top level this branch acts only on <location> and <forecast>; inside
                    // <forecast> its own loops advance the parser, and the next() at the bottom
                    // steps past the closing tag they stop on.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.START_DOCUMENT:
                                break;

                            case XmlPullParser.START_TAG:
                                if (tagName != null) {
                                    if (xmlpullparser.getName().equals("location")) {
                                        //</location>まで読み飛ばす
                                        while (eventType != XmlPullParser.END_TAG || !xmlpullparser.getName().equals("location")) {
                                            // Everything inside <location> is skipped; the loop
                                            // stops on </location>, which the outer next() then
                                            // passes.
                                            eventType = xmlpullparser.next();
                                        }
                                    } else if (xmlpullparser.getName().equals("forecast")) {
                                        // The forecast loop starts on the <forecast> start tag
                                        // itself and runs until </forecast>; getName returns null
                                        // for text events, which is why tagName is checked before
                                        // use.
                                        ForecastWhile:
                                        while (true) {
                                            if (eventType == XmlPullParser.END_TAG && xmlpullparser.getName().equals("forecast")) {
                                                break ForecastWhile;
                                            }
                                            tagName = xmlpullparser.getName();
                                            if (tagName != null && xmlpullparser.getName().equals("time") ) {
                                                // The day attribute decides the label saved for this
                                                // entry; a missing or empty value falls back to the
                                                // current moment.
                                                dayName = xmlpullparser.getAttributeValue(null, "day");
                                                if (dayName == null) {
                                                    //日付が取得できない場合は現在時刻を使う
                                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                                    year = calendar.get(Calendar.YEAR);
                                                    month = calendar.get(Calendar.MONTH) + 1;
                                                    day = calendar.get(Calendar.DAY_OF_MONTH);
                                                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                                                    minute = calendar.get(Calendar.MINUTE);
                                                    // Built as year/month/day/hour/minute with no zero
                                                    // padding; Calendar.MONTH counts from 0, hence the
                                                    // +1.
                                                    dayName = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(hour) + "/" + String.valueOf(minute);
                                                } else if (dayName.equals("")) {
                                                    //日付が取得できない場合は現在時刻を使う
                                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                                    year = calendar.get(Calendar.YEAR);
                                                    month = calendar.get(Calendar.MONTH) + 1;
                                                    day = calendar.get(Calendar.DAY_OF_MONTH);
                                                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                                                    minute = calendar.get(Calendar.MINUTE);
                                                    dayName = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(hour) + "/" + String.valueOf(minute);
                                                } else {
                                                    //取得した日付をフォーマットに合わせ、現在の時刻を連結する
                                                    calendar.setTimeInMillis(System.currentTimeMillis());
                                                    hour = calendar.get(Calendar.HOUR_OF_DAY);
                                                    minute = calendar.get(Calendar.MINUTE);
                                                    // With a day present, the label is the day as
                                                    // yyyy/MM/dd, zero-padded unlike the fallback,
                                                    // followed by the device's current hour and minute,
                                                    // e.g. "/9/5" at 09:05.
                                                    dayName = WeatherDayFormatChange(dayName) + "/" + String.valueOf(hour) + "/" + String.valueOf(minute);
                                                }
                                                // Only the first <time> sets the week's day label
                                                // and the stamp of this download.
                                                if (DayNumber == -1) {
                                                    MainActivity.Weather_Week_Day = dayName;
                                                    MainActivity.WeatherWeek_DownloadOn_Time = System.currentTimeMillis();
                                                }
                                                Log.i ("------","日付:" + dayName + " <<");
                                                // DayNumber indexes the entries appended below only
                                                // when all eight lists were empty when the parse
                                                // started; this method appends to them but never
                                                // clears them.
                                                DayNumber++;
                                                // Each day first gets the values the branches below
                                                // also use for missing attributes, so a field absent
                                                // from this <time> keeps them: -1 for weather,
                                                // humidity, pressure, precipitation and wind speed,
                                                // -1000 for both temperatures, and an empty wind
                                                // direction.
                                                MainActivity.Weather_Week_weather.add(-1);
                                                MainActivity.Weather_Week_temperature_min.add(-1000f);
                                                MainActivity.Weather_Week_temperature_max.add(-1000f);
                                                MainActivity.Weather_Week_humidity.add(-1);
                                                MainActivity.Weather_Week_pressure.add(-1);
                                                MainActivity.Weather_Week_precipitation.add(-1f);
                                                MainActivity.Weather_Week_windDirection.add("");
                                                MainActivity.Weather_Week_windSpeed.add(-1f);//meters/sec

                                                //<time>内の各要素を読み取り、</time>で終了する
                                                WeatherValue:
                                                while (true) {
                                                    // Starts on the <time> start tag itself, which
                                                    // matches none of the names below, then handles only
                                                    // start tags of child elements until </time>.
                                                    if (eventType == XmlPullParser.START_TAG) {
                                                        try {
                                                            tagName = xmlpullparser.getName();
                                                            if (tagName != null) {
                                                                if (xmlpullparser.getName().equals("symbol")) {
                                                                    String cityWeather = xmlpullparser.getAttributeValue(null, "var");
                                                                    if (cityWeather == null) {
                                                                        MainActivity.Weather_Week_weather.set(DayNumber, -1);
                                                                    } else if (cityWeather.equals("")) {
                                                                        MainActivity.Weather_Week_weather.set(DayNumber, -1);
                                                                    } else {
                                                                        // Same rule as the current icon, read from the var
                                                                        // attribute: the last character is dropped, so "04n"
                                                                        // is stored as 4.
                                                                        MainActivity.Weather_Week_weather.set(DayNumber, Integer.parseInt(cityWeather.substring(0, cityWeather.length() - 1)));
                                                                    }
                                                                    Log.i ("------","天気:" + MainActivity.Weather_Week_weather.get(DayNumber));
                                                                } else if (xmlpullparser.getName().equals("temperature")) {
                                                                    // The min and max attributes of one <temperature>
                                                                    // fill both lists, each shifted down by 273 and
                                                                    // rounded half-up to one decimal as in the current
                                                                    // branch.
                                                                    String cityTemp = xmlpullparser.getAttributeValue(null, "min");
                                                                    if (cityTemp == null) {
                                                                        MainActivity.Weather_Week_temperature_min.set(DayNumber, -1000f);
                                                                    } else if (cityTemp.equals("")) {
                                                                        MainActivity.Weather_Week_temperature_min.set(DayNumber, -1000f);
                                                                    } else {
                                                                        MainActivity.Weather_Week_temperature_min.set(DayNumber, new BigDecimal(String.valueOf(Float.parseFloat(cityTemp) - 273f)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
                                                                    }
                                                                    Log.i("------", "最低気温:" + MainActivity.Weather_Week_temperature_min.get(DayNumber));

                                                                    cityTemp = xmlpullparser.getAttributeValue(null, "max");
                                                                    if (cityTemp == null) {
                                                                        MainActivity.Weather_Week_temperature_max.set(DayNumber, -1000f);
                                                                    } else if (cityTemp.equals("")) {
                                                                        MainActivity.Weather_Week_temperature_max.set(DayNumber, -1000f);
                                                                    } else {
                                                                        MainActivity.Weather_Week_temperature_max.set(DayNumber, new BigDecimal(String.valueOf(Float.parseFloat(cityTemp) - 273f)).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue());
                                                                    }
                                                                    Log.i("------", "最高気温:" + MainActivity.Weather_Week_temperature_max.get(DayNumber));
                                                                } else if (xmlpullparser.getName().equals("pressure")) {
                                                                    String cityPressure = xmlpullparser.getAttributeValue(null, "value");
                                                                    if (cityPressure == null) {
                                                                        MainActivity.Weather_Week_pressure.set(DayNumber, -1);
                                                                    } else if (cityPressure.equals("")) {
                                                                        MainActivity.Weather_Week_pressure.set(DayNumber, -1);
                                                                    } else {
                                                                        // Pressure is truncated toward zero before being
                                                                        // stored.
                                                                        MainActivity.Weather_Week_pressure.set(DayNumber, (int) Float.parseFloat(cityPressure));
                                                                    }
                                                                    Log.i("------", "気圧:" + MainActivity.Weather_Week_pressure.get(DayNumber));
                                                                } else if (xmlpullparser.getName().equals("humidity")) {
                                                                    String cityHumidity = xmlpullparser.getAttributeValue(null, "value");
                                                                    if (cityHumidity == null) {
                                                                        MainActivity.Weather_Week_humidity.set(DayNumber, -1);
                                                                    } else if (cityHumidity.equals("")) {
                                                                        MainActivity.Weather_Week_humidity.set(DayNumber, -1);
                                                                    } else {
                                                                        MainActivity.Weather_Week_humidity.set(DayNumber, (int) Float.parseFloat(cityHumidity));
                                                                    }
                                                                    Log.i("------", "湿度:" + MainActivity.Weather_Week_humidity.get(DayNumber));
                                                                } else if (xmlpullparser.getName().equals("precipitation")) {
                                                                    String cityPrecipitation = xmlpullparser.getAttributeValue(null, "value");
                                                                    if (cityPrecipitation == null) {
                                                                        MainActivity.Weather_Week_precipitation.set(DayNumber, -1f);
                                                                    } else if (cityPrecipitation.equals("")) {
                                                                        MainActivity.Weather_Week_precipitation.set(DayNumber, -1f);
                                                                    } else {
                                                                        // Precipitation is cut to a whole number before
                                                                        // being stored as a float, so 2.75 becomes 2.0 and
                                                                        // anything below 1 becomes 0.0.
                                                                        MainActivity.Weather_Week_precipitation.set(DayNumber, (float) (int) Float.parseFloat(cityPrecipitation));
                                                                    }
                                                                    Log.i("------", "降水量:" + MainActivity.Weather_Week_precipitation.get(DayNumber));
                                                                } else if (xmlpullparser.getName().equals("windDirection")) {
                                                                    // The degree value is mapped to one of sixteen
                                                                    // compass labels, each covering 22.5 degrees centred
                                                                    // on its point, with 北 split across both ends of the
                                                                    // range; 45 falls in 33.75 to 56.25 and gives 北東,
                                                                    // while 200 gives 南南西.
                                                                    String cityDirection = xmlpullparser.getAttributeValue(null, "deg");
                                                                    String WindDirection = "";
                                                                    if (cityDirection == null) {
                                                                        WindDirection = "";
                                                                    } else if (cityDirection.equals("")) {
                                                                        WindDirection = "";
                                                                    } else {
                                                                        WindDirection = cityDirection;
                                                                    }
                                                                    // parseFloat runs even when deg is missing or empty,
                                                                    // so those cases throw; the catch below logs it and
                                                                    // the day keeps the empty direction added earlier. A
                                                                    // number outside 0 to 360 matches no range, and the
                                                                    // raw deg text is stored.
                                                                    float f = Float.parseFloat(cityDirection);
                                                                    if (0 <= f && f < 11.25) {
                                                                        WindDirection = "北";
                                                                    } else if (11.25 <= f && f < 33.75) {
                                                                        WindDirection = "北北東";
                                                                    } else if (33.75 <= f && f < 56.25) {
                                                                        WindDirection = "北東";
                                                                    } else if (56.25 <= f && f < 78.75) {
                                                                        WindDirection = "東北東";
                                                                    } else if (78.75 <= f && f < 101.25) {
                                                                        WindDirection = "東";
                                                                    } else if (101.25 <= f && f < 123.75) {
                                                                        WindDirection = "東南東";
                                                                    } else if (123.75 <= f && f < 146.25) {
                                                                        WindDirection = "南東";
                                                                    } else if (146.25 <= f && f < 168.75) {
                                                                        WindDirection = "南南東";
                                                                    } else if (168.75 <= f && f < 191.25) {
                                                                        WindDirection = "南";
                                                                    } else if (191.25 <= f && f < 213.75) {
                                                                        WindDirection = "南南西";
                                                                    } else if (213.75 <= f && f < 236.25) {
                                                                        WindDirection = "南西";
                                                                    } else if (236.25 <= f && f < 258.75) {
                                                                        WindDirection = "西南西";
                                                                    } else if (258.75 <= f && f < 281.25) {
                                                                        WindDirection = "西";
                                                                    } else if (281.25 <= f && f < 303.75) {
                                                                        WindDirection = "西北西";
                                                                    } else if (303.75 <= f && f < 326.25) {
                                                                        WindDirection = "北西";
                                                                    } else if (326.25 <= f && f < 348.75) {
                                                                        WindDirection = "北北西";
                                                                    } else if (348.75 <= f && f <= 360) {
                                                                        WindDirection = "北";
                                                                    }
                                                                    MainActivity.Weather_Week_windDirection.set(DayNumber, WindDirection);
                                                                    Log.i("------", "風向:" + MainActivity.Weather_Week_windDirection.get(DayNumber));
                                                                } else if (xmlpullparser.getName().equals("windSpeed")) {
                                                                    String cityWindSpeed = xmlpullparser.getAttributeValue(null, "mps");
                                                                    if (cityWindSpeed == null) {
                                                                        MainActivity.Weather_Week_windSpeed.set(DayNumber,-1f);
                                                                    } else if (cityWindSpeed.equals("")) {
                                                                        MainActivity.Weather_Week_windSpeed.set(DayNumber,-1f);
                                                                    } else {
                                                                        // The mps attribute is cut to a whole number like
                                                                        // precipitation, so 3.6 becomes 3.0; the current
                                                                        // branch keeps its wind speed unrounded.
                                                                        MainActivity.Weather_Week_windSpeed.set(DayNumber,(float) (int) Float.parseFloat(cityWindSpeed));
                                                                    }
                                                                    Log.i("------", "風速:" + MainActivity.Weather_Week_windSpeed.get(DayNumber));
                                                                }

                                                            }
                                                        } catch (Exception e) {
                                                            // A bad value in one child element is logged and
                                                            // only that element is lost; the loop goes on with
                                                            // the rest of the day, unlike the current branch,
                                                            // where one failure ends the parse.
                                                            Log.i ("------",e.toString());
                                                        }
                                                    } else {

                                                        // Only </time> ends the inner loop; text events and
                                                        // other end tags fall through to next().
                                                        if(eventType == XmlPullParser.END_TAG && xmlpullparser.getName().equals("time")) {
                                                            Log.i ("------", ">>");
                                                            break WeatherValue;
                                                        }

                                                    }
                                                    eventType = xmlpullparser.next();
                                                }

                                            }
                                            // Moves past </time> or any event outside a <time>;
                                            // the check at the top of the loop then catches
                                            // </forecast> when it comes.
                                            eventType = xmlpullparser.next();

                                        }
                                    }

                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        eventType = xmlpullparser.next();
                    }

                    // Only WeatherWeek_DownloadOn is cleared here; the weekly branch leaves the
                    // current-conditions stamps untouched.
                    MainActivity.WeatherWeek_DownloadOn = 0;
                }catch (Exception e){
                    // A body that fails to parse clears the weekly flag too.
                    MainActivity.WeatherWeek_DownloadOn = 0;
                    Log.i ("------",e.toString());
                }

            }

        } else {
            //取得できなかった場合は終了周期時間を短く変更
            MainActivity.ClockTimerTask_WeatherDownloadTime = System.currentTimeMillis() - 3 * 60 * 60 * 1000 + 10 * 1000;
            // With no body, the switch is not consulted, so both flags are cleared because either
            // kind of request may be the one that came back empty.
            MainActivity.WeatherDownloadOn = 0;
            MainActivity.WeatherWeek_DownloadOn = 0;
        }
    }

    /**
     * Turns a "yyyy-MM-dd'T'HH:mm:ss" UTC timestamp into "yyyy/MM/dd HH:mm" in the device's
     * default zone and locale, dropping the seconds. DateFormat.parse(String) reads from the start
     * of the text and ignores anything after the pattern, so the appended " UTC" is never used and
     * the zone comes from setTimeZone. Text that doesn't match is returned unchanged. A time of
     * 06:30:00 in the input shows as 15:30 on a device nine hours ahead of UTC.
     */
    public static String WeatherDateFormatChange(String _result ) {
        try {
            SimpleDateFormat input   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date      = input.parse(_result + " " + "UTC");
            // No zone is set on this formatter, so it formats in the device's default zone.
            SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            _result = output.format(date);
        } catch (ParseException e) {
        }
        //UTCの日時を端末のタイムゾーンで表示し直す
        return _result;
    }

    /**
     * Reduces a "yyyy-MM-dd" day to zero-padded "yyyy/MM/dd"; the weekly branch appends the
     * current hour and minute to the result.
     */
    public static String WeatherDayFormatChange(String _result ) {
        try {
            SimpleDateFormat input   = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            input.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The day is parsed as midnight UTC and formatted in UTC too, so it stays the same day
            // in every device zone. Unparsable input is returned unchanged.
            Date date      = input.parse(_result + " " + "UTC");
            SimpleDateFormat output = new SimpleDateFormat("yyyy/MM/dd");
            output.setTimeZone(TimeZone.getTimeZone("UTC"));
            _result = output.format(date);
        } catch (ParseException e) {
        }
        return _result;
    }
}
