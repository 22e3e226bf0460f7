/*
 * Fetches a feed and keeps only its channel-level details: the title, link, description and date
 * seen before the first item or entry. doInBackground reads the whole body in chunks, and
 * onPostExecute, on the UI thread, decodes and parses it. The result goes to
 * MainActivity.RSSInfo_Strings as {title, link, description, updated}. A parse failure stores
 * {"Nothing", "", "", ""}, while a null body or a document without items leaves RSSInfo_Strings
 * unchanged.
 */
package com.dranoro.clocklike.trial;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/**
 * Takes a single parameter, the feed URL in params[0].
 */
public class RSSInfoClass extends AsyncTask<String,Void,byte[]> {
    @Override
    protected byte[] doInBackground(String... params){
        HttpURLConnection connection = null;
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection)url.openConnection();
            // A network failure or an error status throws here, and the method then returns null.
            InputStream in = connection.getInputStream();

            byte[] read_byte = null;
            // Chunks of up to 1024 bytes are copied to exact-size arrays and joined by BytesJoin
            // onto the bytes read so far; an empty body leaves read_byte null.
            while (true) {
                byte[] bfline = new byte[1024];
                int readsize = in.read(bfline);
                if (readsize == -1) {
                    break;
                } else if (readsize<=1024) {
                    // 0バイトの読み込みは除く
                    if (readsize != 0) {
                        // ここに追加
                        byte[] myByteArrayTemp = new byte[readsize];
                        System.arraycopy(bfline, 0, myByteArrayTemp, 0, myByteArrayTemp.length);
                        read_byte = MainActivity.BytesJoin(read_byte,myByteArrayTemp);
                    }
                }
                else{
                    // ここに追加
                    byte[] myByteArrayTemp = new byte[readsize];
                    System.arraycopy(bfline, 0, myByteArrayTemp, 0, myByteArrayTemp.length);
                    read_byte = MainActivity.BytesJoin(read_byte,myByteArrayTemp);
                }
            }

            if (read_byte!=null) {
                return read_byte;
            }
            else{
                return null;
            }

        } catch (Exception e) {
            // Failures are only printed; the null result makes onPostExecute do nothing.
            e.printStackTrace();
        } finally {
            if (connection != null){
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Parses only up to the first item or entry and returns as soon as one opens.
     */
    @Override
    public void onPostExecute(byte[] byteHtml) {

        Log.d("------","RSSInfo取得");

        // onPostExecute上でアクセス等する場合はここに記述
        if (byteHtml != null) {

            // Any exception from decoding or parsing, including nextText on an element with
            // children, lands in the catch that stores the fallback values.
            try{
                // 最後にXmlPullParser
                XmlPullParser parser;

                // byte --> String
                String xmlString = new String(byteHtml, "utf-8");

                // 文字コードを取得
                parser = Xml.newPullParser();
                parser.setInput(new StringReader(xmlString));

                //convert
                // Encoding probe. A declared encoding other than utf-8 or utf-16 re-decodes the
                // bytes, and any exception keeps the UTF-8 decoding.
                try {
                    String TempEncoding = "utf-8";
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (parser.getInputEncoding() == null) {
                            eventType = parser.next();
                        } else {
                            TempEncoding = parser.getInputEncoding();
                            if (TempEncoding != null) {
                                TempEncoding = TempEncoding.toLowerCase();
                            }
                            break;
                        }
                    }
                    if (TempEncoding.equals("utf-16") || TempEncoding.equals("utf-8")) {
                    } else {
                        xmlString = new String(byteHtml, TempEncoding);
                    }
                } catch (Exception ex) {
                }

                // 本番
                parser = Xml.newPullParser();
                // A second parser starts again from the first event, using the string the probe
                // may have re-decoded.
                parser.setInput(new StringReader(xmlString));

                int eventType2 = parser.getEventType();

                String title = "";
                String link = "";
                String updated = "";
                String description = "";

                String TempContentString = "";

                // Each field keeps the last value seen for its tag, so a repeated channel title
                // overwrites the earlier one.
                while (eventType2 != XmlPullParser.END_DOCUMENT) {
                    if (eventType2 == XmlPullParser.START_DOCUMENT
                            || eventType2 == XmlPullParser.END_DOCUMENT) {
                        //
                    } else {
                        if (eventType2 == XmlPullParser.START_TAG) {
                            if (parser.getName() != null) {
                                String tag_name = parser.getName();
                                if (tag_name != null) {
                                    tag_name = tag_name.toLowerCase();
                                }
                                // Values gathered up to here, possibly still empty strings, are
                                // stored in the same order as RSS_RSSInfo in RSSClass.
                                if (tag_name.equals("item") || tag_name.equals("entry")) {
                                    // 最初のitemまでの情報を保存
                                    MainActivity.RSSInfo_Strings = new String[]{title, link, description, updated};
                                    return;
                                } else if (tag_name.equals("title")) {
                                    TempContentString = parser.nextText();
                                    if (TempContentString == null || TempContentString.equals("")) {
                                        TempContentString = "";
                                    }
                                    title = TempContentString;
                                } else if (tag_name.equals("link")) {
                                    // The href is read on the start tag, before nextText leaves it.
                                    String TempHref = parser.getAttributeValue(null, "href");
                                    TempContentString = parser.nextText();
                                    if (TempContentString == null || TempContentString.equals("")) {
                                        TempContentString = "";
                                    }
                                    link = TempContentString;
                                    // The href is the fallback for an empty link.
                                    try {
                                        if (link.equals("") ) {
                                            link = TempHref;
                                            if (link == null) {
                                                link = "";
                                            }
                                        }
                                    } catch (Exception ex) {
                                        //null
                                    }
                                } else if (tag_name.equals("description") || tag_name.equals("summary")) {
                                    TempContentString = parser.nextText();
                                    if (TempContentString == null || TempContentString.equals("")) {
                                        TempContentString = "";
                                    }
                                    description = TempContentString;
                                } else if (tag_name.equals("dc:date") || tag_name.equals("pubdate") || tag_name.equals("updated")) {
                                    TempContentString = parser.nextText();
                                    if (TempContentString == null || TempContentString.equals("")) {
                                        TempContentString = "";
                                    } else {
                                        TempContentString = MainActivity.DateFormatChange(TempContentString);
                                    }
                                    updated = TempContentString;
                                }
                            }
                        }
                    }
                    // After nextText the parser sits on the end tag, so next moves past it.
                    eventType2 = parser.next();
                }
            }catch (Exception ex){
                // Fallback values stored when decoding or parsing fails.
                String[] RSSInfo_StringsTemp = new String[4];
                RSSInfo_StringsTemp[0] = "Nothing";
                RSSInfo_StringsTemp[1] = "";
                RSSInfo_StringsTemp[2] = "";
                RSSInfo_StringsTemp[3] = "";
                MainActivity.RSSInfo_Strings = RSSInfo_StringsTemp;
            }
        }
    }
}
