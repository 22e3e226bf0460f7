/*
 * Draws its own scrolling text with a private Paint, while a background thread moves the
 * horizontal offset mCurrentX and requests redraws with postInvalidate. Either setText overload
 * loads the items and copies the scroll mode from MainActivity.PublicTemp_RSSScroll. startMarquee
 * then stops any running thread, sets the speed, starts a new thread and measures each item's
 * width. onDraw reads the offset, LoopCounter and the cached widths it shares with the thread:
 * mode 0 draws one copy, modes 1 and 2 draw repeated copies separated by a gap, and other modes
 * chain the following items. clearMarquee stops the thread through the volatile mThreadStop flag,
 * which the thread clears as it exits.
 */
package com.dranoro.clocklike.trial;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MarqueeView extends AppCompatTextView {
    /**
     * Strings that are actually drawn, one per item; when Switch is 1 each one carries a bracketed
     * date prefix.
     */
    private List<String> mText = new ArrayList<>();
    private Paint mTextPaint;
    /**
     * Paint ascent, which is negative; measureHeight sets it, and onDraw uses it to put the
     * baseline at paddingTop - mAscent.
     */
    private int mAscent;
    /**
     * Horizontal scroll offset in px; the thread decreases it and sets it back to 0 when the pass
     * ends.
     */
    private float mCurrentX;
    private float mTextMoveSpeed;
    private int ViewWidth = 0;
    /**
     * Measured widths of the mText items, in the same order; startMarquee fills it, and onDraw and
     * the thread index into it.
     */
    private List<Float> TempTextWidth = new ArrayList<>();

    /**
     * How many view widths the first item spans, rounded up; for example a 1000 px item in a 400
     * px view gives 3, and the loop count becomes 4.
     */
    private int TempWidthBai = 1;
    private int TempWidthBai_Loop = 1;
    /**
     * Gap in px between drawn copies or items; setTextSize resets it to three times the text size.
     */
    private int TempWidthBai_YOHAKU = 150;

    /**
     * Static, so all instances share it; it is 0 while a scroll thread runs and 1 once a pass has
     * ended.
     */
    public static int ThreadEnd = 1;

    private Thread mThread = null;

    /**
     * Scroll mode captured when the text is set; onDraw and the thread branch on it rather than on
     * the live MainActivity value.
     */
    private int Temp_RSSScroll = 1;

    /**
     * Raw inputs kept for getText2 and comparison, index-aligned with mText.
     */
    private List<String> RSS_TopTitle = new ArrayList<>();
    private List<String> RSS_TopURL = new ArrayList<>();
    private List<String> RSS_Title = new ArrayList<>();

    public MarqueeView(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
        // Creates mTextPaint so that the size and colour calls below have a paint to write to.
        initMarqueeView();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MarqueeView);

        if (mText.size() > 0) {
            setText(RSS_TopTitle, RSS_TopURL, RSS_Title, Switch);
        }
        // getTextSize returns px, so passing COMPLEX_UNIT_PX copies the TextView's own size into
        // mTextPaint without scaling; the colour line does the same for the colour.
        float size = getTextSize();
        if (size > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        setTextColor(getCurrentTextColor());
        // The attribute defaults to 1, and values of 0 or less are ignored; startMarquee replaces
        // this speed with its own value.
        setTextMoveSpeed(a.getInteger(R.styleable.MarqueeView_textMoveSpeed, 1));
        a.recycle();
    }

    public MarqueeView(Context context) {
        super(context);
        initMarqueeView();
    }

    /**
     * Publishes the indexed item from the MainActivity lists only in mode 3 with Switch 0. The array is
     * replaced before it is filled, so an exception partway through is swallowed and leaves the
     * later entries null.
     */
    private void NowDataLoad(int index) {
        try {
            if ((Temp_RSSScroll == 3) && (Switch == 0)) {
                MainActivity.RSS_NowView = new String[7];

                MainActivity.RSS_NowView[0] = MainActivity.RSS_RSSURL.get(index);
                MainActivity.RSS_NowView[1] = MainActivity.RSS_RSSInfos.get(index)[0];
                MainActivity.RSS_NowView[2] = MainActivity.RSS_RSSInfos.get(index)[1];
                MainActivity.RSS_NowView[3] = MainActivity.RSS_title.get(index);
                MainActivity.RSS_NowView[4] = MainActivity.RSS_link.get(index);
                MainActivity.RSS_NowView[5] = MainActivity.RSS_pubDate.get(index);
                MainActivity.RSS_NowView[6] = MainActivity.RSS_enclosure.get(index);
            }
        } catch(Exception e){
        }
    }
    /**
     * Stays true from the moment the thread posts a redraw until onDraw runs, so at most one
     * invalidate is queued at a time.
     */
    private boolean onDraw_On = false;

    public void clearMarquee() {
        long time1;
        if(mThread != null) {
            // Polls every 5 ms until the thread clears mThreadStop on exit, or until 200 ms have
            // passed.
            time1 = System.currentTimeMillis();
            mThreadStop = true;
            while(mThreadStop) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                }
                if(System.currentTimeMillis() - time1 >= 200) {
                    break;
                }
            }
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
            // Clears the request here as well, so a thread started afterwards does not see a stop
            // request left over from this call.
            mThreadStop = false;
            mThread = null;
        }

    }

    /**
     * Sleeps in 5 ms slices so a stop request is noticed within about 5 ms. For example, 1253 ms
     * gives SliceCount 250 and a 3 ms remainder.
     */
    private void ThreadSleep(long ms) {
        long time1;

        double Time = ms;
        long SliceCount = (long)Math.floor(Time / 5);
        long ReServe = (long)(Time % 5);

        time1 = 0;

        // Because the test is <=, SliceCount + 1 slices run; 1253 ms therefore sleeps 251 × 5 + 3
        // = 1258 ms, and 0 ms still sleeps one 5 ms slice.
        while (time1 <= SliceCount) {
            if (mThreadStop) {
                break;
            }
            try {
                Thread.sleep(5);
            } catch (Exception e) {
            }
            time1 = time1 + 1;
        }

        if ((ReServe > 0) && (mThreadStop == false)) {
            try {
                Thread.sleep(ReServe);
            } catch (Exception e) {
            }
        }
    }

    public void startMarquee() {
        // Stops the previous thread before the shared offset and widths are reused.
        clearMarquee();
        ThreadEnd = 0;
        float Adjust = 1;
        // Example: 1000 px width with dp_scale 1 gives 1000 / 500 × 0.4 + 0.5 = 1.3, and mode 3
        // then scales this to 0.845.
        if ((MainActivity.PublicTemp_displayMetrics_widthPixels * MainActivity.dp_scale) <= 800) {
            Adjust = 1;
        } else {
            Adjust = (MainActivity.PublicTemp_displayMetrics_widthPixels / 500f) * 0.4f + 0.5f;
        }
        if (MainActivity.PublicTemp_RSSScroll == 3) {
            mTextMoveSpeed = Adjust * 0.65f;
        } else {
            mTextMoveSpeed = Adjust;
        }
        // The thread is started before the widths below are measured.
        mThread = new Thread(runnable);
        mThread.start();
        ViewWidth = getWidth();

        int Point = 0;

        // The widths must be measured after layout, since ViewWidth comes from getWidth.
        TempTextWidth.clear();

        while (Point <= mText.size() - 1) {
            TempTextWidth.add(mTextPaint.measureText(mText.get(Point)));
            Point = Point + 1;
        }

        // Modes 2 and 3 always draw three extra copies or items. Other modes size the count from
        // the first item, so mText must hold at least one entry here or get(0) throws.
        if (Temp_RSSScroll == 2 || Temp_RSSScroll == 3) {
            TempWidthBai = 1;
            TempWidthBai_Loop = 3;
        } else {
            TempWidthBai = (int) Math.ceil(TempTextWidth.get(0) / ViewWidth);
            TempWidthBai_Loop = TempWidthBai + 1;
        }
    }

    private final void initMarqueeView() {
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(16f);
        mTextMoveSpeed = 1;
        // Switch -1 clears every list without adding an item.
        setText("", "", "",-1);
        setPadding(0,0,0,0);
    }

    public void setTextMoveSpeed(int speed) {
        // Values of 0 or less are ignored, so the previous speed stays.
        if(speed > 0) {
            mTextMoveSpeed = speed;
        }
    }

    public void setText(String TopTitle, String TopURL, String Title, int Togle) {

        // -1 means clear only, 1 adds a date prefix built from TopTitle, and any other value draws
        // the title alone.
        Switch = Togle;

        Temp_RSSScroll = MainActivity.PublicTemp_RSSScroll;
        // 現在のスクロールの種類

        LoopCounter = 0;
        // ループに使用する変数を初期化

        RSS_TopTitle.clear();
        RSS_TopURL.clear();
        RSS_Title.clear();

        mText.clear();

        if (Switch != -1) {

            RSS_TopTitle.add(TopTitle);
            RSS_TopURL.add(TopURL);
            RSS_Title.add(Title);

            if(Switch == 1) {
                mText.add("[" + PlanBox_DayChange(TopTitle) + "] " + Title);
            } else {
                mText.add(Title);
            }

            // 格納

        }

        // Narrows the glyphs to 90 % width; it must be applied before the widths are measured in
        // startMarquee.
        mTextPaint.setTextScaleX(0.9f);

        // A layout pass is needed because, unless the width is exact, measureWidth derives it from
        // the current item.
        requestLayout();
        invalidate();
    }

    /**
     * Serialises the first item with "/=/" separators: "top/=/title" when Switch is 1, otherwise
     * "top/=/url/=/title". With top "A", url "u" and title "T" under Switch 0 it returns
     * "A/=/u/=/T". If both top and url are empty it returns the title alone, and with no items it
     * falls back to the TextView text.
     */
    public CharSequence getText2() {
        if (Temp_RSSScroll != 3) {
            if (RSS_Title.size() > 0) {
                String a;
                String b;
                if (RSS_TopTitle.size() > 0) {
                    a = RSS_TopTitle.get(0);
                } else {
                    a = "";
                }
                if (RSS_TopURL.size() > 0) {
                    b = RSS_TopURL.get(0);
                } else {
                    b = "";
                }
                if(a.equals("") && b.equals("")) {
                    return RSS_Title.get(0);
                } else {
                    if (Switch == 1) {
                        return a + "/=/" + RSS_Title.get(0);
                    } else {
                        return a + "/=/" + b + "/=/" + RSS_Title.get(0);
                    }
                }

            } else {
                if (getText() == null) {
                    return "";
                } else {
                    return getText().toString();
                }
            }
        } else {
            if (RSS_Title.size() > 0) {
                String a;
                String b;
                if (RSS_TopTitle.size() > 0) {
                    a = RSS_TopTitle.get(0);
                } else {
                    a = "";
                }
                if (RSS_TopURL.size() > 0) {
                    b = RSS_TopURL.get(0);
                } else {
                    b = "";
                }
                if (a.equals("") && b.equals("")) {
                    return RSS_Title.get(0);
                } else {
                    if (Switch == 1) {
                        return a + "/=/" + RSS_Title.get(0);
                    } else {
                        return a + "/=/" + b + "/=/" + RSS_Title.get(0);
                    }
                }

            } else {
                if (getText() == null) {
                    return "";
                } else {
                    return getText().toString();
                }
            }
        }
    }

    /**
     * Each list is copied, so later changes to the caller's lists do not reach the view. When
     * Togle is 1, TopTitle must be at least as long as Title, because it is indexed item by item.
     */
    public void setText(List<String> TopTitle, List<String> TopURL, List<String> Title, int Togle) {

        Switch = Togle;

        Temp_RSSScroll = MainActivity.PublicTemp_RSSScroll;

        int Point = 0;

        LoopCounter = 0;

        RSS_TopTitle = new ArrayList<>(TopTitle);
        RSS_TopURL = new ArrayList<>(TopURL);
        RSS_Title = new ArrayList<>(Title);

        mText.clear();

        if (Switch == 1) {
            while (Point <= RSS_Title.size() - 1) {

                mText.add("[" + PlanBox_DayChange(TopTitle.get(Point)) + "] " + RSS_Title.get(Point));
                Point = Point + 1;
            }
        } else {
            // Replaces mText with a copy of the plain titles, without prefixes.
            mText = new ArrayList<>(Title);
        }

        mTextPaint.setTextScaleX(0.9f);

        requestLayout();
        invalidate();

    }

    /**
     * Treats the string as epoch milliseconds and formats it in the default time zone as
     * year/month/day, year.month.day, or with Japanese year, month and day markers, depending on
     * PlanBox_DateCustom. Any input that fails to parse gives "", which shows up as an empty "[] "
     * prefix.
     */
    private String PlanBox_DayChange(String millis) {
        String TempText = "";
        try {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.parseLong(millis));

            int Temp_Year = c.get(Calendar.YEAR);   // 年
            int Temp_Month = c.get(Calendar.MONTH);    // 月（0～11なので+1する）
            int Temp_Month_Result = Temp_Month + 1;
            int Temp_Day = c.get(Calendar.DAY_OF_MONTH);   // 日

            if (MainActivity.PublicTemp_PlanBox_DateCustom == 1) {
                TempText = Temp_Year + "/" + Temp_Month_Result + "/" + Temp_Day;
            } else if (MainActivity.PublicTemp_PlanBox_DateCustom == 2) {
                TempText = Temp_Year + "." + Temp_Month_Result + "." + Temp_Day;
            } else {
                TempText = Temp_Year + "年" + Temp_Month_Result + "月" + Temp_Day + "日";
            }

        } catch (Exception e) {
            TempText = "";
        }

        return TempText;

    }

    /**
     * True only when exactly one item is stored and its top title, URL and title all equal the
     * arguments. A null argument makes equals false, and a stored null is caught and also returns
     * false.
     */
    public boolean comparison(String TopTitle,  String TopURL, String Title) {
        try{
            boolean comparison = false;
            if (RSS_Title.size() == 1) {
                if (RSS_TopTitle.get(0).equals(TopTitle)) {
                    comparison = true;
                }
                if (comparison) {
                    if (RSS_TopURL.get(0).equals(TopURL)) {
                        comparison = true;
                    } else {
                        comparison = false;
                    }
                }
                if (comparison) {
                    if (RSS_Title.get(0).equals(Title)) {
                        comparison = true;
                    } else {
                        comparison = false;
                    }
                }
            }

            return comparison;
        } catch (Exception e){
            return  false;
        }

    }

    ///////////////////////////////// 同じなら//////true、違なら////false

    public boolean comparison(List<String> TopTitle,  List<String> TopURL, List<String> Title) {
        try{
            int Point = 0;
            boolean comparison = false;
            if (RSS_Title.size()>0 && RSS_Title.size() == Title.size()) {
                while (Point <= RSS_Title.size()-1) {
                    if (RSS_TopTitle.get(Point).equals(TopTitle.get(Point))) {
                        comparison = true;
                    } else {
                        comparison = false;
                        break;
                    }
                    if (RSS_TopURL.get(Point).equals(TopURL.get(Point))) {
                        comparison = true;
                    } else {
                        comparison = false;
                        break;
                    }

                    if (RSS_Title.get(Point).equals(Title.get(Point))) {
                        comparison = true;
                    } else {
                        comparison = false;
                        break;
                    }
                    Point = Point + 1;
                }
            }
            return comparison;
        } catch (Exception e) {
            return  false;
        }

    }

    @Override
    public void setTextSize(int unit, float size) {
        float mTextSize;
        // Converts to px with MainActivity's own scale factors; any other unit, such as pt or mm,
        // is taken as px unchanged.
        if (unit == TypedValue.COMPLEX_UNIT_SP) {
            mTextSize = size * MainActivity.sp_scale;
        } else if (unit == TypedValue.COMPLEX_UNIT_DIP) {
            mTextSize = size * MainActivity.dp_scale;
        } else {
            mTextSize = size;
        }

        // Example: 14 sp with sp_scale 2 gives 28 px text and an 84 px gap.
        TempWidthBai_YOHAKU = (int) (mTextSize * 3);

        mTextPaint.setTextSize(mTextSize);
        requestLayout();
        invalidate();
    }

    @Override
    public void setTextColor(int color) {
        // onDraw paints only with mTextPaint, so colour and shadow go there; super is not called,
        // so the TextView's own colour state stays as it was.
        mTextPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setShadowLayer(float radius, float dx, float dy, int color) {
        mTextPaint.setShadowLayer(radius, dx, dy, color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {// match_parent, accurate
            result = specSize;
        } else {
            // Wraps to the width of the current item; LoopCounter must be a valid index into
            // mText.
            if(mText.size() > 0) {
                result = (int) (mTextPaint.measureText(mText.get(LoopCounter)) + getPaddingLeft() + getPaddingRight());
            } else {
                result = getPaddingLeft() + getPaddingRight();
            }
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        mAscent = (int) mTextPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // The ascent is negative, so -ascent + descent is the full line height; for example,
            // -15 and 4 give 19 px plus padding.
            result = (int) (-mAscent + mTextPaint.descent()) + getPaddingTop() +   getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Every branch returns the negative text width, so a 300 px item gives -300. The thread ends
     * an item when the offset reaches this value minus the gap.
     */
    private int getLastX(String TempText_2) {
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        int TextWidth = (int) mTextPaint.measureText(TempText_2);
        int ViewWidth = getMeasuredWidth();

        if(TextWidth >= disp.getWidth()) {
            return -(int) mTextPaint.measureText(TempText_2);
        } else if(ViewWidth > TextWidth) {
            return -(int) mTextPaint.measureText(TempText_2);
        } else {
            return -(int) mTextPaint.measureText(TempText_2);
        }
    }

    /**
     * Volatile because the UI thread writes it while the scroll thread reads and clears it.
     */
    private volatile boolean mThreadStop = false;
    private int Switch = 0;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        try{
            if (mText.size() >= 1) {
                // Every copy is placed relative to this start, so moving mCurrentX scrolls all of
                // them together.
                int start = getPaddingLeft() + (int)mCurrentX;
                int y = getPaddingTop() - mAscent;
                if (Temp_RSSScroll == 0) {
                    // 一行表示
                    canvas.drawText(mText.get(0), start, y, mTextPaint);
                } else if (Temp_RSSScroll == 1) {
                    // 繰り返し表示
                    canvas.drawText(mText.get(0), start, y, mTextPaint);

                    // もう一つ表示
                    if (TempWidthBai <= 1) {

                    } else {
                        // The extra copies need the measured width, so nothing is drawn until
                        // startMarquee has filled TempTextWidth.
                        if(TempTextWidth.size() == 0) {

                        } else {
                            int a = 1;
                            while(a <= TempWidthBai_Loop) {
                                // Copies sit one width plus gap apart; with a 500 px width and a
                                // 60 px gap they land at start + 560, start + 1120, and so on.
                                canvas.drawText(mText.get(0), start + ((TempTextWidth.get(0) + TempWidthBai_YOHAKU) * a), y, mTextPaint);
                                a = a + 1;
                            }
                        }
                    }
                } else if (Temp_RSSScroll == 2) {

                    // もう一つ表示
                    canvas.drawText(mText.get(0), start, y, mTextPaint);
                    if(TempTextWidth.size() == 0) {

                    } else {
                        int a = 1;
                        while(a <= TempWidthBai_Loop) {
                            canvas.drawText(mText.get(0), start + ((TempTextWidth.get(0) + TempWidthBai_YOHAKU) * a), y, mTextPaint);
                            a = a + 1;
                        }
                    }

                } else {

                    // 全表示
                    if(mText.size() >= 2) {
                        // 最低二個以上無いと作動しない
                        canvas.drawText(mText.get(LoopCounter), start, y, mTextPaint);// 現在のリスト

                        int a = 1;
                        int ItemIndex = 0;
                        float getLastXLoop = 0;
                        while(a <= TempWidthBai_Loop) {

                            // Each following item goes after the sum of the widths before it, plus
                            // one gap per step. With widths 100, 200, 300, LoopCounter 2 and a 60
                            // px gap, items 0, 1 and 2 land at start + 360, start + 520 and start
                            // + 780.
                            ItemIndex = (LoopCounter + a) % mText.size();

                            // ItemIndex == 0 の時は一番下の表示なのでリストの数マイナス１のレングスを表示

                            if(ItemIndex == 0) {
                                getLastXLoop = getLastXLoop + TempTextWidth.get((mText.size() - 1));
                            } else {
                                getLastXLoop = getLastXLoop + TempTextWidth.get((ItemIndex - 1));
                            }

                            canvas.drawText(mText.get(ItemIndex), start + (int) getLastXLoop + (TempWidthBai_YOHAKU * a)  , y, mTextPaint);
                            a = a + 1;
                        }
                    } else if(mText.size() == 1) {
                        canvas.drawText(mText.get(0), start, y, mTextPaint);// 現在のリスト

                        int a = 1;
                        int ItemIndex = 0;
                        float getLastXLoop = 0;
                        // Uses < rather than <=, so a single item gets TempWidthBai_Loop - 1 extra
                        // copies, which is two in mode 3.
                        while (a < TempWidthBai_Loop) {

                            getLastXLoop = getLastXLoop + TempTextWidth.get(0);

                            canvas.drawText(mText.get(ItemIndex), start + (int) getLastXLoop + (TempWidthBai_YOHAKU * a)  , y, mTextPaint);
                            a = a + 1;
                        }

                    }

                }
            }
        } catch (Exception e){}

        // Lets the thread post the next redraw.
        onDraw_On = false;
    }

    /**
     * Index of the item at the left edge in mode 3; the thread advances it, and onDraw and
     * measureWidth read it.
     */
    private int LoopCounter = 0;

    /**
     * Runs one pass: it publishes the current item, pauses for 2500 ms except in mode 3, scrolls
     * until the item and its gap have left, then pauses for 1250 ms. When the text fits in mode 1
     * it only waits 6250 ms instead of scrolling. Mode 3 keeps cycling through the items until a
     * stop is requested. On every exit the offset is reset, ThreadEnd is set to 1 and mThreadStop
     * is cleared, which is what clearMarquee waits for.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            long time;
            float StepsPerSecond = 0;
            float get_onDraw_TextMoveSpeed = 0;

            try{
                onDraw_On = false;

                if (mText.size() > 0) {

                    NowDataLoad(LoopCounter);

                    int LastX = getLastX(mText.get(LoopCounter));

                    if (mThreadStop == false) {

                        mCurrentX = 0;

                        if (Temp_RSSScroll != 3) {
                            if (mThreadStop == true) {
                                ThreadEnd = 1;
                                mThreadStop = false;
                                return;
                            }
                        }


                        try {
                            if (Temp_RSSScroll == 3) {

                            } else {
                                ThreadSleep(2500);
                            }
                        } catch (Exception e) {}

                            if ((Temp_RSSScroll == 1) && (TempWidthBai <= 1)) {
                                if (mThreadStop == true) {
                                    ThreadEnd = 1;
                                    mThreadStop = false;
                                    return;
                                }
                                try {
                                    ThreadSleep(6250);
                                } catch (Exception e) {}
                            } else {
                                time = System.currentTimeMillis();

                                StepsPerSecond = 15;

                                if (MainActivity.PublicTemp_displayMetrics_widthPixels > 800) {
                                    if (MainActivity.PublicTemp_displayMetrics_widthPixels > 1280) {
                                        // Only screens wider than 1280 px use 30 steps per second;
                                        // all others use 15.
                                        StepsPerSecond = 30;
                                    }
                                }


                                // Each step moves mTextMoveSpeed*30/StepsPerSecond px every
                                // 1000/StepsPerSecond ms, so the speed stays at 30 px/s per unit of
                                // speed. 15 steps give 2 px per 66.7 ms, and 30 give 1 px per 33.3 ms.
                                get_onDraw_TextMoveSpeed = 30 / StepsPerSecond;

                                // 1000 / 15 gives about 66.7 ms. A positive ScrollSpeed divides
                                // it, so 2 gives 33.3 ms; a negative one multiplies it by its
                                // magnitude, so -3 gives 200 ms; 0 leaves it unchanged.
                                double StepInterval = 1000 / StepsPerSecond; // ミリセカント

                                if(MainActivity.PublicTemp_RSSScrollSpeed > 0) {
                                    StepInterval = StepInterval / MainActivity.PublicTemp_RSSScrollSpeed;
                                } else if(MainActivity.PublicTemp_RSSScrollSpeed == 0) {

                                } else {
                                    StepInterval = StepInterval * -MainActivity.PublicTemp_RSSScrollSpeed;

                                }

                                // Errors here, including an interrupted sleep, end the thread through the outer handler
                                while (true) {

                                    // The loop polls every 3 ms and moves the text only once a
                                    // full interval has passed, so the speed does not depend on
                                    // how long the sleep actually takes.
                                    if ((time == 0) || (StepInterval <= (System.currentTimeMillis() - time))) {
                                        time = System.currentTimeMillis();

                                        // Example: a 300 px item with a 60 px gap ends at an
                                        // offset of -360 or less.
                                        if (mCurrentX <= (LastX - TempWidthBai_YOHAKU)) {

                                            if (Temp_RSSScroll == 3) {
                                                LoopCounter = LoopCounter + 1;
                                                if (mText.size() <= LoopCounter) {
                                                    LoopCounter = 0;
                                                }

                                                if (LoopCounter == 0) {
                                                    mCurrentX = 0;
                                                } else {
                                                    // Shifting the offset right by the finished item's
                                                    // width plus the gap keeps the next item where
                                                    // onDraw was already drawing it as the first chained
                                                    // item, so the view does not jump; -360 + 300 + 60
                                                    // gives 0. Wrapping to item 0 instead resets the
                                                    // offset.
                                                    mCurrentX = (int) (mCurrentX + TempTextWidth.get(LoopCounter - 1) + TempWidthBai_YOHAKU);
                                                }

                                                NowDataLoad(LoopCounter);
                                                LastX = getLastX(mText.get(LoopCounter));

                                            } else {
                                                // Modes other than 3 scroll one item per pass, so
                                                // leaving the loop ends the pass.
                                                break;
                                            }

                                        }

                                        mCurrentX -= mTextMoveSpeed * get_onDraw_TextMoveSpeed;

                                        if (onDraw_On == false) {
                                            onDraw_On = true;
                                            postInvalidate();
                                        }

                                        if (mThreadStop == true) {
                                            break;
                                        }
                                    }

                                    Thread.sleep(3);
                                    if (mThreadStop == true) {
                                        break;
                                    }

                                }

                            }

                        try {
                            if (mThreadStop == false) {
                                if (Temp_RSSScroll != 3) {
                                    try {
                                        ThreadSleep(1250);
                                    } catch (Exception e) {}
                                }
                            }
                        } catch (Exception e) {}

                    }

                }

                mCurrentX = 0;

                ThreadEnd = 1;

                mThreadStop = false;

            } catch(Exception e) {
                // Any failure in the pass ends it here with the same reset as a normal exit, so
                // ThreadEnd and mThreadStop never stay stuck.
                Log.i("------", "A" + e);

                mCurrentX = 0;

                ThreadEnd = 1;

                mThreadStop = false;
            }
        }
    };

}
