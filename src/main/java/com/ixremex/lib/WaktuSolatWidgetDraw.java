/*
 * Renders a prayer-time home screen widget into a Bitmap. Each drawwidget call reads the default
 * shared preferences and pushes the location, time zone, hour format and theme into one long-lived
 * WaktuSolatClock and its solatcalc, runs the calculation, and then asks the clock for one or more
 * rendered bitmaps. Depending on the style, the code either lays a faded secondary rendering under
 * the main one or places the main rendering beside it. It then composes the result under a green
 * header band that carries the city name and Hijri date. The clock object and the settings field
 * are shared state, and each call overwrites what the previous call set.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bravivex.lib.DatabaseHandler;

import java.util.Calendar;

public class WaktuSolatWidgetDraw {
    /**
     * Re-set to the current time at the start of every drawwidget call.
     */
    private Calendar mCalendar;

    /**
     * Created once per instance and reused by every draw. drawwidget reassigns its display fields
     * before each render, so values left over from an earlier call do not carry into the next
     * layout.
     */
    public WaktuSolatClock mWaktuSolatClock = null;
    /**
     * Seeded from the constructor argument, but drawwidget replaces it with the prefEnglish
     * preference before it draws anything.
     */
    private boolean english = false;
    Context mContext = null;

    private boolean format24hr = true;


    public WaktuSolatWidgetDraw(Context context, boolean beng) {
        mContext = context;
        english = beng;
        Resources res = mContext.getResources();
        mWaktuSolatClock = new WaktuSolatClock(mContext, res);
        mCalendar = Calendar.getInstance();
    }

    /**
     * The caller's paint is changed here: its colour is left white and its shadow layer stays set,
     * while its alignment is put back to LEFT. The vertical position centres the text's bounds
     * height in the box and then lifts it 4 pixels. For example, with row 3, height 58 and text 24
     * pixels tall, the baseline is 3 - 4 + 29 + 12 = 40.
     */
    void drawHelloRectangle(Canvas c, String strng,int col, int row, int width,int height, boolean bfilled, Paint paint)
    {
        if (bfilled)
        {
            paint.setColor(Color.rgb(0, 64, 0));
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(col,row,col+width,row+height,paint);
        }
        paint.setColor(0xFFFFFFFF);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(5.0f, 2.0f, 2.0f, Color.rgb(15, 15, 15));

        Rect bounds = new Rect();
        paint.getTextBounds(strng, 0, strng.length(), bounds);

        c.drawText(strng,col+width/2,row-4+(height/2)+(bounds.bottom - bounds.top)/2,paint);

        paint.setTextAlign(Paint.Align.LEFT);
    }
    /**
     * Works like drawHelloRectangle but uses its own Paint, so the caller's paint is untouched. It
     * loads the font asset on every call, fills red, draws yellow text at the Paint's default text
     * size, and applies no 4-pixel lift.
     */
    void drawHelloRectangleSolatTo(Canvas c, String strng,int col, int row, int width,int height, boolean bfilled)
    {
        Paint paint2 = new Paint();
        paint2.setTypeface(Typeface.createFromAsset(mContext.getResources().getAssets(), "Fonts/PTF75F.ttf"));

        if (bfilled)
        {
            paint2.setColor(Color.RED);
            paint2.setStyle(Paint.Style.FILL);
            c.drawRect(col,row,col+width,row+height,paint2);
        }
        paint2.setColor(0xFFFFFF00);
        paint2.setTextAlign(Paint.Align.CENTER);

        Rect bounds = new Rect();
        paint2.getTextBounds(strng, 0, strng.length(), bounds);

        c.drawText(strng,col+width/2,row+(height/2)+(bounds.bottom - bounds.top)/2,paint2);

        paint2.setTextAlign(Paint.Align.LEFT);
    }


    /**
     * Any configuration value other than portrait or landscape is reported as
     * ORIENTATION_UNDEFINED.
     */
    public int getScreenOrientation()
    {
        int requestedOrientation;
        if (mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT)
        {
            requestedOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        else if (mContext.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE)
        {
            requestedOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        else
        {
            requestedOrientation = Configuration.ORIENTATION_UNDEFINED;
        }
        return requestedOrientation;
    }

    /**
     * Returns null when any rendering from the clock is null or when an exception is thrown inside
     * the try block. Otherwise it returns the composed widget bitmap, or the clock's raw bitmap
     * when the display type is 1.
     */
    public Bitmap drawwidget(int draw_style, int fixed_style)
    {
        // map the widget style to the clock display type
        int display = 0;
        // Styles 4 and 5 render the main image as display 3 and add a display-0 rendering to it.
        // Style 6 becomes display 4, and style 7 becomes display 100. Any other style passes
        // through unchanged.
        switch (draw_style) {
            case 4:
                display = 3;
                break;
            case 5:
                display = 3;
                break;
            case 6:
                display = 4;
                break;
            case 7:
                display = 100;
                break;
            default:
                display = draw_style;
                break;
        }

        // Reload all necessary time from solatclock + calculation
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // The field is assigned first because the remaining reads, and the later preference
        // lookups in this method, go through settings rather than prefs.
        settings = prefs;

        boolean english = prefs.getBoolean("prefEnglish", false);
        boolean prefInnerClockBackGnd = settings.getBoolean("prefInnerClockBackGnd", false);

        // The constructor's language choice is overwritten here, so the preference always wins.
        this.english = english;
        format24hr = settings.getBoolean("pref24hrFormat", true);
        double calc_GLT = Double.valueOf(settings.getString("LAT", "3.1597"));
        double calc_GBT = Double.valueOf(settings.getString("LONG", "101.7"));
        double HGT = Double.valueOf(settings.getString("HEIGHT2", "0"));
        double GMT = Double.valueOf(settings.getString("GMT2", "8"));
        String alert_prior_str = settings.getString("ALERTPRIOR2", "10");
        // If ALERTPRIOR2 does not parse, the exception is swallowed and the value stays at 10.
        double alert_prior = 10;
        try
        {
            alert_prior = Float.valueOf(alert_prior_str);
        }
        catch (Exception exc){}

        mWaktuSolatClock.theme_type = Integer.valueOf(settings.getString("THEME2", "6"));
        mWaktuSolatClock.solatcalc.alert_prior = alert_prior;
        mWaktuSolatClock.solatcalc.day_cache = false;
        mWaktuSolatClock.CurrCity = settings.getString("CITY", "");
        mWaktuSolatClock.solatcalc.format24hr = format24hr;
        mWaktuSolatClock.solatcalc.calc_GLT = calc_GLT;
        mWaktuSolatClock.solatcalc.calc_GBT = calc_GBT;
        mWaktuSolatClock.solatcalc.GMT = GMT;
        mWaktuSolatClock.solatcalc.HGT = HGT;
        mWaktuSolatClock.prefInnerClockBackGnd = prefInnerClockBackGnd;

        // All of the solatcalc fields above are assigned before reloadOffset and CalcSolatTime
        // run, so these two calls see this draw's preference values.
        mWaktuSolatClock.solatcalc.reloadOffset();
        mWaktuSolatClock.solatcalc.CalcSolatTime(english, mContext, 0,0,0, "draw", false);


        mWaktuSolatClock.display_type = display;
        boolean bwithshade = !settings.getBoolean("prefEarthTheme", false);
        mWaktuSolatClock.bwithshade = bwithshade;
        mWaktuSolatClock.reloadsettings();

        // The language record is looked up by the stored language name, which defaults to english.
        final DatabaseHandler db = SignageApplication.getHelper(mContext);
        mWaktuSolatClock.jlang = db.get_language(settings.getString("language", "english"));

        mWaktuSolatClock.draw_second_hand = false;
        // The same value is restored after each extra rendering below, so every DisplayWaktuSolat
        // call in this method starts from the same LastMinute.
        mWaktuSolatClock.LastMinute = -1f;
        mWaktuSolatClock.bwidget = true;
        mWaktuSolatClock.fixed_style = fixed_style;

        try {
            Bitmap src5, src6;
            src5 = src6 = null;
            // Style 4 first renders the display-0 image into src6. It then switches display_type
            // back to the mapped value, so the main render at 254 uses display 3.
            if (draw_style == 4)
            {
                mWaktuSolatClock.display_type = 0;
                src6 = mWaktuSolatClock.DisplayWaktuSolat(false, english);
                if (src6 == null)
                {
                    return null;
                }
                mWaktuSolatClock.display_type = display;
                mWaktuSolatClock.LastMinute = -1f;
            }

            // Style 5 does the same into src5. That image is later drawn in the left half of the
            // widget, and the main rendering goes in the right half.
            if (draw_style == 5)
            {
                mWaktuSolatClock.display_type = 0;
                src5 = mWaktuSolatClock.DisplayWaktuSolat(false, english);
                if (src5 == null)
                {
                    return null;
                }
                mWaktuSolatClock.display_type = display;
                mWaktuSolatClock.LastMinute = -1f;
            }

            if (display == 7)
            {
                boolean ringer_silent_start = settings.getBoolean("ringer_silent_start", false);
                if (ringer_silent_start)
                {
                    double RingerSilentStart = Double.valueOf(settings.getString("RingerSilentStart", "0"));
                    double currtime = System.currentTimeMillis();
                    if (RingerSilentStart <= currtime)
                        mWaktuSolatClock.bSilentStartMode = false;
                    else
                    {
                        mWaktuSolatClock.bSilentStartMode = true;
                        mWaktuSolatClock.lapse_time = (RingerSilentStart - currtime) / 1000;
                    }
                }
                else
                {
                    mWaktuSolatClock.bSilentStartMode = false;
                }

                boolean ringer_silent = settings.getBoolean("ringer_silent", false);
                if (ringer_silent)
                {
                    double RingerSilentDurationLimit = Double.valueOf(settings.getString("RingerSilentDurationLimit", "0"));
                    double currtime = System.currentTimeMillis();
                    if (RingerSilentDurationLimit <= currtime)
                        mWaktuSolatClock.bSilentMode = false;
                    else
                    {
                        mWaktuSolatClock.bSilentMode = true;
                        mWaktuSolatClock.lapse_time = (RingerSilentDurationLimit - currtime) / 1000;
                    }
                }
                else
                {
                    mWaktuSolatClock.bSilentMode = false;
                }

                mWaktuSolatClock.display_type = 4;
                mWaktuSolatClock.fixed_style = 3;
            }

            // Style 7 arrives here as display 100. In that case both header offsets become 0
            // below, and the city and Hijri text are not drawn.
            if (display == 100)
            {
                mWaktuSolatClock.display_type = 100;
                mWaktuSolatClock.draw_clock_hand = true;
            }

            Bitmap src = mWaktuSolatClock.DisplayWaktuSolat(false, english);
            if (src == null)
            {
                return null;
            }

            // Display type 1 skips all composition and returns the clock's bitmap as it is, apart
            // from the old-platform step at 474.
            if (mWaktuSolatClock.display_type != 1) {
                Matrix m = new Matrix();
                int width = src.getWidth();
                int height = src.getHeight();
                int newWidth = width/2;
                int newHeight = height/2;

                Paint p = new Paint();

                p.setTypeface(Typeface.createFromAsset(mContext.getResources().getAssets(), "Fonts/PTF75F.ttf"));
                p.setFlags(Paint.ANTI_ALIAS_FLAG);
                p.setTextSize(14);

                Bitmap output6 = src;
                // The display-0 image is stretched to the main image's size and drawn at alpha
                // 192, and the main image is then drawn on top at full alpha. For example, a
                // 200x100 src6 under a 400x200 src gets a scale of 2 on each axis.
                if (draw_style == 4) {

                    output6 = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas c = new Canvas(output6);
                    p.setAlpha(192);
                    Rect src2 = new Rect();
                    src2.top = 0;
                    src2.left = 0;
                    src2.right = src6.getWidth();
                    src2.bottom = src6.getHeight();

                    Rect dst = new Rect();
                    dst.top = 0;
                    dst.left = 0;
                    dst.right = src.getWidth();
                    dst.bottom = src.getHeight();

                    float scaleWidth2 = ((float) dst.right) / src2.right;
                    float scaleHeight2 = ((float) dst.bottom) / src2.bottom;
                    // CREATE A MATRIX FOR THE MANIPULATION
                    Matrix matrix = new Matrix();
                    // RESIZE THE BIT MAP
                    matrix.postScale(scaleWidth2, scaleHeight2);
                    Bitmap right = Bitmap.createBitmap(src6, 0, 0, src2.right, src2.bottom, matrix, true);
                    c.drawBitmap(right, m, p);
                    p.setAlpha(255);
                    c.drawBitmap(src, m, p);
                }

                // For styles other than 4 and 5, output5 is the same bitmap as src.
                Bitmap output5 = output6;
                if (draw_style == 5) {
                    output5 = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
                    Canvas c = new Canvas(output5);
                    Rect src2 = new Rect();
                    src2.top = 0;
                    src2.left = 0;
                    src2.right = src5.getWidth();
                    src2.bottom = src5.getHeight();

                    Rect dst = new Rect();
                    dst.top = 0;
                    dst.left = 0;
                    dst.right = output6.getWidth();
                    dst.bottom = output6.getHeight();

                    // Once alpha is reset to 255, the paint keeps the grey RGB. The backdrop
                    // rectangle uses the main image's width and height, and src5 is scaled to that
                    // same size because output6 is src for this style.
                    p.setColor(Color.argb(100, 64, 64, 64));
                    c.drawRoundRect(new RectF(0, 0, (float)width, (float)height), 1.0f, 1.0f, p);

                    p.setAlpha(255);

                    float scaleWidth2 = ((float) dst.right) / src2.right;
                    float scaleHeight2 = ((float) dst.bottom) / src2.bottom;
                    // CREATE A MATRIX FOR THE MANIPULATION
                    Matrix matrix = new Matrix();
                    // RESIZE THE BIT MAP
                    matrix.postScale(scaleWidth2, scaleHeight2);

                    Bitmap right = Bitmap.createBitmap(src5, 0, 0, src2.right, src2.bottom, matrix, true);

                    c.drawBitmap(right, m, p);
                    right.recycle();
                }
                p.setColor(Color.rgb(255, 255, 255));

                int tooffset = display == 7 ? 104 : 104 -11;

                if (draw_style == 6)
                    tooffset = 104 - 11;

                // When display is not 100, the header heights are 93 for tooffset and 84 for
                // royoffset. Display 100 sets both to 0, so no band is reserved.
                int royoffset;
                int currentOrientation = getScreenOrientation();
                if (display != 100)
                {
                    royoffset = 84;
                }
                else
                {
                    tooffset = 0;
                    royoffset = 0;
                }

                // space above the bottom of the output bitmap that is not covered by the clock image
                int topoffset = royoffset;
                if (mWaktuSolatClock.display_type == 0)
                    topoffset = tooffset;
                if (mWaktuSolatClock.display_type == 2)
                    topoffset = tooffset;
                if (mWaktuSolatClock.display_type == 3)
                    topoffset = tooffset;

                // Display type 4 adds 20 more pixels, giving 113. With fixed_style 3 the check
                // below overrides this to 104.
                if (mWaktuSolatClock.display_type == 4)
                    topoffset = tooffset + 20;

                if (mWaktuSolatClock.display_type == 4 && mWaktuSolatClock.fixed_style == 3)
                    topoffset = 104;

                int un = width;
                int un2 = un;

                // Style 5 needs room for two images side by side. For a width of 300, un2 is 600
                // in portrait. In landscape it is (600 + 300) / 2 + 300 = 750, which leaves 450
                // pixels for the right-hand image.
                if (draw_style == 5)
                {
                    un2 = 2 * un;
                    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                        un2 = (un2 + un) / 2 + un;
                }

                // The canvas is un2 wide and as tall as the chosen header offset plus the main
                // image height.
                Bitmap output = Bitmap.createBitmap(un2, topoffset + src.getHeight(), Bitmap.Config.ARGB_4444);
                Canvas c = new Canvas(output);
                // Only display type 0 gets the dark translucent rounded panel behind the image
                // area. The colour set just before it is replaced by 0x60000000.
                if (mWaktuSolatClock.display_type == 0)
                {
                    p.setColor(Color.argb(100, 64, 64, 64));
                    p.setColor(0x60000000);
                    c.drawRoundRect(new RectF(0, tooffset, un2, topoffset + src.getHeight()), 6.0f, 6.0f, p);
                }
                p.setColor(Color.rgb(255, 255, 255));

                p.setTextSize(14);
                p.setTextAlign(Paint.Align.LEFT);

                // output5 is drawn into the band below tooffset. Style 5 limits it to the left
                // width pixels, and every other style stretches it across the whole output width.
                if (draw_style == 6) {
                    Drawable d = new BitmapDrawable(mContext.getResources(), output5);
                    d.setBounds(0, tooffset,output.getWidth(),src.getHeight() + tooffset);
                    d.draw(c);
                } else {
                    Drawable d = new BitmapDrawable(mContext.getResources(), output5);
                    int width2 = output.getWidth();
                    if (draw_style == 5)
                        width2 = width;
                    d.setBounds(0, tooffset,width2,src.getHeight()+ tooffset);
                    d.draw(c);
                }

                // The main image goes at x = width. In landscape it is first stretched 1.5 times
                // horizontally, for example from 300 to 450 pixels wide, so that it ends at un2 =
                // 750. The unstretched bitmap is recycled because src then points to the stretched
                // copy.
                if (draw_style == 5) {
                    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE)
                    {
                        Rect src2 = new Rect();
                        src2.top = 0;
                        src2.left = 0;
                        src2.right = src.getWidth();
                        src2.bottom = src.getHeight();

                        float scaleWidth2 = 1.5f;
                        float scaleHeight2 = 1f;
                        // CREATE A MATRIX FOR THE MANIPULATION
                        Matrix matrix = new Matrix();
                        // RESIZE THE BIT MAP
                        matrix.postScale(scaleWidth2, scaleHeight2);
                        Bitmap right = Bitmap.createBitmap(src, 0, 0, src2.right, src2.bottom, matrix, true);
                        src.recycle();
                        src = right;
                    }
                    c.drawBitmap(src, width, tooffset, p);
                }

                // By this point output5 has already been painted onto output, so it is released.
                // For styles other than 4 and 5 this is the clock's src bitmap.
                output5.recycle();

                Typeface tf = Typeface.createFromAsset(mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");
                p.setTypeface(tf);
                p.setTextSize(18);

                double tt = mWaktuSolatClock.solatcalc.next_waktu;
                tt = mWaktuSolatClock.solatcalc.next_waktu;
                tt = mWaktuSolatClock.solatcalc.next_waktu;
                String date_str = mWaktuSolatClock.solatcalc.date_str;

                p.setColor(Color.rgb(0, 128, 0));
                // Green header band across the full width, from the top down to tooffset.
                c.drawRoundRect(new RectF(0, 0, (float)un2, (float)tooffset), 1.0f, 1.0f, p);
                p.setColor(Color.rgb(255, 255, 255));


                Rect bounds = new Rect();
                if (display == 7)
                    p.setTextSize(48);
                else
                    p.setTextSize(34);

                // The upper-cased city name is centred in a 58-pixel box that is inset 4 pixels on
                // each side.
                if (display != 100)
                    drawHelloRectangle(c, mWaktuSolatClock.CurrCity.toUpperCase(),4,3,un2-8,58, false, p);


                if (display == 7)
                {
                    p.setTextSize(36);
                    p.getTextBounds(mWaktuSolatClock.solatcalc.hijri_date, 0, mWaktuSolatClock.solatcalc.hijri_date.length(), bounds);
                    drawHelloRectangle(c, mWaktuSolatClock.solatcalc.hijri_date,un2-(bounds.width()+20),58,bounds.width()+10,38, false, p);

                    p.getTextBounds(mWaktuSolatClock.solatcalc.date_str, 0, mWaktuSolatClock.solatcalc.date_str.length(), bounds);
                }
                else
                {
                    // The bounds measured here are not used further in this branch. The Hijri date
                    // is centred in a 38-pixel box starting at y 48, at text size 28.
                    p.setTextSize(28);
                    p.getTextBounds( mWaktuSolatClock.solatcalc.hijri_date, 0, mWaktuSolatClock.solatcalc.hijri_date.length(), bounds);
                    if (display != 100)
                        drawHelloRectangle(c, mWaktuSolatClock.solatcalc.hijri_date,5,48,un2-10,38, false, p);
                }

                // From here on the composed bitmap replaces the clock's rendering as the result.
                src = output;
            }


            // On platform levels below 11, the style-5 result is shrunk to 37 percent on both
            // axes, and the full-size bitmap is recycled. For example, a 750-pixel-wide strip
            // becomes about 278 pixels wide.
            if (Build.VERSION.SDK_INT < 11)
                if (draw_style == 5)
                {
                    Rect src2 = new Rect();
                    src2.top = 0;
                    src2.left = 0;
                    src2.right = src.getWidth();
                    src2.bottom = src.getHeight();

                    float scaleWidth2 = 0.37f;
                    float scaleHeight2 = 0.37f;
                    // CREATE A MATRIX FOR THE MANIPULATION
                    Matrix matrix = new Matrix();
                    // RESIZE THE BIT MAP
                    matrix.postScale(scaleWidth2, scaleHeight2);
                    Bitmap right = Bitmap.createBitmap(src, 0, 0, src2.right, src2.bottom, matrix, true);
                    src.recycle();
                    src = right;
                    return src;
                }

            return src;
        }
        catch (Exception exc)
        {
            // Any exception during rendering is logged with a fixed message and reported to the
            // caller as null, the same as a failed render.
            Log.d("WaktuSolat", "Error Update Widget!");
            return null;
        }
    }


    SharedPreferences.Editor editor;
    /**
     * Assigned from the default shared preferences at the start of every drawwidget call.
     */
    SharedPreferences settings;



}
