/*
 * Robolectric tests of the news ticker across MainActivity, RSSClass, RSSInfoClass and
 * MarqueeView, fed by the bodies each test puts in Host.pages under a path and reaches through
 * Host.url. Most tests do one of two things. Some start MainActivity with a feed list in the JSON
 * form of [name, URL, enabled flag] entries and idle the main looper until MainActivity's static
 * lists show the result. Others run RSSClass directly through download and read the same static
 * fields. Those statics, such as RSS_title, RSSDownloadOn and the PublicTemp_ settings, carry the
 * results from the code under test to the assertions. The TLS test installs a URL stream handler
 * factory, which the JVM allows once, and steers its failures through the static tlsFailure.
 */
package com.dranoro.clocklike.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.EditText;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The news ticker: feeds downloaded in turn, shown, opened, added, and the connection warning. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    /**
     * Two items: a1 has a description and a pubDate at +0900, and a2 has neither, so a2's date is
     * expected as "" and in description mode 1 a2 keeps its title. 07:30 at +0900 is 22:30 UTC the
     * day before, which is why the expected date is built from 2026-12-14T22:30:00Z.
     */
    private static final String RSS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
            + "<title>A News</title><link>http://a/</link>"
            + "<item><title>a1</title><link>http://a/1</link><description>about a1</description>"
            + "<pubDate>Tue, 15 Dec 2026 07:30:00 +0900</pubDate></item>"
            + "<item><title>a2</title><link>http://a/2</link></item></channel></rss>";
    /**
     * One Atom entry whose link is self-closing and whose updated time is already UTC; the feed
     * has the title C, which is the name expected for an added feed.
     */
    private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>C</title>"
            + "<entry><title>c1</title><link href=\"http://c/1\"/><updated>2026-12-15T00:20:00Z</updated></entry></feed>";
    /**
     * An https URL, so its requests go through the stream handler that aClosedConnectionIsToldOnce
     * installs, whose connections never connect and fail on every read.
     */
    private static final String YAHOO = "https://news.yahoo.co.jp/rss/topics/top-picks.xml";

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() {
        // Every test can reach /a.rss and /c.atom; /b.rss is never put here, and the first test
        // expects it never to be requested because its flag is 0.
        Host.pages.put("/a.rss", RSS);
        Host.pages.put("/c.atom", ATOM);
    }

    /**
     * Builds the feed list that Host.start takes: each path and flag pair becomes ["feed<i>", URL,
     * flag], with i the index in the arguments, so the names go feed0, feed2, feed4. For example
     * feeds("/a.rss", "1", "/b.rss", "0") gives [["feed0","<URL of /a.rss>","1"], ["feed2","<URL
     * of /b.rss>","0"]], the comma and space coming from List.toString. An odd number of arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    private static String feeds(String... pathsAndFlags) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < pathsAndFlags.length; i += 2) {
            entries.add("[\"feed" + i + "\",\"" + Host.url(pathsAndFlags[i]) + "\",\"" + pathsAndFlags[i + 1] + "\"]");
        }
        return entries.toString();
    }

    /**
     * Turns an instant into the device's zone as yyyy/MM/dd HH:mm, the form the date assertions
     * expect, so they hold in whatever zone the tests run in; in a +09:00 zone
     * 2026-12-14T22:30:00Z gives 2026/12/15 07:30.
     */
    private static String local(String instant) {
        return ZonedDateTime.parse(instant).withZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"));
    }

    @Test
    public void enabledFeedsReachTheTickerInOrderAndATapOpensTheShownItem() throws Exception {
        // Three feeds, the middle one disabled with flag 0.
        MainActivity activity = Host.start(feeds("/a.rss", "1", "/b.rss", "0", "/c.atom", "1"));
        MarqueeView ticker = activity.findViewById(R.id.Ticker);
        // Waits for a's two items and c's one; the disabled /b.rss adds none.
        Host.idleUntil(() -> MainActivity.RSS_title_DownloadChange.size() == 3);
        assertEquals(Arrays.asList("a1", "a2", "c1"), MainActivity.RSS_title);
        assertEquals(Arrays.asList("http://a/1", "http://a/2", "http://c/1"), MainActivity.RSS_link);
        assertEquals(Arrays.asList(local("2026-12-14T22:30:00Z"), "", local("2026-12-15T00:20:00Z")), MainActivity.RSS_pubDate);
        // RSS_RSSURL holds, item by item, the feed the item came from, so both of a's items carry
        // the /a.rss URL.
        assertEquals(Arrays.asList(Host.url("/a.rss"), Host.url("/a.rss"), Host.url("/c.atom")), MainActivity.RSS_RSSURL);
        // The request log is the failure message, so a failed run shows what was fetched.
        assertFalse(Host.requests.toString(), Host.requests.toString().contains("/b.rss"));

        // getText2 joins feed URL, item link and title with /=/; the first item shown is a1, and a
        // tap must open that same link in an ACTION_VIEW intent.
        assertEquals(Host.url("/a.rss") + "/=/http://a/1/=/a1", ticker.getText2());
        ticker.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://a/1", opened.getDataString());
    }

    @Test
    public void wholeListScrollsInMode3AndATapOpensTheItemItPublishes() throws Exception {
        // The scroll mode is saved before the start, so it is already there when MainActivity
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("ClockLike", Context.MODE_PRIVATE).edit().putInt("RSSScroll", 3).commit();
        MainActivity activity = Host.start(feeds("/c.atom", "1", "/a.rss", "1"));
        // Seven fields are expected for c1, the first entry of the first feed: the feed's URL and
        // title C, an empty field, the entry's title and link, its local date and a last empty
        // field.
        Host.idleUntil(() -> MainActivity.RSS_NowView != null);
        assertEquals(Arrays.asList(Host.url("/c.atom"), "C", "", "c1", "http://c/1", local("2026-12-15T00:20:00Z"), ""),
                Arrays.asList(MainActivity.RSS_NowView));
        // In mode 3 a tap opens the link of the record published in RSS_NowView, here c1's.
        activity.findViewById(R.id.Ticker).performClick();
        assertEquals("http://c/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Adds a feed through the UI: a long press on the ticker opens a dialog whose view is an
     * EditText, the URL goes in and the positive button is pressed; callers then idle until the
     * download's result shows.
     */
    private static AlertDialog addFeed(MainActivity activity, String path) {
        activity.findViewById(R.id.Ticker).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(Host.url(path));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void anAddedFeedIsKeptAndItsItemsReachTheTicker() throws Exception {
        // Starts with no feeds, so the added one is the only entry.
        MainActivity activity = Host.start("[]");
        addFeed(activity, "/c.atom");
        Host.idleUntil(() -> MainActivity.RSS_title_DownloadChange.contains("c1"));
        // The kept entry takes the feed's own title C as its name and is enabled with 1.
        assertEquals(Arrays.asList("C", Host.url("/c.atom"), "1"), Arrays.asList(MainActivity.PublicTemp_RSSList.get(0)));
        String saved = activity.getSharedPreferences("ClockLike", Context.MODE_PRIVATE).getString("RSSList", "");
        // The list is saved under RSSList with every / of the URL written as \/.
        assertEquals("[[\"C\",\"" + Host.url("/c.atom").replace("/", "\\/") + "\",\"1\"]]", saved);
    }

    @Test
    public void aPageThatIsNoFeedAddsNothing() throws Exception {
        // A body that is neither RSS nor Atom.
        Host.pages.put("/page", "just text");
        MainActivity activity = Host.start("[]");
        addFeed(activity, "/page");
        Host.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The rss_add_nothing toast comes, the list stays empty and RSSInfo_Strings stays null, so
        // no feed information was taken.
        assertEquals(activity.getString(R.string.rss_add_nothing), ShadowToast.getTextOfLatestToast());
        assertTrue(MainActivity.PublicTemp_RSSList.isEmpty());
        assertNull(MainActivity.RSSInfo_Strings);
    }

    /** What the device's TLS layer reports in aClosedConnectionIsToldOnce. */
    private static IOException tlsFailure;

    @Test
    public void aClosedConnectionIsToldOnce() throws Exception {
        // the device's TLS layer, as it reports a failure
        try {
            // URL.setURLStreamHandlerFactory can be set once per JVM and throws an Error on a
            // second call, which is caught below. Returning null for every protocol but https
            // keeps the default handlers, so the http pages still load. Every https connection
            // does nothing on connect and disconnect and throws the current tlsFailure when its
            // body is read.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    // HttpURLConnection leaves connect, disconnect and usingProxy abstract, so
                    // each has to be given even though only getInputStream matters here.
                    return new HttpURLConnection(url) {
                        @Override
                        public java.io.InputStream getInputStream() throws IOException {
                            // Read at each call, so the test can change the failure between
                            // downloads without a second factory.
                            throw tlsFailure;
                        }

                        @Override
                        public void connect() {
                        }

                        @Override
                        public void disconnect() {
                        }

                        @Override
                        public boolean usingProxy() {
                            return false;
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier run in this JVM
        }
        // a failure without a message is only logged
        tlsFailure = new IOException();
        // One enabled feed at the https URL, so every download of it fails.
        MainActivity activity = Host.start("[[\"Yahoo\",\"" + YAHOO + "\",\"1\"]]");
        // A download has ended, with RSSDownloadOn back to 0, and the next one has been timed,
        // with ClockTimerTask_RSSDownloadTime nonzero.
        Host.idleUntil(() -> MainActivity.RSSDownloadOn == 0 && MainActivity.ClockTimerTask_RSSDownloadTime != 0);
        // A failure with no message shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The closed-connection failure; zeroing the next download time brings on another
        // download, which this time raises the dialog.
        tlsFailure = new SSLException("Read error: Connection closed by peer");
        MainActivity.ClockTimerTask_RSSDownloadTime = 0;
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // the next failure, while the dialog is up, shows no other
        Host.idleUntil(() -> MainActivity.RSSDownloadOn == 0);
        MainActivity.ClockTimerTask_RSSDownloadTime = 0;
        Host.idleUntil(() -> MainActivity.RSSDownloadOn == 0 && MainActivity.ClockTimerTask_RSSDownloadTime != 0);
        // A second more of main-looper time gives any dialog the last failure would post the
        // chance to come up before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.rss_yahoo_message), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button is expected to leave RSS_YahooPass at 1 and
        // RSS_YahooPass_DialogShow at 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, MainActivity.RSS_YahooPass);
        assertEquals(0, MainActivity.RSS_YahooPass_DialogShow);
    }

    /** Runs the chain from the first feed of PublicTemp_RSSList, as MainActivity starts it. */
    private static void download(String... pathsAndFlags) throws Exception {
        // Every entry gets an empty name; titles are cleared so the assertions see only this
        // download's, and RSSDownloadOn is raised before the task starts.
        MainActivity.PublicTemp_RSSList.clear();
        for (int i = 0; i < pathsAndFlags.length; i += 2) {
            MainActivity.PublicTemp_RSSList.add(new String[]{"", Host.url(pathsAndFlags[i]), pathsAndFlags[i + 1]});
        }
        MainActivity.RSS_title.clear();
        MainActivity.RSSDownloadOn = 1;
        String url = Host.url(pathsAndFlags[0]);
        // Four arguments: the first feed's URL, 1 when it is the only feed and 0 when others
        // follow, 0, and the URL again. The chain then goes on through PublicTemp_RSSList, which
        // is why the list is filled first. At least one pair must be given.
        new RSSClass().execute(url, pathsAndFlags.length == 2 ? "1" : "0", "0", url);
        // RSSDownloadOn back at 0 marks the end of the whole chain.
        Host.idleUntil(() -> MainActivity.RSSDownloadOn == 0);
    }

    @Test
    public void titleModesAndChangeDetection() throws Exception {
        // Titles as they are, and a first download raises RSSDownloadChange.
        download("/a.rss", "1");
        assertEquals(Arrays.asList("a1", "a2"), MainActivity.RSS_title);
        assertEquals(1, MainActivity.RSSDownloadChange);
        MainActivity.PublicTemp_RSS_DescriptionShow = 1;
        download("/a.rss", "1");
        // Mode 1 shows descriptions, and a2, with none, keeps its title.
        assertEquals(Arrays.asList("about a1", "a2"), MainActivity.RSS_title);
        MainActivity.PublicTemp_RSS_DescriptionShow = 2;
        download("/a.rss", "1");
        // Mode 2 puts the title in [ ] before the description, joined by a full-width space, while
        // a2 again stays a bare title; mode 2 stays on for the rest of this test.
        assertEquals(Arrays.asList("[ a1 ]　about a1", "a2"), MainActivity.RSS_title);

        // the same titles again leave the change flag down
        MainActivity.RSS_title_DownloadChange = new ArrayList<>(MainActivity.RSS_title);
        // RSS_title_DownloadChange now holds exactly what the next download gives, so the change
        // flag is expected to stay 0.
        MainActivity.RSSDownloadChange = 0;
        download("/a.rss", "1");
        assertEquals(0, MainActivity.RSSDownloadChange);
        // a2 becomes a2 again, so the new titles differ from the held ones and the flag goes up.
        Host.pages.put("/a.rss", RSS.replace("a2", "a2 again"));
        download("/a.rss", "1");
        assertEquals(1, MainActivity.RSSDownloadChange);
    }

    @Test
    public void atomLinksWithAnEndTagGiveTheirHref() throws Exception {
        // Both the entry link and a new feed-level link are written with an end tag, and the feed
        // link comes before the first entry.
        Host.pages.put("/d.atom", ATOM.replace("<link href=\"http://c/1\"/>", "<link href=\"http://c/1\"></link>")
                .replace("<entry>", "<link href=\"http://c/\"></link><entry>"));
        download("/d.atom", "1");
        // Only the entry's href becomes an item link; the feed's href is kept as the second field
        // of the feed's RSS_RSSInfos record.
        assertEquals(Arrays.asList("http://c/1"), MainActivity.RSS_link);
        assertEquals("http://c/", MainActivity.RSS_RSSInfos.get(0)[1]);
        // RSSInfoClass, run on the same feed, is expected to give the title, the feed link and two
        // empty fields.
        new RSSInfoClass().execute(Host.url("/d.atom"));
        Host.idleUntil(() -> MainActivity.RSSInfo_Strings != null);
        assertEquals(Arrays.asList("C", "http://c/", "", ""), Arrays.asList(MainActivity.RSSInfo_Strings));
    }

    @Test
    public void aFeedThatFailsMidChainEndsTheChainWithTheErrorTimes() throws Exception {
        // A title with a nested element, which ends this feed's parse with an error.
        Host.pages.put("/broken.rss", "<rss><channel><item><title>bad<b>x</b></title></item></channel></rss>");
        // Three feeds in one chain, the broken one in the middle.
        download("/a.rss", "1", "/broken.rss", "1", "/c.atom", "1");
        // now is read after the chain has ended, so each time is checked within 5 s of it.
        long now = System.currentTimeMillis();
        assertEquals(Arrays.asList("a1", "a2"), MainActivity.RSS_title);
        assertFalse(Host.requests.toString().contains("/c.atom"));
        // After the failure the next download is timed about now + 870000 ms (14.5 minutes) and
        // ClockTimerTask_RSSTime about now - 100000 ms (100 s back); c.atom was never fetched, and
        // a's titles stay.
        assertTrue(Math.abs(MainActivity.ClockTimerTask_RSSDownloadTime - (now + 870000)) < 5000);
        assertTrue(Math.abs(MainActivity.ClockTimerTask_RSSTime - (now - 100000)) < 5000);
    }

    @Test
    public void feedDatesBecomeLocalTime() {
        // +0900 input, UTC input and an offset with fractional seconds all become local yyyy/MM/dd
        // HH:mm; 09:20:00.500+09:00 is 00:20 UTC with the half second dropped. Text that parses as
        // neither comes back unchanged.
        assertEquals(local("2026-12-14T22:30:00Z"), MainActivity.DateFormatChange("Tue, 15 Dec 2026 07:30:00 +0900"));
        assertEquals(local("2026-12-15T00:20:00Z"), MainActivity.DateFormatChange("2026-12-15T00:20:00Z"));
        assertEquals(local("2026-12-15T00:20:00Z"), MainActivity.DateFormatChange("2026-12-15T09:20:00.500+09:00"));
        assertEquals("yesterday", MainActivity.DateFormatChange("yesterday"));
    }

    /**
     * Set by every drawText call, so it holds the colour of the last text drawn.
     */
    private static int drawnColor;

    /** What MarqueeView draws with its own Paint, and in which colour. */
    private static List<String> drawn(MarqueeView view) {
        // onDraw is called directly with a Canvas whose four-argument drawText records the text
        // and the Paint colour instead of drawing; text drawn through any other drawText overload
        // would not be recorded.
        List<String> texts = new ArrayList<>();
        view.onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                drawnColor = paint.getColor();
            }
        });
        return texts;
    }

    @Test
    public void marqueeDatedTextComparisonAndText2() {
        MarqueeView view = new MarqueeView(RuntimeEnvironment.getApplication());
        // Scroll mode 0 for the single-text setText calls below.
        MainActivity.PublicTemp_RSSScroll = 0;
        // Noon on 5 December 2026 in the device's zone, as milliseconds in text; GregorianCalendar
        // months count from 0, hence Calendar.DECEMBER.
        String day = String.valueOf(new GregorianCalendar(2026, Calendar.DECEMBER, 5, 12, 0).getTimeInMillis());
        String[] forms = {"[2026年12月5日] plan", "[2026/12/5] plan", "[2026.12.5] plan"};
        // With 1 as the last argument the first text is read as a time and drawn as a bracketed
        // date before the text, in the form that PublicTemp_PlanBox_DateCustom picks: 0, 1 or 2
        // for the three forms in turn.
        for (int custom = 0; custom <= 2; custom++) {
            MainActivity.PublicTemp_PlanBox_DateCustom = custom;
            view.setText(day, "u", "plan", 1);
            assertEquals(Arrays.asList(forms[custom]), drawn(view));
        }
        // In this kind getText2 joins the time and the text, without the second argument.
        assertEquals(day + "/=/plan", view.getText2());
        // A first text that is not a number gives empty brackets.
        view.setText("not a time", "u", "plan", 1);
        assertEquals(Arrays.asList("[] plan"), drawn(view));

        // With 0 getText2 joins all three texts with /=/, and comparison is true only for the same
        // three texts.
        view.setText("t", "u", "x", 0);
        assertEquals("t/=/u/=/x", view.getText2());
        assertTrue(view.comparison("t", "u", "x"));
        assertFalse(view.comparison("t", "v", "x"));
        // Empty first and second texts leave only the third.
        view.setText("", "", "x", 0);
        assertEquals("x", view.getText2());

        // The list forms compare element by element; a different length, or a single text against
        // the lists, is false.
        view.setText(Arrays.asList("t1", "t2"), Arrays.asList("u1", "u2"), Arrays.asList("x1", "x2"), 0);
        assertTrue(view.comparison(Arrays.asList("t1", "t2"), Arrays.asList("u1", "u2"), Arrays.asList("x1", "x2")));
        assertFalse(view.comparison(Arrays.asList("t1", "t2"), Arrays.asList("u1", "u2"), Arrays.asList("x1", "y2")));
        assertFalse(view.comparison(Arrays.asList("t1", "t2", "t3"), Arrays.asList("u1", "u2", "u3"), Arrays.asList("x1", "x2", "x3")));
        assertFalse(view.comparison("t1", "u1", "x1"));

        // a text colour from the layout is the one drawn
        MarqueeView red = new MarqueeView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.textColor, "#ffff0000").build());
        // The textColor #ffff0000 from the attribute set is expected as the colour the text is
        // drawn in, Color.RED.
        red.setText("t", "u", "x", 0);
        drawn(red);
        assertEquals(Color.RED, drawnColor);
    }
}
