/*
 * Downloads one RSS or Atom feed in the background, parses its items on the UI thread and appends
 * them to the shared lists in MainActivity, then starts the task for the next enabled feed.
 * doInBackground takes four strings: the URL to fetch, the end flag (1 for the last feed), this
 * feed's index in PublicTemp_RSSList, and the URL recorded with each item. onPostExecute fills
 * per-task lists and copies them into the MainActivity lists with addAll. It then either launches
 * the next RSSClass or, on the last feed, compares titles with RSS_title_DownloadChange and resets
 * the download timers. Each task is started only from the previous one's onPostExecute, so feeds
 * are fetched one at a time in list order and the shared lists fill in that order.
 */
package com.dranoro.clocklike.trial;

import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * One instance handles one feed; an AsyncTask can be executed only once, so each step of the chain
 * creates a new RSSClass.
 */
public class RSSClass extends AsyncTask<String,Void,byte[]> {

    /**
     * Index of this feed in PublicTemp_RSSList, parsed from params[2]; the search for the next
     * feed starts after it.
     */
    private int sort = 0;
    /**
     * 1 when this is the last enabled feed of the chain, parsed from params[1]; it selects the
     * finishing branch of onPostExecute.
     */
    private int EndSwitch = 0;
    /**
     * URL stored with every parsed item in RSS_RSSURL and compared in the connection-failure
     * check; the chain passes the same URL here as in params[0].
     */
    private String TempRSS_RSSURL = "";

    // マルチThread時のデータ保持
    private List<String> RSS_RSSURL = new ArrayList<>();
    /**
     * Per-task parallel lists: index i of each list belongs to the same feed item. After parsing
     * they are appended to the MainActivity lists of the same names.
     */
    private List<String[]> RSS_RSSInfos = new ArrayList<>();
    private List<String> RSS_title = new ArrayList<>();
    private List<String> RSS_link= new ArrayList<>() ;
    private List<String> RSS_pubDate = new ArrayList<>();
    private List<String> RSS_enclosure = new ArrayList<>();

    /**
     * Runs off the UI thread and returns the whole response body, or null when the body is empty
     * or any exception occurs; onPostExecute treats both nulls the same way.
     */
    @Override protected byte[] doInBackground(String... params){
        // cast String to int
        EndSwitch = Integer.parseInt(params[1]);
        sort = Integer.parseInt(params[2]);
        TempRSS_RSSURL = params[3];

        HttpURLConnection connection = null;
        try {
            // params[0] is the address actually fetched; params[3] is only recorded.
            URL url = new URL(params[0]);
            connection = (HttpURLConnection)url.openConnection();
            // getInputStream performs the request, so a network failure or an error status throws
            // here and ends in the catch below.
            InputStream in = connection.getInputStream();
            byte[] read_byte = null;
            // Reads in chunks of up to 1024 bytes until read returns -1. Each chunk is copied into
            // an array of its exact size and passed to BytesJoin with the bytes gathered so far,
            // and its result becomes the new accumulated array. For example, reads of 1024, 1024
            // and 452 bytes give one 2500-byte result.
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
            // read_byte stays null when the stream ends before any byte arrives, so an empty body
            // returns null.
            if (read_byte!=null) {
                return read_byte;
            }
            else{
                return null;
            }

        } catch (Exception e) {
            // yahooへの接続失敗時にダイアログ表示を指示
            if (MainActivity.RSS_YahooPass == 0){
                // Sets the dialog flag only when RSS_YahooPass is 0, the message reports a peer
                // close or an aborted SSL handshake, this task's recorded URL is the fixed feed
                // URL, and PublicTemp_RSSList holds exactly one entry. Every other failure, one
                // without a message included, is only logged.
                if(e.getMessage() != null && ((e.getMessage().indexOf("Connection closed by peer")!=-1) || (e.getMessage().indexOf("SSL handshake aborted")!=-1))){
                    if (TempRSS_RSSURL.equals("https://news.yahoo.co.jp/rss/topics/top-picks.xml") &&
                            MainActivity.PublicTemp_RSSList.size()==1 &&
                            !MainActivity.PublicTemp_RSSList.get(0).equals("https://news.yahoo.co.jp/rss/topics/top-picks.xml")){
                        MainActivity.RSS_YahooPass_DialogShow = 1;
                    }
                }
            }
            // Every failure reaches the null return below, so onPostExecute still runs and keeps
            // the chain going.
            e.printStackTrace();
        } finally {
            // Disconnect runs on success and failure alike, after the return value has been
            // chosen.
            if (connection != null){
                connection.disconnect();
            }
        }
        return null;
    }//doInBackground end

    /**
     * Runs on the UI thread with the bytes from doInBackground. A null result skips parsing but
     * still reaches the copy and chaining steps, so a failed feed adds no items and the next feed
     * is still started. An exception anywhere in the try, a parse error partway through included,
     * skips both the addAll copy and the chaining, which leaves chainHandedOnFlag false.
     */
    @Override public void onPostExecute(byte[] byteHtml) {

        Log.i("------","RSS取得" + String.valueOf(sort));

        // The per-task lists start empty, so only this feed's items are appended to the shared
        // lists.
        RSS_RSSURL.clear();
        RSS_RSSInfos.clear();
        RSS_title.clear();
        RSS_link.clear();
        RSS_pubDate.clear();
        RSS_enclosure.clear();

        // Set once the chain has been continued or finished; if it is still false at the end, the
        // fallback timing below runs.
        boolean chainHandedOnFlag = false;

        // Channel-level data as {title, link, description, updated}. It is filled when the first
        // item or entry opens, and this one array object is added to RSS_RSSInfos for every item
        // of the feed.
        String[] RSS_RSSInfo = new String[4];

        try{
            // 最後にXmlPullParser
            XmlPullParser parser;

            // A null body skips parsing entirely, so RSS_RSSInfo and every per-task list stay
            // empty.
            if (byteHtml != null){
                // byte --> String
                String xmlString = new String(byteHtml,"utf-8");

                // 文字コードを取得
                parser = Xml.newPullParser();
                // This first parser only serves to find the declared encoding.
                parser.setInput(new StringReader(xmlString));

                //convert
                // Encoding probe. Events are advanced until the parser reports an input encoding,
                // or the document ends. A declared encoding other than utf-8 or utf-16 re-decodes
                // the raw bytes with that charset. Any exception, such as an unknown charset name,
                // silently keeps the UTF-8 string.
                try{
                    String TempEncoding = "utf-8";
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (parser.getInputEncoding() == null){
                            eventType = parser.next();
                        }else{
                            TempEncoding = parser.getInputEncoding();
                            if (TempEncoding != null){
                                TempEncoding = TempEncoding.toLowerCase();
                            }
                            break;
                        }
                    }
                    if (TempEncoding.equals("utf-16") || TempEncoding.equals("utf-8")) {
                    } else {
                        xmlString = new String(byteHtml,TempEncoding);
                    }
                } catch (Exception ex) {
                }

                // 本番
                parser = Xml.newPullParser();
                parser.setInput(new StringReader(xmlString));

                int eventType2 = parser.getEventType();

                // 0 until the first item or entry start tag. Before that, title, link, description
                // and date tags update the channel-level values; afterwards they go to the item
                // fields.
                int RSSInfoSwitch = 0;

                String title = "";
                String link = "";
                String updated = "";
                String description = "";

                // Fields of the item being read; they are cleared when an item or entry start tag
                // opens while ItemTagSwitch is 0.
                String item_title = "";
                String item_link = "";
                String item_updated = "";
                String item_description = "";
                String item_enclosure = "";

                String TempContentString = "";

                // item内のタグを処理済みか(item終了時に0へ戻す)
                int ItemTagSwitch = 0;

                // Walks every parser event. nextText leaves the parser on the matching end tag, so
                // the parser.next call at the bottom steps past it. An element with child elements
                // makes nextText throw, which ends the parse through the outer catch.
                while (eventType2 != XmlPullParser.END_DOCUMENT) {
                    if (eventType2 == XmlPullParser.START_DOCUMENT
                            || eventType2 == XmlPullParser.END_DOCUMENT) {
                        //
                    } else {
                        if (eventType2 == XmlPullParser.START_TAG) {
                            if (parser.getName() != null) {
                                String tag_name = parser.getName();
                                if (tag_name != null){
                                    // Tag names are compared in lower case, so pubDate matches
                                    // pubdate and Item matches item.
                                    tag_name = tag_name.toLowerCase();
                                }
                                if (RSSInfoSwitch == 0){
                                    // The first item or entry copies the channel values into
                                    // RSS_RSSInfo; later channel-level tags no longer reach it.
                                    if (tag_name.equals("item") || tag_name.equals("entry")){
                                        RSSInfoSwitch = 1;
                                        RSS_RSSInfo[0] = title;
                                        RSS_RSSInfo[1] = link;
                                        RSS_RSSInfo[2] = description;
                                        RSS_RSSInfo[3] = updated;
                                    }else if (tag_name.equals("title")) {
                                        TempContentString = parser.nextText();
                                        // Empty or null text becomes an empty string, so the
                                        // stored values are never null.
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }
                                        title = TempContentString;
                                    }else if (tag_name.equals("link")) {
                                        // The href of an Atom-style link is read on the start tag,
                                        // before nextText moves to the end tag.
                                        String TempHref = parser.getAttributeValue(null, "href");
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }
                                        link = TempContentString;
                                        // The href is the fallback for an empty link.
                                        try {
                                            if (link.equals("")) {
                                                link = TempHref;
                                                if (link == null) {
                                                    link = "";
                                                }
                                            }
                                        }catch (Exception ex){
                                            //null
                                        }
                                    }else if (tag_name.equals("description") || tag_name.equals("summary")) {
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }
                                        description = TempContentString;
                                    }else if (tag_name.equals("dc:date") || tag_name.equals("pubdate") || tag_name.equals("updated")) {
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }else{
                                            // Non-empty dates are passed through DateFormatChange
                                            // before being stored; an empty date stays empty.
                                            TempContentString =  MainActivity.DateFormatChange(TempContentString);
                                        }
                                        updated = TempContentString;
                                    }else if (tag_name.equals("date")) {
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }else{
                                            TempContentString =  MainActivity.DateFormatChange(TempContentString);
                                        }
                                        updated = TempContentString;
                                    }
                                } else {
                                    // Only an item or entry start tag seen with no item open
                                    // clears the item fields, so tags inside the item do not reset
                                    // them.
                                    if (ItemTagSwitch == 0){
                                        if (tag_name.equals("item") || tag_name.equals("entry")){
                                            item_title = "";
                                            item_link = "";
                                            item_description = "";
                                            item_updated = "";
                                            item_enclosure = "";
                                        }
                                    }
                                    if (tag_name.equals("title")) {
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }
                                        item_title = TempContentString;
                                        if (ItemTagSwitch == 0){
                                            title = item_title;
                                        }
                                    } else if (tag_name.equals("link")) {
                                        String TempHref = parser.getAttributeValue(null, "href");
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }
                                        item_link = TempContentString;
                                        try {
                                            if (item_link.equals("")) {
                                                item_link = TempHref;
                                                if (item_link == null) {
                                                    item_link = "";
                                                }
                                            }
                                        }catch (Exception ex){
                                            //null
                                        }
                                    } else if (tag_name.equals("description") || tag_name.equals("summary")) {
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }
                                        item_description = TempContentString;
                                    } else if (tag_name.equals("dc:date") || tag_name.equals("pubdate") || tag_name.equals("updated")) {
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }else{
                                            TempContentString =  MainActivity.DateFormatChange(TempContentString);
                                        }
                                        item_updated = TempContentString;
                                    } else if (tag_name.equals("date")) {
                                        TempContentString = parser.nextText();
                                        if (TempContentString ==null || TempContentString.equals("")){
                                            TempContentString ="";
                                        }else{
                                            TempContentString =  MainActivity.DateFormatChange(TempContentString);
                                        }
                                        item_updated = TempContentString;
                                    }
                                    else if (tag_name.equals("enclosure")) {
                                        // An enclosure carries its media address in the url
                                        // attribute rather than in text, so nextText is not
                                        // called; a missing attribute becomes an empty string.
                                        item_enclosure = parser.getAttributeValue(null, "url");
                                        if (item_enclosure ==null || item_enclosure.equals("")){
                                            item_enclosure ="";
                                        }
                                    }

                                    // Any start tag processed in item mode, the item tag itself
                                    // included, marks an item as open.
                                    if (ItemTagSwitch == 0){
                                        ItemTagSwitch = 1;
                                    }
                                }
                            }
                        } else {
                            if (eventType2 == XmlPullParser.END_TAG) {
                                if (parser.getName() != null) {
                                    String tag_name = parser.getName();
                                    if (tag_name != null){
                                        tag_name = tag_name.toLowerCase();
                                    }
                                    // Only a closing item or entry tag with an item open appends a
                                    // row. The URL, info, link, date and enclosure lists each get
                                    // one entry per item.
                                    if (ItemTagSwitch == 1) {
                                        if (tag_name.equals("item") || tag_name.equals("entry")) {
                                            RSS_RSSURL.add(TempRSS_RSSURL);
                                            RSS_RSSInfos.add(RSS_RSSInfo);

                                            if (MainActivity.PublicTemp_RSS_DescriptionShow == 0){
                                                RSS_title.add(item_title);
                                            }else if (MainActivity.PublicTemp_RSS_DescriptionShow == 1){
                                                if (item_description.equals("")){
                                                    RSS_title.add(item_title);
                                                }else{
                                                    RSS_title.add(item_description);
                                                }
                                            }
                                            else if (MainActivity.PublicTemp_RSS_DescriptionShow == 2){
                                                if (item_description.equals("")){
                                                    RSS_title.add(item_title);
                                                }else{
                                                    RSS_title.add("[ " + item_title + " ]" + "　" + item_description);
                                                }
                                            }

                                            RSS_link.add(item_link);
                                            RSS_pubDate.add(item_updated);
                                            RSS_enclosure.add(item_enclosure);
                                            // Closing the item lets the next item start tag clear
                                            // the fields again.
                                            ItemTagSwitch = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    eventType2 = parser.next();
                }
            }

            Log.i("------","EndSwitch = " + String.valueOf(EndSwitch));

            // 配列保存用
            MainActivity.RSS_RSSURL.addAll(RSS_RSSURL);
            // Appending rather than replacing means earlier feeds' items stay ahead of this feed's
            // in the shared lists; nothing here clears them.
            MainActivity.RSS_RSSInfos.addAll(RSS_RSSInfos);
            MainActivity.RSS_title.addAll(RSS_title);
            MainActivity.RSS_link.addAll(RSS_link);
            MainActivity.RSS_pubDate.addAll(RSS_pubDate);
            MainActivity.RSS_enclosure.addAll(RSS_enclosure);

            // Last feed: compare the complete title list with the earlier snapshot, then mark the
            // download as finished.
            if (EndSwitch==1){

                // 変更があるかチェック
                try{
                    boolean RSSTitle_Equal = true;
                    // Titles are compared position by position, and a different count or any
                    // differing string sets RSSDownloadChange to 1. Example: snapshot [A, B] and
                    // new [A, C] stop at index 1. Nothing here sets it back to 0.
                    if (MainActivity.RSS_title_DownloadChange.size() == MainActivity.RSS_title.size()){
                        for(int i = 0; i <= MainActivity.RSS_title_DownloadChange.size()-1; i++){
                            String beforeString = MainActivity.RSS_title_DownloadChange.get(i);
                            String nowString = MainActivity.RSS_title.get(i);
                            if (!beforeString.equals(nowString)){
                                RSSTitle_Equal = false;
                                break;
                            }
                        }
                    }
                    else{
                        RSSTitle_Equal = false;
                    }
                    if (RSSTitle_Equal==false){
                        MainActivity.RSSDownloadChange = 1;
                    }
                }catch (Exception ex){
                    // A null snapshot entry makes equals throw, and the catch also reports a
                    // change.
                    MainActivity.RSSDownloadChange = 1;
                    Log.i("------","RSS_CHANGE_ERR");
                }

                // マルチスレッド終了後の処理
                // 時刻関連調整
                MainActivity.ClockTimerTask_RSSTime = System.currentTimeMillis()-10000;
                // With the line above, RSSTime becomes 10000 ms before now and the download time
                // now; RSSDownloadOn is reset to 0.
                MainActivity.ClockTimerTask_RSSDownloadTime = System.currentTimeMillis();
                MainActivity.RSSDownloadOn = 0;
                chainHandedOnFlag = true;

                Log.i("------","RSS_CHANGE=" + String.valueOf(MainActivity.RSSDownloadChange));
            }
            else {
                // Not the last feed: find the last enabled entry (column 2 equal to "1") at or
                // after sort. Only if it lies beyond sort is the next enabled entry started, with
                // end flag 1 when it is that last one. Example: entries 0, 2 and 5 enabled and
                // sort 0 give last 5, so entry 2 starts with flag 0; from sort 2, entry 5 starts
                // with flag 1.
                int GetTrueEndSwitch = -1;
                for(int K = sort; K <= MainActivity.PublicTemp_RSSList.size()-1; K++){
                    // Null entries are skipped; column 1 of an entry holds the URL passed as both
                    // params[0] and params[3].
                    if (MainActivity.PublicTemp_RSSList.get(K)!=null && MainActivity.PublicTemp_RSSList.get(K)[2].equals("1")){
                        GetTrueEndSwitch = K;
                    }
                }
                if (GetTrueEndSwitch >= sort + 1){
                    for(int K = sort + 1; K <= MainActivity.PublicTemp_RSSList.size()-1; K++){
                        if (MainActivity.PublicTemp_RSSList.get(K)!=null && MainActivity.PublicTemp_RSSList.get(K)[2].equals("1")){
                            if (GetTrueEndSwitch == K){
                                // K is passed as the new task's sort, so its search continues
                                // after this entry.
                                new RSSClass().execute(MainActivity.PublicTemp_RSSList.get(K)[1],"1",String.valueOf(K),MainActivity.PublicTemp_RSSList.get(K)[1]);
                            }
                            else{
                                new RSSClass().execute(MainActivity.PublicTemp_RSSList.get(K)[1],"0",String.valueOf(K),MainActivity.PublicTemp_RSSList.get(K)[1]);
                            }
                            // 次のRSS取得を開始済み
                            chainHandedOnFlag = true;
                            // Only the first enabled entry after sort is started.
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Parse and copy errors are only logged; chainHandedOnFlag stays false, so the
            // fallback below runs.
            Log.i("------",ex.toString());
        }

        // error対策
        if (chainHandedOnFlag == false){
            // Runs when no later enabled feed exists or an exception occurred. RSSTime becomes
            // 100000 ms before now, the download time 870000 ms after now, and RSSDownloadOn is
            // reset to 0 as in the finishing branch.
            MainActivity.ClockTimerTask_RSSTime = System.currentTimeMillis()-100000;
            MainActivity.ClockTimerTask_RSSDownloadTime = System.currentTimeMillis() + 870000;
            MainActivity.RSSDownloadOn = 0;
        }
    }//onPostExecute end
}//RSSClass end
