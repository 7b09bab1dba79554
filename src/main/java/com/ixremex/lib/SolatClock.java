/*
 * Lays out an analog prayer-time clock and its widgets each frame: Update reads the time from
 * Calendar plus public fields set elsewhere (display_mode, display_style, zikr state, colors,
 * waktustr, countdown strings, solatcalc), sizes textures from texture_list and text objects from
 * the TextManager as screen fractions, and hands pixel rectangles to convertTextToTriangleInfo.
 * Most elements are cached in fields: while a field is null the frame only looks it up, so the
 * element appears a frame later. A 60-second timer drives set_mode through
 * solatcalc.imp_dates_array, and draw_solat_small_unit draws one prayer unit. Later blocks reuse
 * sizes and centres set by earlier ones, so block order matters.
 */
package com.ixremex.lib;

import android.graphics.PointF;
import android.os.Message;
import android.util.Log;

import com.bravivex.lib.CoreRender;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.util.Calendar;

import org.json.JSONException;

/**
 * Extends CoreRender and works through its texture_list, screen size, overall_scale, position and
 * offset fields. All layout below is kept as fractions of mScreenWidth and mScreenHeight and is
 * scaled to pixels only at the convertTextToTriangleInfo call.
 */
public class SolatClock extends CoreRender {

    /**
     * Face size as a fraction of screen width: overall_scale minus the 0.06 margin, recomputed at
     * the start of each Update; e.g. overall_scale 0.8 gives 0.74.
     */
    float clock_scale;
    /**
     * Most texture fields start null; Update fills one from texture_list by key on a frame where
     * it is still null and lays it out from the following frame on, so a missing key just leaves
     * that element undrawn.
     */
    TextureObject stop_azan = null;
    TextureObject lock_setting = null;
    /**
     * Text objects such as this come from TextManager.getObject instead of texture_list; Update
     * places them by setting x, y, w and h as screen fractions and changes their text with
     * putText.
     */
    TextObject hijri_cal = null;
    public TextureObject clock_backgnd = null;
    public TextureObject clock_label = null;
    TextureObject zohor_pre_notify = null;
    TextureObject zohor_notify = null;
    TextureObject zohor = null;
    TextureObject asar_pre_notify = null;
    TextureObject asar_notify = null;
    TextureObject asar = null;
    TextureObject maghrib_pre_notify = null;
    TextureObject maghrib_notify = null;
    TextureObject maghrib = null;
    TextureObject hour_format = null;
    public TextureObject clock_frame = null;
    public TextureObject zikir = null;
    TextureObject disp_mode = null;
    TextureObject roundrect = null;
    public TextureObject zikir_back = null;
    TextureObject qiblat = null;
    TextureObject imp_date = null;
    /**
     * Tint handed directly to convertTextToTriangleInfo for roundrect each frame; its default dim
     * grey is the same value the notify indicators get when switched off.
     */
    public float[] next_notification_status = {0.45f, 0.45f, 0.45f, 0.45f};
    TextureObject clock_wise = null;
    TextureObject isyak_pre_notify = null;
    TextureObject isyak_notify = null;
    TextureObject isyak = null;
    TextureObject solat_old_display = null;
    TextureObject fajr_pre_notify = null;
    TextureObject fajr_notify = null;
    TextureObject fajr = null;
    TextureObject dhuha_notify = null;
    TextureObject syuruk_notify = null;
    TextureObject sahur_notify = null;
    TextureObject tahajud_notify = null;
    TextureObject tahajud = null;
    TextureObject sahur = null;
    TextureObject syuruk = null;
    TextureObject dhuha = null;
    /**
     * Public so outside code can read or change them; Update fetches them by key while they are
     * null, like the other textures.
     */
    public TextureObject action_ball = null;
    public TextureObject quran_icon = null;
    public TextureObject qiblat_icon = null;
    public TextureObject arrow_down = null;
    public TextureObject hour = null;
    public TextureObject minute = null;
    public TextureObject second = null;
    TextureObject clock_label_small = null;
    TextureObject jabbar = null;
    /**
     * Switches the face to theme colors, swaps in clock_backgnd2 and clock_label_small, and moves
     * location and hijri_cal to the bottom-left strip.
     */
    public boolean clock_theme_enabled = false;
    /**
     * While set, action_ball and arrow_down are hidden.
     */
    public boolean snapshot = false;
    public TextureObject backgnd_img_1 = null;
    TextureObject next_item = null;
    TextureObject previous_item = null;
    TextureObject silent_mode = null;
    TextureObject solat_type = null;
    TextObject zikir_count = null;
    TextObject lock_setting_label = null;
    TextObject hour_format_label = null;
    TextObject zohor_label = null;
    TextObject day_label = null;
    TextureObject location = null;
    public TextObject action_ball_label = null;
    TextObject zohor_value = null;

    public String waktustr = ""; //current solat name
    /**
     * Time text shown in imp_date_date whenever imode is 0 or forced_mode is set; otherwise that
     * slot shows the important date.
     */
    public String ActiveAzanTime = "";
    public String ActiveAzanStr = "";
    /**
     * Countdown text shown in to_day when imode is 0 or forced_mode is set; its length picks the
     * width of the text box.
     */
    public String CountUpDownTime = "";

    /**
     * Side of the zikir square as a fraction of screen width; beads use it minus the 0.06 margin.
     */
    float overall_zikr_scale = 1.0f;
    /**
     * Pivot offsets for the hands, in the same units as each hand's s_hh: a hand is shifted by
     * pixel / s_hh of its drawn height from the clock centre so it turns about that point; 0 puts
     * the centre at the hand's edge.
     */
    public float second_pixel = 0.0f;
    public float minute_pixel = 0.0f;
    public float hour_pixel = 0.0f;
    float y_zikr_offset = 0.0f;
    float x_zikr_offset = 0.0f;

    /**
     * Read only when clock_theme_enabled; a null value falls back to built-in green tones for
     * clock_backgnd (theme_color) and its second color (theme_color2).
     */
    public float[] theme_color = null;
    public float[] theme_color2 = null;
    /**
     * Color of every prayer unit label; null selects a pale green default.
     */
    public float[] fore_color = null;
    /**
     * Color of a prayer unit's time text when that unit is not the current prayer; the current one
     * gets a fixed yellow instead.
     */
    public float[] solat_time_color = null;
    /**
     * Hand colors; each null falls back to its own orange-yellow default.
     */
    public float[] hour_color = null;
    public float[] minute_color = null;
    public float[] second_color = null;


    /**
     * Second color given to every '<prefix>_color' overlay by draw_solat_small_unit.
     */
    public float[] solat_type_color = {0.0f, 0.95f, 0.15f, 0.28f};

    /**
     * Size of the imp_date texture in pixels; Update divides yy_offset and the fixed 200-pixel
     * cell by these to get texture coordinates.
     */
    public float texture_h = 1.0f;
    public float texture_w = 1.0f;

    /**
     * Zikir square position, copied into x_zikr_offset and y_zikr_offset at the start of every
     * Update.
     */
    float x_zikr_pos = 0.0f;
    float y_zikr_pos = 0.0f;
    /**
     * Shows zikir_back, its counter and the beads; while false, hide_items is cleared every frame
     * and display_mode 1 uses its list layout.
     */
    public boolean zikr_started = false;
    /**
     * Beads with index below this count are colored as counted; e.g. 10 marks beads 0 to 9, and 33
     * or more marks all of them.
     */
    public int tasbih_counter = 0;
    /**
     * Level beads with index up to and including this value are lit, so 0 lights one of the three
     * and 2 or more lights all.
     */
    public int tasbih_level = 0;
    /**
     * When true hides the face items and prayer units; cleared in Update whenever zikr_started is
     * false.
     */
    private boolean hide_items = false;
    /**
     * Layout selector read throughout Update: 1 uses a fixed list layout for the prayer units
     * while no zikr runs, 2 to 4 collapse the units, indicators and small buttons to zero size,
     * and 4 also shows solat_old_display and the arrows while hiding the clock background and
     * frame.
     */
    public int display_mode = 0;
    public boolean prefEnglish = true;
    /**
     * Base row for solat_old_display as a fraction of screen height: style 0 uses it as is, style
     * 1 adds 0.1, and the other styles add 0.10505.
     */
    private float bottom_offset = 0.135f;
    public boolean media_playing = false;
    /**
     * One-frame flag: while set, Update zeroes move_lapse of several buttons and units, then
     * clears it as its very last step.
     */
    public boolean reset_animation = false;
    /**
     * Notify indicators are drawn bright only when this is true and the indicator's own
     * display_mode is non-zero; otherwise they are dim grey.
     */
    public boolean azan_notify = true;
    /**
     * Sub-style used with display_mode 4: it picks the solat_old_display geometry, style 4 hides
     * the hands, and styles 2 and 4 to 13 hide location and hijri_cal.
     */
    public int display_style = 0;
    /**
     * Copied into y_pos at the start of each Update, which becomes y_offset for the face.
     */
    public float top_margin = 0.0f;

    /**
     * When true the second hand jumps once per second instead of sweeping with the milliseconds.
     */
    public boolean second_step = false;

    public DSolatCalc solatcalc = null;

    public int mode = 0;
    /**
     * Milliseconds into the current action_ball turn, wrapped to 0 at 600.
     */
    float loop_lapsed = 0.0f;
    /**
     * Shows silent_mode and its two labels.
     */
    public boolean bSilentMode = false;

    /**
     * Holds imode at 0 inside set_mode, makes solat_type blink red and white, and shows
     * ActiveAzanTime and CountUpDownTime in the date panel.
     */
    public boolean forced_mode = false;
    /**
     * Milliseconds since the last blink toggle of solat_type while forced_mode is set.
     */
    float forced_blink_duration = 0.0f;
    /**
     * Row offset of the imp_date cell inside its texture, in pixels.
     */
    public float yy_offset = 0.0f;
    /**
     * With clock_theme_enabled, keeps clock_frame visible and picks the smaller 0.10 enlargement
     * for clock_label instead of 0.15.
     */
    public boolean inner_label_ontop = false;

    /**
     * Milliseconds into the 60-second cycle that drives set_mode.
     */
    private float mode_time_lapse = 0.0f;
    /**
     * Panel sub-mode 0 to 3 set by set_mode: 0 shows the current prayer type, countdown and
     * ActiveAzanTime; 1 to 3 show an entry of solatcalc.imp_dates_array.
     */
    private int imode = 0;
    /**
     * Entry of solatcalc.imp_dates_array shown while imode is non-zero; set_mode keeps it inside
     * the array length.
     */
    public int imp_date_index = 0;
    /**
     * Value of the current entry's 'quadrant' key, or 0 when it has none.
     */
    public int quadrant = 0;
    /**
     * Plural day label; day_string replaces it when the entry's to_day value is exactly 1.
     */
    public String days_string = "days";
    public String day_string = "days";
    /**
     * Set by the first non-zero set_mode step, which builds a message instead of reading quadrant.
     */
    private boolean imp_texture_generated = false;

    /**
     * Can only hide action_ball: Update copies it into action_ball.visible only when the ball is
     * already visible, so setting it true never shows a hidden ball.
     */
    public boolean action_ball_visible = true;

    /**
     * 'jawi' and 'arabic' make draw_solat_small_unit give unit labels a taller, wider box.
     */
    public String language = "english";

    /**
     * Builds 'day month-name' from a 1-based month index into date.hijri_months; a day or month of
     * 0 yields an empty string. E.g. day 12, month 3 gives '12 ' followed by hijri_months[2]. A
     * month above the array length throws ArrayIndexOutOfBoundsException.
     */
    String to_hijri(DSolatCalc date, int day, int month) {

        if (day == 0)
            return "";


        if (month == 0)
            return "";

        return String.valueOf(day) + " " + date.hijri_months[month - 1];
    }

    /**
     * Called every frame by Update's timer with 0 to 3, but acts only when the value differs from
     * imode. Each accepted non-zero step moves imp_date_index one entry on, so a 60-second cycle
     * (1, 2, 3, then 0) advances three entries; a step to 0 never moves it.
     */
    void set_mode(int to_mode) {
        if (to_mode != imode) {
            imode = to_mode;

            // forced_mode pins imode at 0 and returns before the index moves; since imode then
            // differs from the timer's value again, every later frame repeats this without
            // advancing.
            if (forced_mode)
                imode = 0;

            if (imode == 0)
                return;

            if (imode > 0) {
                // A null array still changes imode but leaves the index and quadrant alone.
                if (solatcalc.imp_dates_array != null) {

                    // step to the next important date, wrapping around
                    if (imp_date_index < solatcalc.imp_dates_array.length())
                        imp_date_index++;

                    // Wraps past the end: with 3 entries, index 2 becomes 3 and then 0. If the
                    // array shrank below the index, the increment is skipped and this resets it to
                    // 0; with an empty array getJSONObject(0) throws and the catch below swallows
                    // it.
                    if (imp_date_index >= solatcalc.imp_dates_array.length()) {
                        imp_date_index = 0;
                    }

                    try {
                        // The first accepted step only builds a Message carrying the entry (what
                        // 4000) and sets the flag; quadrant is read from the entry only on later
                        // steps, and a JSONException leaves it at its previous value.
                        if (imp_texture_generated != true) {
                            imp_texture_generated = true;
                            Message msg = new Message();
                            msg.what = 4000;
                            msg.obj = solatcalc.imp_dates_array.getJSONObject(imp_date_index);
                        }
                        else if (solatcalc.imp_dates_array.getJSONObject(imp_date_index).has("quadrant")) {
                            // optInt returns 0 when the value is not a number.
                            quadrant = solatcalc.imp_dates_array.getJSONObject(imp_date_index).optInt("quadrant");
                        }
                        else
                            quadrant = 0;


                    }
                    catch (JSONException ex) {

                    }
                }

            }
        }

    }

    /**
     * Called with the milliseconds since the previous frame. Advances the mode timer, then lays
     * out in turn the overlay widgets, the date panel, the clock background, the clock label and
     * everything hung on its centre, the prayer units and finally the hands; reset_animation is
     * cleared at the end.
     */
    @Override
    public void Update(TextManager textManager, long time_lapsed) {

        PointF textSize;
        TextureObject object;

        // cycle the display mode every 15 seconds
        mode_time_lapse += (float) time_lapsed;

        // Each branch calls set_mode every frame and set_mode ignores repeats, so a step happens
        // once per threshold. At 16 ms per frame the 15000 ms mark is crossed on frame 938; past
        // 60000 the counter resets and the panel returns to mode 0.
        if (mode_time_lapse > 60000.0f) {
            mode_time_lapse = 0.0f;
            set_mode(0);

        }
        else if (mode_time_lapse > 45000.0f) {
            set_mode(3);
        }
        else if (mode_time_lapse > 30000.0f) {
            set_mode(2);
        }
        else if (mode_time_lapse > 15000.0f) {
            set_mode(1);
        }

        // With wpix equal to the screen width, a size s times wpix / mScreenWidth is s as a width
        // fraction, and times wpix / mScreenHeight is the same length as a height fraction, which
        // keeps squares square; on 1080x1920, s 0.5 gives 0.5 wide and 0.28125 high.
        wpix = mScreenWidth;

        y_pos = top_margin;

        // A 0.06 margin taken off overall_scale for the face and split in half around it.
        offset_xscale = 0.06f;
        offset_yscale = 0.06f;

        // move_time grows with frame time and is capped at move_max_time.
        move_time += (float)time_lapsed;
        if (move_time > move_max_time)
            move_time = move_max_time;

        this.x_offset = x_pos;
        this.y_offset = y_pos;

        this.x_zikr_offset = x_zikr_pos;
        this.y_zikr_offset = y_zikr_pos;

        clock_scale = overall_scale - offset_xscale;

        // Both equal clock_scale, because wpix / mScreenWidth is 1.
        float clock_size = clock_scale * (wpix / mScreenWidth);
        float clock_pix = clock_scale * (wpix / mScreenWidth);

        float zikr_size = overall_zikr_scale - offset_xscale;

        // Face origin inset by half the margin, x_offset plus 0.03; yyoffset also uses the width
        // ratio, so it is inset by the same 0.03.
        this.xxoffset = this.x_offset + offset_xscale * wpix / (mScreenWidth * 2);
        this.yyoffset = y_offset + offset_xscale * wpix / (mScreenWidth * 2);

        float xxzikr_offset = this.x_zikr_offset + offset_xscale * wpix / (mScreenWidth * 2);
        // The zikir y inset divides by screen height instead, so on 1080x1920 it is 0.06 * 1080 /
        // 3840 = 0.016875 rather than 0.03.
        float yyzikr_offset = y_zikr_offset + offset_yscale * wpix / (mScreenHeight * 2);

        // Fetched once here and laid out later, in the zikir block.
        if (roundrect == null)
            roundrect = (TextureObject) texture_list.get("roundrect");

        // Shown only in display_mode 4; its rectangle depends on display_style.
        if (solat_old_display != null) {
            if (display_mode == 4)
                solat_old_display.visible = true;
            else
                solat_old_display.visible = false;

            // Default height is 0.8 of a width-sized length; on 1080x1920 that is 0.45 of screen
            // height.
            float solat_old_display_ratio = 0.8f * mScreenWidth / mScreenHeight;
            float solat_old_display_yoffset = bottom_offset + 0.10505f;
            float solat_old_display_xwidth;
            float solat_old_display_xoffset;
            if (display_style != 0) {
                if (display_style == 1) {
                    // Style 1 is a fixed band 0.9 wide and 0.1072 high, 0.05 from the edge.
                    solat_old_display_ratio = 0.107200004f;
                    solat_old_display_yoffset = bottom_offset + 0.1f;
                    solat_old_display_xwidth = 0.9f;
                    solat_old_display_xoffset = 0.05f;
                }
                else if (display_style == 4) {
                    // Width that keeps a 250:425 width-to-height shape at the default height,
                    // centred: on 1080x1920, 0.4706 wide (508 px) against 864 px high, offset
                    // 0.2647.
                    solat_old_display_xwidth = 250f * solat_old_display_ratio / 425f * mScreenHeight / mScreenWidth;
                    solat_old_display_xoffset = (1.0f - solat_old_display_xwidth) / 2;
                }
                else if (display_style == 14 || display_style == 17) {
                    // Styles 14 and 17 pin a narrow strip to the right edge; 15 and 16 pin it to
                    // the left.
                    solat_old_display_xwidth = 0.134f * solat_old_display_ratio;
                    solat_old_display_xoffset = 1.0f - solat_old_display_xwidth;
                }
                else if (display_style == 15 || display_style == 16) {
                    solat_old_display_xwidth = 0.134f * solat_old_display_ratio;
                    solat_old_display_xoffset = 0.0f;
                }
                else {
                    // Other non-zero styles keep the default height with a centred 0.8 width.
                    solat_old_display_xwidth = 0.8f;
                    solat_old_display_xoffset = 0.1f;
                }
            }
            else {
                // Style 0 uses a fixed 0.8 by 0.7 box at bottom_offset.
                solat_old_display_xwidth = 0.8f;
                solat_old_display_ratio = 0.7f;
                solat_old_display_yoffset = bottom_offset;
                solat_old_display_xoffset = 0.1f;
            }

            solat_old_display.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};

            // convertTextToTriangleInfo takes the destination rectangle in pixels, then the source
            // rectangle s_x, s_y, s_w, s_h (end coordinates, not sizes) and a color; every element
            // below is drawn through it.
            solat_old_display.convertTextToTriangleInfo(solat_old_display_xoffset * mScreenWidth,
                    solat_old_display_yoffset * mScreenHeight,
                    solat_old_display_xwidth * mScreenWidth,
                    solat_old_display_ratio * mScreenHeight,
                    solat_old_display.s_x, solat_old_display.s_y,
                    solat_old_display.s_w, solat_old_display.s_h,
                    solat_old_display.color);
        }
        else
            solat_old_display = (TextureObject) texture_list.get("solat_old_display");

        // Covers the full screen height with a square centred across the width: on 1080x1920 the
        // extra is 0.7778, so it starts at -420 px and is 1920 px wide, spilling past both sides.
        if (backgnd_img_1 != null) {
            float backgnd_img_1_h = (mScreenHeight - mScreenWidth) / mScreenWidth;

            backgnd_img_1.convertTextToTriangleInfo(-backgnd_img_1_h * mScreenWidth / 2.0f,
                    mScreenHeight * 0.0f,
                    (backgnd_img_1_h + 1) * mScreenWidth,
                    mScreenHeight * 1.00f,

                    backgnd_img_1.s_x, backgnd_img_1.s_y,
                    backgnd_img_1.s_w, backgnd_img_1.s_h,
                    backgnd_img_1.color);

        }
        else
            backgnd_img_1 = (TextureObject) texture_list.get("backgnd_img_1");


        // Visibility follows zikr_started; the square is still laid out while hidden.
        if (zikir_back != null) {
            if (zikr_started)
                zikir_back.setVisible();
            else
                zikir_back.setInvisible();

            float gx, gy, gwidth, gheight;

            gx = this.x_zikr_offset;
            // The y position counts back from 1.0: the square ends y_zikr_offset short of 1.0.
            gy = 1.0f - y_zikr_offset - overall_zikr_scale * wpix / mScreenHeight;
            gwidth = overall_zikr_scale * wpix / mScreenWidth;
            gheight = overall_zikr_scale * wpix / mScreenHeight;

            zikir_back.convertTextToTriangleInfo(gx * mScreenWidth,
                    gy * mScreenHeight,
                    gwidth * mScreenWidth,
                    gheight * mScreenHeight,
                    zikir_back.s_x, zikir_back.s_y,
                    zikir_back.s_w, zikir_back.s_h,
                    zikir_back.color);

            // Follows zikir_back's visibility as just set this frame.
            if (zikir_count != null) {
                if (zikir_back.visible)
                    zikir_count.setVisible();
                else
                    zikir_count.setInvisible();

                // The count text is refreshed every frame from tasbih_counter.
                textManager.putText("zikir_count", String.valueOf(tasbih_counter));

                float width = overall_zikr_scale * wpix / mScreenWidth;
                float height = overall_zikr_scale * wpix / mScreenHeight;

                // Text box 60% of the square wide and 70% high, starting 21.5% in from the left
                // and 20% of the height in from the square's edge.
                zikir_count.x = this.x_zikr_offset + 0.43f * width / 2;
                zikir_count.y = 1.0f - y_zikr_offset - height + 0.4f * height / 2;
                zikir_count.w = width * 0.6f;
                zikir_count.h = height - 0.3f * height;
            }
            else
                zikir_count = textManager.getObject("zikir_count");

        }
        else
            zikir_back = (TextureObject) texture_list.get("zikir_back");

        // Fixed spot at 45% across; its height matches a 0.14-wide square while its width is
        // 0.119.
        if (qiblat_icon != null) {
            float gheight = mScreenWidth * 0.14f / mScreenHeight;

            qiblat_icon.convertTextToTriangleInfo(mScreenWidth * 0.45f,
                    mScreenHeight * 0.0215f,
                    0.119f * mScreenWidth,
                    gheight * mScreenHeight,
                    qiblat_icon.s_x, qiblat_icon.s_y,
                    qiblat_icon.s_w, qiblat_icon.s_h,
                    qiblat_icon.color);
        }
        else
            qiblat_icon = (TextureObject) texture_list.get("qiblat_icon");

        // Fixed 0.14 square at 31.5% across, just before qiblat_icon.
        if (quran_icon != null) {
            float gheight = mScreenWidth * 0.14f / mScreenHeight;

            quran_icon.convertTextToTriangleInfo(mScreenWidth * 0.315f,
                    mScreenHeight * 0.0215f,
                    mScreenWidth * 0.14f,
                    gheight * mScreenHeight,
                    quran_icon.s_x, quran_icon.s_y,
                    quran_icon.s_w, quran_icon.s_h,
                    quran_icon.color);
        }
        else
            quran_icon = (TextureObject) texture_list.get("quran_icon");

        // A 0.14 square placed at x 0.835, ending 0.005 short of 1.0 in y.
        if (action_ball != null) {

            float gx, gy, gheight;

            gheight = mScreenWidth * 0.14f / mScreenHeight;

            gx = 0.835f;
            gy = 1.0f - (0.005f + gheight);

            // go_invisible moves the ball to the origin instead of hiding it.
            if (action_ball.go_invisible) {
                gx = 0.0f;
                gy = 0.0f;
            }

            // Visibility is first ANDed with action_ball_visible here and again after the
            // silent-mode rules below.
            if (action_ball.visible)
                action_ball.visible = action_ball_visible;

            if (action_ball_label != null) {
                action_ball_label.visible = action_ball.visible;

                textManager.mScreenHeight = mScreenHeight;

                // 0.063 of width per character, capped at 0.112: one character gives 0.063, two or
                // more hit the cap, and an empty label gives 0, which shows the arrow instead.
                action_ball_label.w = action_ball_label.text.length() * 0.063f;

                if (action_ball_label.w > 0.112f)
                    action_ball_label.w = 0.112f;

                // Centred on the ball centre, 0.07 right of gx, with a 20% vertical margin on each
                // side.
                action_ball_label.x = 0.07f - action_ball_label.w / 2 + gx;
                action_ball_label.y = gy + gheight * 0.4f / 2;
                action_ball_label.h = gheight - gheight * 0.4f;

                if (arrow_down != null) {
                    // The arrow appears only on a visible ball with an empty label, and never in a
                    // snapshot.
                    if (!action_ball.visible)
                        arrow_down.setInvisible();
                    else if (action_ball_label.w == 0.0f)
                        arrow_down.visible = true;
                    else
                        arrow_down.visible = false;

                    if (snapshot)
                        arrow_down.visible = false;

                    float arrow_height = gheight * 0.5f;
                    float arrow_x = 0.07f + gx - 0.035f;
                    float arrow_y = gy + gheight / 2 - arrow_height / 2;

                    // Pivot at the arrow's centre, turned by -90 degrees expressed in radians.
                    arrow_down.o_x = 0.035f + arrow_x;
                    arrow_down.o_y = arrow_y + arrow_height / 2;
                    arrow_down.angle = (float) (-90.0f * Math.PI / 180.0f);

                    arrow_down.convertTextToTriangleInfo(arrow_x * mScreenWidth,
                            arrow_y * mScreenHeight,
                            0.07f * mScreenWidth,
                            arrow_height * mScreenHeight,
                            arrow_down.s_x, arrow_down.s_y,
                            arrow_down.s_w, arrow_down.s_h,
                            arrow_down.color);
                }
                else
                    arrow_down = (TextureObject) texture_list.get("arrow_down");

            }
            else
                action_ball_label = textManager.getObject("action_ball_label");

            // While touch_filtered is set, the pivot and spin stay where they were.
            if (!action_ball.touch_filtered) {
                action_ball.o_x = 0.07f + gx;
                action_ball.o_y = gheight / 2 + gy;

                loop_lapsed += (float) time_lapsed;

                // Wrapping at 600 keeps the angle within one turn; e.g. 150 ms gives 150 * pi *
                // 360 / 600 / 180 = pi/2.
                if (loop_lapsed >= 600.0f)
                    loop_lapsed = 0.0f;

                // one full turn every 600 ms
                action_ball.angle = loop_lapsed * 3.1415927f * 360.0f / 600.0f / 180.0f;
            }

            action_ball.convertTextToTriangleInfo(gx * mScreenWidth,
                    gy * mScreenHeight,
                    0.14f * mScreenWidth,
                    gheight * mScreenHeight,
                    action_ball.s_x, action_ball.s_y,
                    action_ball.s_w, action_ball.s_h,
                    action_ball.color);

        }
        else
            action_ball = (TextureObject) texture_list.get("action_ball");

        // silent mode
        if (silent_mode != null) {
            float gy, gheight;

            if (bSilentMode)
                silent_mode.visible = true;
            else
                silent_mode.visible = false;

            // Same 0.14-square height as action_ball.
            gheight = mScreenWidth * 0.14f / mScreenHeight;
            gy = 1.0f - (0.005f + gheight);

            if (display_mode != 4 || display_style != 0 || display_style != 1 || display_style != 3) {
                gy = 1.0f - (0.12799999f + (0.01f + gheight));
            }

            // These action_ball rules run only while silent_mode is loaded: mode 3 hides the ball,
            // other modes bring back a touch_filtered ball, and a snapshot hides it.
            if (display_mode == 3) {
                if (action_ball != null)
                    action_ball.visible = false;
            }
            else {
                if (action_ball != null)
                    if (action_ball.touch_filtered)
                        action_ball.visible = true;
            }

            if (snapshot) {
                if (action_ball != null)
                    action_ball.visible = false;
            }

            // Applied again because the lines above may have made the ball visible.
            if (action_ball != null)
                if (action_ball.visible)
                    action_ball.visible = action_ball_visible;

            TextObject silent_mode_label;

            // Looked up every frame rather than cached in a field.
            silent_mode_label = textManager.getObject("silent_mode_label");

            if (silent_mode_label != null) {

                if (bSilentMode)
                    silent_mode_label.visible = true;
                else
                    silent_mode_label.visible = false;


                // Kept in step with the renderer before MeasureString.
                textManager.mScreenHeight = mScreenHeight;

                silent_mode_label.x = 0.046000004f;
                silent_mode_label.y = gheight * 0.6f + gy;
                silent_mode_label.w = 0.126f;
                silent_mode_label.h = gheight - gheight * 0.75f;

                // Keeps the label's aspect at a fixed 0.126 width: a 200x50 px measurement on
                // 1080x1920 gives ratio 0.1852 / 0.0260 = 7.11, so h is 0.0177, and x recentres
                // the box on 0.095.
                textSize = textManager.MeasureString(silent_mode_label);

                float ratioy = textSize.y / mScreenHeight;
                float ratio = (textSize.x / mScreenWidth) / ratioy;

                silent_mode_label.h = silent_mode_label.w / ratio;
                silent_mode_label.x = 0.095f - silent_mode_label.w / 2;
            }

            TextObject silent_mode_lapse;

            silent_mode_lapse = textManager.getObject("silent_mode_lapse");

            if (silent_mode_lapse != null) {
                if (bSilentMode)
                    silent_mode_lapse.visible = true;
                else
                    silent_mode_lapse.visible = false;


                textManager.mScreenHeight = mScreenHeight;

                silent_mode_lapse.x = 0.060000002f;
                // A smaller 0.07-wide box 20% of the button height in from its edge, 40% of that
                // height tall.
                silent_mode_lapse.y = 0.2f * gheight + gy;
                silent_mode_lapse.w = 0.07f;
                silent_mode_lapse.h = gheight - gheight * 0.6f;

            }

            silent_mode.convertTextToTriangleInfo(0.025f * mScreenWidth,
                    gy * mScreenHeight,
                    0.14f * mScreenWidth,
                    gheight * mScreenHeight,
                    silent_mode.s_x, silent_mode.s_y,
                    silent_mode.s_w, silent_mode.s_h,
                    silent_mode.color);

        }
        else
            silent_mode = (TextureObject) texture_list.get("silent_mode");

        // Shown only in display_mode 4, as a faint 0.08 by 0.06 arrow at the right edge halfway
        // down; otherwise it stays hidden at its default spot.
        if (next_item != null) {
            float gx, gy, gwidth, gheight;

            gwidth = 0.12f;
            gheight = 0.08f;

            gx = 0.21000001f;
            gy = 0.01f;

            if (display_mode == 4) {
                next_item.visible = true;

                gwidth = 0.08f;
                gheight = 0.06f;

                gx = 0.92f;
                gy = 0.5f;

                next_item.color = new float[] {
                        1.0f, 1.0f, 1.0f, 0.4f
                };
            }
            else
                next_item.visible = false;

            next_item.convertTextToTriangleInfo(gx * mScreenWidth,
                    gy * mScreenHeight,
                    gwidth * mScreenWidth,
                    gheight * mScreenHeight,
                    next_item.s_x, next_item.s_y,
                    next_item.s_w, next_item.s_h,
                    next_item.color);
        }
        else
            next_item = (TextureObject) texture_list.get("next_item");


        // Mirror of next_item at the left edge, x 0.01.
        if (previous_item != null) {
            float gx, gy, gwidth, gheight;

            gwidth = 0.12f;
            gheight = 0.08f;

            gx = 0.01f;
            gy = 0.01f;

            if (display_mode == 4) {
                previous_item.visible = true;

                gwidth = 0.08f;
                gheight = 0.06f;

                gy = 0.5f;

                previous_item.color = new float[] {
                        1.0f, 1.0f, 1.0f, 0.4f
                };
            }
            else
                previous_item.visible = false;

            previous_item.convertTextToTriangleInfo(gx * mScreenWidth,
                    gy * mScreenHeight,
                    gwidth * mScreenWidth,
                    gheight * mScreenHeight,
                    previous_item.s_x, previous_item.s_y,
                    previous_item.s_w, previous_item.s_h,
                    previous_item.color);
        }
        else
            previous_item = (TextureObject) texture_list.get("previous_item");


        // clock elements

        Calendar cal = Calendar.getInstance();

        // Read once per frame so the date panel, location ring and hands all use the same instant.
        float hours = cal.get(Calendar.HOUR_OF_DAY);
        float minutes = cal.get(Calendar.MINUTE);
        float seconds = cal.get(Calendar.SECOND);
        float mseconds = cal.get(Calendar.MILLISECOND);

        float gx, gy, gwidth, gheight;

        // Square date panel of side imp_ymargin as a width fraction: 0.24 normally, 0.18 in modes
        // 1 and 4, and 0.4 at a fixed spot in mode 3.
        if (imp_date != null) {
            imp_date.visible = true;

            float imp_ymargin = 0.24f;

            if (display_mode == 4 || display_mode == 1)
                imp_ymargin = 0.18f;

            gwidth = imp_ymargin;
            gheight = mScreenWidth * imp_ymargin / mScreenHeight;

            // Leaves a 0.0018 margin to the edge; gy converts the same margin to a height
            // fraction.
            gx = 1.0f - (0.0018f + imp_ymargin);
            gy = mScreenWidth * 0.0018f / mScreenHeight;

            if (display_mode == 3) {
                gwidth = 0.4f;
                gheight = mScreenWidth * 0.4f / mScreenHeight;

                gx = 0.53499997f;
                gy = mScreenWidth * 0.18f / mScreenHeight;
            }

            // Looked up every frame; it spins once per minute inside the panel like a seconds
            // ring.
            object = (TextureObject) texture_list.get("to_date_label");

            if (object != null) {

                object.visible = true;

                object.mScreenWidth = mScreenWidth;
                object.mScreenHeight = mScreenHeight;

                // The ring is 90% of the panel width, squared with the screen ratio and centred in
                // it.
                float anim_width = gwidth * 0.9f;
                float anim_height = mScreenWidth * anim_width / mScreenHeight;

                // Its pivot is the panel centre, so it turns in place.
                object.o_x = gx + gwidth / 2;
                object.o_y = gheight / 2 + gy;

                object.enabled_animate_angle = false;

                object.angle = 0.0f;

                // Seconds plus milliseconds to radians: 15.5 s gives 15.5 * pi / 30, about 93
                // degrees.
                object.angle = ((mseconds / 1000) + seconds) * 3.1415927f * 360.0f / 60.0f / 180.0f;

                object.convertTextToTriangleInfo(((gwidth - anim_width) / 2 + gx) * mScreenWidth,
                        (gy + (gheight - anim_height) / 2) * mScreenHeight,
                        anim_width * mScreenWidth,
                        anim_height * mScreenHeight,
                        object.s_x, object.s_y,
                        object.s_w, object.s_h,
                        object.color);
            }

            // Selects a 200 x 200 px cell starting at row yy_offset: with texture_h 1024 and
            // yy_offset 400, s_y is 0.3906 and s_h 0.5859.
            this.imp_date.s_y = this.yy_offset / texture_h;
            this.imp_date.s_x = 0.0f;
            this.imp_date.s_h = this.imp_date.s_y + 200.0f / texture_h;
            this.imp_date.s_w = this.imp_date.s_x + 200.0f / texture_w;

            this.imp_date.visible = true;

            this.imp_date.convertTextToTriangleInfo(gx * mScreenWidth,
                    gy * mScreenHeight,
                    gwidth * mScreenWidth,
                    gheight * mScreenHeight,
                    this.imp_date.s_x, this.imp_date.s_y,
                    this.imp_date.s_w, this.imp_date.s_h,
                    new float[] {1.0f, 1.0f, 1.0f, 1.0f});

            // The description band spans 20% to 50% of the panel height.
            float imp_y0 = gy + gheight * 0.2f;
            float imp_h = gheight * 0.3f;


            // Re-fetched every frame, replacing the field.
            solat_type = (TextureObject) texture_list.get("solat_type");

            TextObject imp_date_desc = textManager.getObject("imp_date_desc");

            if (imp_date_desc != null && solat_type != null) {
                imp_date_desc.visible = true;

                // Description box inset 7% each side.
                float wx_margin = gwidth * 0.14f;

                imp_date_desc.x = gx + wx_margin / 2;
                imp_date_desc.y = imp_y0 + imp_h * 0.45f;
                imp_date_desc.w = gwidth - wx_margin;

                // imode 1 and 3 get the shorter description; 0 and 2 get one 1.65 times taller and
                // shifted.
                if (imode != 0 && imode != 2) {
                    imp_date_desc.h = (imp_h - imp_h * 0.45f) * 1.0f;
                }
                else {
                    imp_date_desc.h = (imp_h - imp_h * 0.45f) * 1.65f;
                    imp_date_desc.y = imp_y0 + imp_h * 0.325f;

                    if (imode == 1) {
                        imp_date_desc.w = gwidth - gwidth * 0.35f;
                        imp_date_desc.h = imp_h - imp_h * 0.45f;
                        imp_date_desc.y = imp_y0 + imp_h * 0.45f;
                    }

                }

                // Non-zero imode shows the entry's day_desc and hides solat_type; imode 0 clears
                // the text and draws solat_type in its place.
                if (imode != 0) {
                    String description = "";
                    try {

                        if (solatcalc.imp_dates_array != null) {
                            // optString returns an empty string when the key is missing; a
                            // JSONException from getJSONObject leaves the description empty.
                            description = solatcalc.imp_dates_array.getJSONObject(imp_date_index).optString("day_desc");
                        }

                    }
                    catch (JSONException ex) {

                    }

                    textManager.putText("imp_date_desc", description);

                    if (solat_type != null)
                        solat_type.visible = false;

                }
                else {
                    textManager.putText("imp_date_desc", "");

                    solat_type.visible = true;

                    // ratio is the source region's width over height in screen units. Height is
                    // 1.4 times the description box, width follows from ratio and is capped at 90%
                    // of the panel: ratio 10, panel 0.24, height 0.042 would need 0.42, so width
                    // becomes 0.216 and height 0.0216.
                    float ratio2 = (solat_type.s_h - solat_type.s_y) * solat_type.s_height / mScreenHeight;

                    float ratio = ((solat_type.s_w - solat_type.s_x) * solat_type.s_width
                            / mScreenWidth) / ratio2;

                    float solat_type_height = imp_date_desc.h * 1.4f;

                    float xwidth = solat_type_height * ratio;

                    if (xwidth >= (gwidth * 0.90f)) {
                        solat_type_height = (gwidth * 0.90f) / ratio;
                        xwidth = gwidth * 0.90f;
                    }

                    float solat_type_gy = (imp_date_desc.y);

                    // Centred inside the description box.
                    float solat_type_gx = (imp_date_desc.x + ((imp_date_desc.w - xwidth) / 2));

                    // Outside forced mode the type is drawn orange every frame and touch_filtered
                    // is cleared, so the first blink after forced_mode turns on shows red.
                    if (forced_mode == false) {

                        solat_type.touch_filtered = false;

                        solat_type.convertTextToTriangleInfo(solat_type_gx * mScreenWidth,
                                solat_type_gy * mScreenHeight,
                                xwidth * mScreenWidth,
                                solat_type_height * mScreenHeight,
                                solat_type.s_x, solat_type.s_y,
                                solat_type.s_w, solat_type.s_h,
                                new float[]{1.0f, 0.50f, 0.0f, 0.95f});

                    }
                    else {

                        // blink between red and white while forced
                        forced_blink_duration += (float) time_lapsed;

                        // Toggles every 350 ms and only then re-lays out solat_type, so between
                        // toggles it keeps the last geometry and color.
                        if (forced_blink_duration >= (350.0f)) {
                            forced_blink_duration = 0.0f;
                            solat_type.touch_filtered = !solat_type.touch_filtered;

                            if (solat_type.touch_filtered)
                                solat_type.convertTextToTriangleInfo(solat_type_gx * mScreenWidth,
                                        solat_type_gy * mScreenHeight,
                                        xwidth * mScreenWidth,
                                        solat_type_height * mScreenHeight,
                                        solat_type.s_x, solat_type.s_y,
                                        solat_type.s_w, solat_type.s_h,
                                        new float[]{1.0f, 0.0f, 0.0f, 1.0f});
                            else
                                solat_type.convertTextToTriangleInfo(solat_type_gx * mScreenWidth,
                                        solat_type_gy * mScreenHeight,
                                        xwidth * mScreenWidth,
                                        solat_type_height * mScreenHeight,
                                        solat_type.s_x, solat_type.s_y,
                                        solat_type.s_w, solat_type.s_h,
                                        new float[]{1.0f, 1.0f, 1.0f, 1.0f});
                        }
                    }
                }
            }

            TextObject imp_date_date = textManager.getObject("imp_date_date");

            if (imp_date_date != null) {
                imp_date_date.visible = true;

                // Date box inset 7.5% each side and 54% of the band high.
                float wx_margin = gwidth * 0.15f;

                imp_date_date.x = gx + wx_margin / 2;
                imp_date_date.y = imp_y0 + (imp_h * 0.105f);
                imp_date_date.w = gwidth - wx_margin;
                imp_date_date.h = imp_h - imp_h * 0.46f;

                imp_date_date.y = (imp_y0 - imp_h * 0.09f);

                if (imode == 0) {
                    imp_date_date.y = (imp_y0 + imp_h * 0.0f);
                }

                String date = "";

                // The entry's date string, or empty on a null array or missing entry.
                if (imode > 0) {
                    try {
                        if (solatcalc.imp_dates_array != null) {
                            date = solatcalc.imp_dates_array.getJSONObject(imp_date_index).optString("date");
                        }
                    }
                    catch (JSONException ex) {

                    }
                }

                // imode 0 narrows the box to half the panel width and shows ActiveAzanTime.
                if (imode == 0) {

                    wx_margin = gwidth * 0.50f;
                    imp_date_date.x = gx + wx_margin / 2;
                    imp_date_date.w = gwidth - wx_margin;
                    imp_date_date.h = imp_h - imp_h * 0.44f;
                    imp_date_date.y = (imp_y0 - imp_h * 0.24f);
                    textManager.putText("imp_date_date", ActiveAzanTime);

                }
                else {
                    textManager.putText("imp_date_date", date);

                    // forced_mode keeps imode at 0 through set_mode, but if it was set while imode
                    // was already non-zero, imode stays there until the next timer step, and this
                    // repeats the mode-0 layout and text.
                    if (forced_mode) {

                        wx_margin = gwidth * 0.50f;
                        imp_date_date.x = gx + wx_margin / 2;
                        imp_date_date.w = gwidth - wx_margin;
                        imp_date_date.h = imp_h - imp_h * 0.44f;
                        imp_date_date.y = (imp_y0 - imp_h * 0.24f);
                        textManager.putText("imp_date_date", ActiveAzanTime);

                    }
                }
            }

            // Second band starts 54% down the panel.
            float imp_y1 = gy + gheight * 0.54f;

            TextObject to_day = textManager.getObject("to_day");

            if (to_day != null) {
                to_day.visible = true;

                // Every to_day size below is based on a band 30% of the panel high.
                float to_day_h = gheight * 0.3f;

                to_day.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};

                to_day.w = gwidth - gwidth * 0.35f;
                to_day.h = to_day_h - to_day_h * 0.45f;
                to_day.y = imp_y1 + to_day_h * 0.45f;

                if (imode == 1) {
                    to_day.w = gwidth - gwidth * 0.14f;
                    to_day.h = (to_day_h - to_day_h * 0.45f) * 1.65f;
                    to_day.y = imp_y1 + to_day_h * 0.45f;
                }

                // In imode 0, lengths 1 and 3 to 8 widen the box by 5% of the panel per character
                // (1 gives 20%, 3 gives 30%, 8 gives 55%); length 2 uses 65% with a taller box,
                // and other lengths keep 65%. The box is then centred.
                if (imode == 0) {
                    if (CountUpDownTime.length() == 1) {
                        to_day.w = gwidth - gwidth * 0.80f;
                    }
                    else if (CountUpDownTime.length() == 2) {
                        to_day.w = gwidth - gwidth * 0.75f;
                        to_day.w = gwidth - gwidth * 0.35f;
                        to_day.h = to_day_h + to_day_h * 0.45f;
                        to_day.y = imp_y1 + to_day_h * 0.275f - to_day_h * 0.3f;
                    }
                    else  if (CountUpDownTime.length() == 3) {
                        to_day.w = gwidth - gwidth * 0.70f;
                        to_day.y = imp_y1 + to_day_h * 0.275f;
                    }
                    else  if (CountUpDownTime.length() == 4) {
                        to_day.w = gwidth - gwidth * 0.65f;
                        to_day.y = imp_y1 + to_day_h * 0.275f;
                    }
                    else  if (CountUpDownTime.length() == 5) {
                        to_day.w = gwidth - gwidth * 0.60f;
                        to_day.y = imp_y1 + to_day_h * 0.275f;
                    }
                    else  if (CountUpDownTime.length() == 6) {
                        to_day.w = gwidth - gwidth * 0.55f;
                        to_day.y = imp_y1 + to_day_h * 0.275f;
                    }
                    else  if (CountUpDownTime.length() == 7) {
                        to_day.w = gwidth - gwidth * 0.5f;
                        to_day.y = imp_y1 + to_day_h * 0.275f;
                    }
                    else  if (CountUpDownTime.length() == 8) {
                        to_day.w = gwidth - gwidth * 0.45f;
                        to_day.y = imp_y1 + to_day_h * 0.275f;
                    }

                    to_day.x = gx + gwidth / 2 - to_day.w / 2;

                    textManager.putText("to_day", CountUpDownTime);

                }
                else {

                    // to_day from the entry, 0 when missing; width by digit count: below 10 gives
                    // 20% of the panel, below 100 gives 30%, else 40%, so 45 gets 30%.
                    int to_day_value = 0;

                    try {

                        if (solatcalc.imp_dates_array != null) {
                            to_day_value = solatcalc.imp_dates_array.getJSONObject(imp_date_index).optInt("to_day");
                        }

                    }
                    catch (JSONException ex) {

                    }

                    to_day.w = gwidth - gwidth * 0.6f;

                    if (to_day_value < 10)
                        to_day.w = gwidth - gwidth * 0.80f;
                    else if (to_day_value < 100)
                        to_day.w = gwidth - gwidth * 0.70f;

                    to_day.h = to_day_h;

                    to_day.x = gx + gwidth / 2 - to_day.w / 2;

                    textManager.putText("to_day", String.valueOf(to_day_value));

                    // Forced mode replaces the number with CountUpDownTime, using the same
                    // per-length widths, mostly at a lower height.
                    if (forced_mode) {
                        if (CountUpDownTime.length() == 1) {
                            to_day.w = gwidth - gwidth * 0.8f;
                            to_day.h = to_day_h - to_day_h * 0.46f;
                        }
                        else if (CountUpDownTime.length() == 2) {
                            to_day.w = gwidth - gwidth * 0.75f;
                            to_day.w = gwidth - gwidth * 0.55f;
                            to_day.h = to_day_h - to_day_h * 0.10f;
                        }
                        else  if (CountUpDownTime.length() == 3) {
                            to_day.w = gwidth - gwidth * 0.70f;
                            to_day.h = to_day_h - to_day_h * 0.46f;
                        }
                        else  if (CountUpDownTime.length() == 4) {
                            to_day.w = gwidth - gwidth * 0.65f;
                            to_day.h = to_day_h - to_day_h * 0.46f;
                        }
                        else  if (CountUpDownTime.length() == 5) {
                            to_day.w = gwidth - gwidth * 0.6f;
                            to_day.h = to_day_h - to_day_h * 0.46f;
                        }
                        else  if (CountUpDownTime.length() == 6) {
                            to_day.w = gwidth - gwidth * 0.55f;
                            to_day.h = to_day_h - to_day_h * 0.46f;
                        }
                        else  if (CountUpDownTime.length() == 7) {
                            to_day.w = gwidth - gwidth * 0.5f;
                            to_day.h = to_day_h - to_day_h * 0.46f;
                        }
                        else  if (CountUpDownTime.length() == 8) {
                            to_day.w = gwidth - gwidth * 0.45f;
                            to_day.h = to_day_h - to_day_h * 0.46f;
                        }

                        to_day.x = gx + gwidth / 2 - to_day.w / 2;

                        textManager.putText("to_day", CountUpDownTime);
                    }
                }
            }

            TextObject day_label = textManager.getObject("day_label");

            if (day_label != null) {

                // Label band 30% of the panel high, starting around imp_y1.
                float day_label_h = gheight * 0.3f;

                float wx2_margin = gwidth * 0.45f;
                day_label.x = gx + wx2_margin / 2;

                day_label.y = imp_y1 - day_label_h * 0.12f;
                day_label.w = gwidth - wx2_margin;
                day_label.h = day_label_h - day_label_h * 0.4f;

                // Outside forced mode the label grows slightly and moves by 0.14 of the band
                // height.
                if (forced_mode == false) {

                    day_label.h = day_label_h - day_label_h * 0.38f;
                    day_label.y = (imp_y1 + day_label_h * 0.02f);
                }

                String day_label_text = days_string;

                // For a non-zero imode the singular text is used when to_day is 1; solatcalc.day1
                // stands only when the array is null, since a missing key gives 0, which keeps the
                // plural.
                if (imode > 0) {
                    int to_day_value = solatcalc.day1;

                    try {

                        if (solatcalc.imp_dates_array != null) {
                            to_day_value = solatcalc.imp_dates_array.getJSONObject(imp_date_index).optInt("to_day");
                        }

                    }
                    catch (JSONException ex) {

                    }

                    if (to_day_value == 1)
                        day_label_text = day_string;

                }

                // Width by text length: 2 characters give 25% of the panel and each more adds 5%
                // up to 45% at 6, so 'days' gets 35%; other lengths keep 50%. Then it is centred.
                day_label.w = gwidth - gwidth * 0.5f;

                if (day_label_text.length() == 2) {
                    day_label.w = gwidth - gwidth * 0.75f;
                }
                else  if (day_label_text.length() == 3) {
                    day_label.w = gwidth - gwidth * 0.70f;
                }
                else  if (day_label_text.length() == 4) {
                    day_label.w = gwidth - gwidth * 0.65f;
                }
                else  if (day_label_text.length() == 5) {
                    day_label.w = gwidth - gwidth * 0.60f;
                }
                else  if (day_label_text.length() == 6) {
                    day_label.w = gwidth - gwidth * 0.55f;
                }


                day_label.x = gx + gwidth / 2;
                day_label.x = day_label.x - day_label.w / 2;

                textManager.putText("day_label", day_label_text);

                // Hidden in imode 0, though its text is still updated.
                if (imode == 0) {
                    day_label.visible = false;
                } else
                    day_label.visible = true;

            }

        }
        else
            this.imp_date = (TextureObject) texture_list.get("imp_date");

        if (zikr_started == false)
            hide_items = false;

        if (clock_backgnd != null) {

            if (hide_items)
                clock_backgnd.visible = false;
            else
                clock_backgnd.visible = true;

            // Mode 4 hides it after hide_items was applied.
            if (display_mode == 4)
                clock_backgnd.visible = false;

            float bgx, bgy, bgwidth, bgheight;

            bgx = x_offset;
            // Background is 0.04 larger than overall_scale and counts back from 1.0 like the zikir
            // square.
            bgy = 1.0f - y_offset - (overall_scale * wpix) / mScreenHeight;
            bgwidth = ((overall_scale + 0.04f) * wpix) / mScreenWidth;
            bgheight = ((overall_scale + 0.04f) * wpix) / mScreenHeight;

            // When clock_label exists the background is centred on its pivot; that pivot is
            // written further down in this method, so this uses the value from the previous frame.
            if (clock_label != null) {
                clock_backgnd.o_x = clock_label.o_x;
                clock_backgnd.o_y = clock_label.o_y;

                bgx = clock_backgnd.o_x - bgwidth / 2.0f;
                bgy = clock_backgnd.o_y - bgheight / 2.0f;
            }

            // The frame hides in mode 4; with a theme it shows only when inner_label_ontop is set.
            if (clock_frame != null) {
                clock_frame.visible = true;

                if (display_mode == 4)
                    clock_frame.visible = false;

                if (clock_theme_enabled) {
                    clock_frame.visible = false;
                    if (inner_label_ontop == true)
                        clock_frame.visible = true;

                    if (display_mode == 4)
                        clock_frame.visible = false;
                }

                // Frame height is overall_scale + 0.085 and width follows the texture's s_ww /
                // s_hh, centred on the background, or on clock_label's previous pivot when it
                // exists.
                float wixfactor = 0.085f;

                float xheight = wpix * (overall_scale + wixfactor) / mScreenHeight;

                float xwidth = (overall_scale + wixfactor) * clock_frame.s_ww / clock_frame.s_hh
                        * wpix / mScreenWidth;

                float xx = (bgx - (xwidth - bgwidth) / 2);
                float yy = (bgy - (xheight - bgheight) / 2);

                if (clock_label != null) {
                    clock_frame.o_x = clock_label.o_x;
                    clock_frame.o_y = clock_label.o_y;

                    xx = clock_frame.o_x - xwidth / 2.0f;
                    yy = clock_frame.o_y - xheight / 2.0f;
                }

                clock_frame.convertTextToTriangleInfo(xx * mScreenWidth,
                        yy * mScreenHeight,
                        xwidth * mScreenWidth,
                        xheight * mScreenHeight,
                        clock_frame.s_x, clock_frame.s_y,
                        clock_frame.s_w, clock_frame.s_h,
                        clock_frame.color);
            }
            else {
                clock_frame = (TextureObject) texture_list.get("clock_frame");

                if (clock_frame == null)
                    Log.e("error", "clock_frame null");
            }


            // Theme colors, or green defaults, with a theme; without one a fixed grey and blue
            // pair.
            if (clock_theme_enabled) {
                if (theme_color != null)
                    clock_backgnd.color = theme_color;
                else
                    clock_backgnd.color = new float[]{0.13f, 0.43f, 0.13f, 0.72f};

                if (theme_color2 != null)
                    clock_backgnd.color2 = theme_color2;
                else
                    clock_backgnd.color2 = new float[]{0.00f, 0.95f, 0.15f, 0.86f};
            }
            else {
                clock_backgnd.color = new float[]{0.23f, 0.23f, 0.23f, 0.68f};
                clock_backgnd.color2 = new float[]{0.00f, 0.25f, 0.95f, 0.89f};
            }

            // circle_location copies the background's current visibility, hides in modes 0 and 1,
            // and is sized 0.85 of the background, 1.1 in mode 3, centred on it.
            object = (TextureObject) texture_list.get("circle_location");

            if (object != null) {

                object.visible = clock_backgnd.visible;

                if (display_mode == 0)
                    object.visible = false;

                if (display_mode == 1)
                    object.visible = false;

                float ixwidth = (bgwidth * 0.85f);

                if (display_mode == 3)
                    ixwidth = (bgwidth * 1.1f);

                if (display_mode == 1)
                    ixwidth = (bgwidth * 0.90f);

                float ixheight = mScreenWidth * ixwidth / mScreenHeight;

                float xx = bgx + bgwidth / 2 - ixwidth / 2;
                float yy = bgy + bgheight / 2 - ixheight / 2;

                object.o_x = xx + ixwidth / 2;
                object.o_y = yy + ixheight / 2;

                // Seconds with their fraction, so the ring sweeps smoothly once per minute.
                float second_lapsed = seconds + mseconds / 1000.0f;

                // Angle animation is switched off unless the object is marked go_inanimate.
                if (object.go_inanimate == false) {
                    object.enabled_animate_angle = false;
                }

                object.angle = second_lapsed * 3.1415927f * 360.0f / 60.0f / 180.0f;

                object.convertTextToTriangleInfo(xx * mScreenWidth,
                        yy * mScreenHeight,
                        ixwidth * mScreenWidth,
                        ixheight * mScreenHeight,
                        object.s_x, object.s_y,
                        object.s_w, object.s_h,
                        object.color);
            }

            // With a theme, clock_backgnd2 replaces the background: it is drawn one z_order below
            // with the same colors and clock_backgnd is hidden. This runs after circle_location
            // copied the background's visibility, so the ring still shows.
            object = (TextureObject) texture_list.get("clock_backgnd2");


            if (object != null) {

                if (clock_theme_enabled) {
                    object.visible = true;
                    clock_backgnd.visible = false;
                    object.z_order = clock_backgnd.z_order - 1;

                    object.color = clock_backgnd.color;
                    object.color2 = clock_backgnd.color2;

                    object.convertTextToTriangleInfo(bgx * mScreenWidth,
                            bgy * mScreenHeight,
                            bgwidth * mScreenWidth,
                            bgheight * mScreenHeight,
                            object.s_x, object.s_y,
                            object.s_w, object.s_h,
                            clock_backgnd.color);
                }
                else
                    object.visible = false;

                if (display_mode == 4)
                    object.visible = false;
            }

            // Laid out even while hidden.
            clock_backgnd.convertTextToTriangleInfo(bgx * mScreenWidth,
                    bgy * mScreenHeight,
                    bgwidth * mScreenWidth,
                    bgheight * mScreenHeight,
                    clock_backgnd.s_x, clock_backgnd.s_y,
                    clock_backgnd.s_w, clock_backgnd.s_h,
                    clock_backgnd.color);
        }
        else
            clock_backgnd = (TextureObject) texture_list.get("clock_backgnd");

        // Drawn inside roundrect, with these sizes already in pixels: on 1080x1920 roundrect is
        // 183.6 x 192 at (10.8, 67.2) and zikir 104.7 x 134.4 at (50.3, 96), both centred at x
        // 102.6.
        if (zikir != null) {
            zikir.visible = true;

            // roundrect is laid out only while zikir is loaded, at a fixed 0.17 by 0.10 spot.
            if (roundrect != null) {
                roundrect.visible = true;
                roundrect.convertTextToTriangleInfo(mScreenWidth * 0.01f,
                        mScreenHeight * 0.035f,
                        mScreenWidth * 0.17f,
                        mScreenHeight * 0.10f,
                        roundrect.s_x, roundrect.s_y,
                        roundrect.s_w, roundrect.s_h,
                        next_notification_status);
            }

            gwidth = (0.17f * mScreenWidth) - (0.0731f * mScreenWidth);
            gheight = (0.10f * mScreenHeight) - (0.030000001f * mScreenHeight);

            gx = ((0.01f * mScreenWidth) + 0.0731f * mScreenWidth / 2);
            gy = ((0.035f * mScreenHeight) + 0.030000001f * mScreenHeight / 2);

            zikir.convertTextToTriangleInfo(gx,
                    gy,
                    gwidth,
                    gheight,
                    zikir.s_x, zikir.s_y,
                    zikir.s_w, zikir.s_h,
                    zikir.color);
        }
        else
            zikir = (TextureObject) texture_list.get("zikir");

        if (disp_mode != null) {
            // A square of 0.10 screen height: its width fraction is 0.10 * H / W; o_y 0.085 is its
            // vertical centre, 0.035 + 0.05.
            gwidth = (0.10f * mScreenHeight) / mScreenWidth;
            gheight = 0.10f;

            disp_mode.visible = true;

            gx = 0.19500001f;
            gy = 0.035f;

            disp_mode.o_x = gx + gwidth / 2;
            disp_mode.o_y = 0.085f;

            disp_mode.convertTextToTriangleInfo(mScreenWidth * gx,
                    mScreenHeight * gy,
                    gwidth * mScreenWidth,
                    gheight * mScreenHeight,
                    disp_mode.s_x, disp_mode.s_y,
                    disp_mode.s_w, disp_mode.s_h,
                    disp_mode.color);
        }
        else
            disp_mode = (TextureObject) texture_list.get("disp_mode");

        // Unit anchor: offset plus half the margin times the face size; e.g. x_offset 0 and
        // clock_pix 0.74 give 0.0222.
        float clock_x = x_offset + (offset_xscale * clock_pix / 2.0f);
        float clock_y = y_offset + (offset_yscale * clock_size / 2.0f);

        // time label
        if (clock_label != null) {

            // hide_items hides it; in mode 4 with a theme clock_label_small shows instead.
            if (hide_items)
                clock_label.visible = false;
            else
                clock_label.visible = true;

            // Face square of side clock_pix, counted back from 1.0.
            gx = xxoffset;
            gy = 1.0f - yyoffset - (clock_size * wpix) / mScreenHeight;
            gwidth = ((clock_pix * wpix) / mScreenWidth);
            gheight = ((clock_pix * wpix) / mScreenHeight);

            // With a theme, clock_label_small takes the plain face rectangle and replaces
            // clock_label only in mode 4.
            if (clock_theme_enabled) {
                if (clock_label_small != null) {
                    clock_label_small.o_x = (gx + gwidth / 2);
                    clock_label_small.o_y = (gy + gheight / 2);

                    if (display_mode == 4) {
                        clock_label_small.visible = clock_label.visible;
                        clock_label.visible = false;
                    }
                    else
                        clock_label_small.visible = false;

                    clock_label_small.convertTextToTriangleInfo(gx * mScreenWidth,
                            gy * mScreenHeight,
                            gwidth * mScreenWidth,
                            gheight * mScreenHeight,
                            clock_label_small.s_x, clock_label_small.s_y,
                            clock_label_small.s_w, clock_label_small.s_h,
                            clock_label_small.color);
                }
                else
                    clock_label_small = (TextureObject) texture_list.get("clock_label_small");
            }
            else {
                if (clock_label_small != null)
                    clock_label_small.visible = false;
                else
                    clock_label_small = (TextureObject) texture_list.get("clock_label_small");

            }

            // Themes enlarge clock_label by 0.10 or 0.15 of width and shift it back by half that
            // amount.
            if (clock_theme_enabled) {
                float eff1 = 0.0f;

                if (inner_label_ontop)
                    eff1 = 0.10f;
                else
                    eff1 = 0.15f;

                gy = 1.0f - yyoffset - ((clock_size + eff1) * wpix) / mScreenHeight +
                        ((eff1 * wpix) / mScreenHeight / 2);
                gx = clock_x - (eff1 * wpix) / mScreenHeight / 2;
                gwidth = ((clock_pix + eff1) * wpix) / mScreenWidth;
                gheight = ((clock_pix + eff1) * wpix) / mScreenHeight;
            }

            // This centre, stored in o_x and o_y, is the pivot for the hands later in this frame
            // and the anchor for clock_backgnd and clock_frame on the next one.
            float label_center_x = gx + gwidth / 2;

            clock_label.o_x = label_center_x;
            clock_label.o_y = (gy + gheight / 2);

            if (clock_theme_enabled == true) {
                if (clock_label_small != null) {
                    if (display_mode == 4) {
                        clock_label.o_x = clock_label_small.o_x;
                        clock_label.o_y = clock_label_small.o_y;
                    }
                }
            }

            clock_label.convertTextToTriangleInfo(gx * mScreenWidth,
                    gy * mScreenHeight,
                    gwidth * mScreenWidth,
                    gheight * mScreenHeight,
                    clock_label.s_x, clock_label.s_y,
                    clock_label.s_w, clock_label.s_h,
                    clock_label.color);

            if (location != null) {

                // Hidden by hide_items and in mode 2, though it is still laid out.
                if (hide_items)
                    location.visible = false;
                else
                    location.visible = true;

                if (display_mode == 2)
                    location.visible = false;

                // Default spot: centred under the face at 82% of its height, 8.5% of it tall.
                float location_left = label_center_x - gwidth * 0.5f / 2;
                float location_top = (gy + gheight * 0.82f);
                float location_height = gheight * 0.085f;
                boolean location_full_display;

                // Mode 1 without zikr moves the name to a bottom-left strip at y 0.912, 0.076
                // high.
                if (display_mode == 1 && zikr_started == false) {
                    location_top = 0.912f;
                    location_height = 0.076f;
                    location_left = 0.02f;
                    location_full_display = false;
                }
                else if (display_mode == 2) {
                    // Mode 2 keeps it under the face at 72%, or in the bottom-left strip with a
                    // theme.
                    location_top = (gy + gheight * 0.72f);

                    if (clock_theme_enabled) {
                        location_top = 0.912f;
                        location_height = 0.076f;

                        location_left = 0.02f;
                    }
                    location_full_display = false;
                }
                else if (display_mode != 3 && display_mode != 4 && !clock_theme_enabled) {
                    location_full_display = true;
                }
                else {
                    // Modes 3 and 4, and themed layouts not handled above, use the bottom-left
                    // strip; mode 4 with styles 2 and 4 to 13 hides it.
                    location_top = 0.912f;
                    location_height = 0.076f;

                    if (display_mode == 4) {
                        if (display_style == 2
                                || display_style == 4
                                || display_style == 5
                                || display_style == 6
                                || display_style == 7
                                || display_style == 8
                                || display_style == 9
                                || display_style == 10
                                || display_style == 11
                                || display_style == 12
                                || display_style == 13)
                            this.location.visible = false;
                    }

                    location_left = 0.02f;
                    location_full_display = false;
                }

                // ratio is the source region's width over height in screen units; height is 1.3
                // times location_height and width follows, capped at 0.9: ratio 8 with height
                // 0.076 gives 0.0988 by 0.79, while ratio 10 would need 0.988 and is held to 0.9
                // by 0.09.
                float location_orig_width = ((this.location.s_h - this.location.s_y) * this.location.s_height) / mScreenHeight;

                float ratio = (((this.location.s_w - this.location.s_x) * this.location.s_width) / mScreenWidth) / location_orig_width;

                float location_adj_width = location_height * 1.3f;
                float location_width = ratio * location_adj_width;

                float upscale = 0.9f;

                if (location_width >= upscale) {
                    location_adj_width = upscale / ratio;
                    location_width = upscale;
                }

                // Mode 2 and full display centre the strip horizontally.
                if (display_mode == 2 || location_full_display == true)
                    location_left = 0.50f - location_width / 2;

                this.location.convertTextToTriangleInfo(location_left * mScreenWidth,
                        location_top * mScreenHeight,
                        location_width * mScreenWidth,
                        location_adj_width * mScreenHeight,
                        this.location.s_x, this.location.s_y,
                        this.location.s_w, this.location.s_h,
                        this.location.color);
            }
            else
                location = (TextureObject) texture_list.get("location");

            if (lock_setting != null) {

                if (hide_items)
                    lock_setting.visible = false;
                else
                    lock_setting.visible = true;

                if (azan_notify == false)
                    lock_setting.visible = false;
                else
                    lock_setting.visible = true;

                lock_setting.visible = false;

                if (reset_animation)
                    lock_setting.move_lapse = 0.0f;

                // x position as a fraction of the face: 0.74 unmirrored, smaller when clock_wise
                // is mirrored, 0.24 without clock_wise.
                float xpadding = 0.24f;

                if (clock_wise != null) {
                    if (clock_wise.vert_mirror) {
                        xpadding = 0.26f - (0.085f * gwidth / clock_pix);
                    }
                    else {
                        xpadding = 0.74f;
                    }
                }

                // lock_x is xpadding across the face from the unit anchor; lock_y sits 74% down
                // the face.
                float lock_x = xpadding * clock_pix + clock_x;
                float lock_y = 1.0f - yyoffset - (clock_scale * wpix) / mScreenHeight + gheight * 0.74f;
                float lock_w = 0.085f * gwidth;
                float lock_h = mScreenWidth * lock_w / mScreenHeight;

                // Modes 2 to 4 collapse it to a zero-size point at the screen centre.
                if (display_mode == 2 || display_mode == 3 ||  display_mode == 4) {
                    lock_x = 0.50f;
                    lock_y = 0.5f;
                    lock_w = 0.0f;
                    lock_h = 0.0f;
                }

                lock_setting.convertTextToTriangleInfo(lock_x * mScreenWidth,
                        lock_y * mScreenHeight,
                        lock_w * mScreenWidth,
                        lock_h * mScreenHeight,
                        lock_setting.s_x, lock_setting.s_y,
                        lock_setting.s_w, lock_setting.s_h,
                        lock_setting.color);

                if (lock_setting_label != null) {

                    if (hide_items)
                        lock_setting_label.visible = false;
                    else
                        lock_setting_label.visible = true;

                    if (azan_notify == false)
                        lock_setting_label.visible = false;
                    else
                        lock_setting_label.visible = true;

                    lock_setting_label.visible = false;

                    // Label inset 10% each side across and 30% top and bottom.
                    lock_setting_label.x = lock_x + (lock_w * 0.20f) / 2;
                    lock_setting_label.y = lock_y + (lock_h * 0.60f) / 2;
                    lock_setting_label.w = lock_w - lock_w * 0.20f;
                    lock_setting_label.h = lock_h - lock_h * 0.60f;
                }
                else
                    lock_setting_label = textManager.getObject("lock_setting_label");

            }
            else
                lock_setting = (TextureObject) texture_list.get("lock_setting");

            // Beads are drawn only while zikir_back is visible; all of this sits inside the
            // clock_label branch, so no beads update until clock_label is loaded.
            if (zikir_back != null) {
                if (zikir_back.visible) {

                    // 33 tasbih beads placed around the zikir circle
                    for (int i = 0; i < 33; i++) {
                        // Looked up by key tasbih_1 to tasbih_33 every frame; missing ones are
                        // skipped.
                        object = (TextureObject) texture_list.get("tasbih_" + String.valueOf(i + 1));

                        if (object != null) {
                            object.setVisible();

                            float top = 1.0f - yyzikr_offset;

                            float half = zikr_size / 2;
                            // Bead height is 15% of half the zikir size.
                            float xheight = half - 0.85f * half;

                            float xxheight = (wpix * xheight) / mScreenHeight;
                            // Width follows the texture's s_ww / s_hh aspect at that height.
                            float xwidth = object.s_ww * xheight / object.s_hh * wpix / mScreenWidth;

                            float half_width = zikr_size * 0.5f;

                            // Each bead is centred on the zikir square's vertical midline and
                            // pushed out from its centre by radius / s_hh as a height fraction,
                            // with its pivot set back at that centre, so rotating it places it on
                            // a ring.
                            float xcx = xxzikr_offset + wpix * half_width / mScreenWidth - xwidth / 2;

                            float radius = xheight * 1300f;

                            float xcy = -(radius / object.s_hh * wpix / mScreenHeight) + top
                                    - wpix * zikr_size / mScreenHeight + half_width * wpix / mScreenHeight;

                            object.o_x = xwidth / 2 + xcx;
                            object.o_y = radius / object.s_hh * wpix / mScreenHeight + xcy;

                            // Bead i sits at -(pi - i * 2pi/33): bead 0 at -pi, each next one
                            // about 10.9 degrees further round.
                            object.angle = 3.1415927f - i * 3.1415927f * 360.0f / 33.0f / 180.0f;

                            object.angle = object.angle * -1.0f;

                            // Counted beads are dark and the rest pale yellow; a mirrored
                            // zikir_back swaps the two.
                            if (this.zikir_back.vert_mirror == false) {
                                if (i < tasbih_counter) {
                                    object.color = new float[]{0.15f, 0.15f, 0.15f, 0.95f};
                                }
                                else
                                    object.color = new float[]{
                                            0.9098039215686274f, 0.9490196078431372f, 0.6f, 1.0f
                                    };
                            }
                            else {
                                if (i < tasbih_counter) {
                                    object.color = new float[]{
                                            0.9098039215686274f, 0.9490196078431372f, 0.6f, 1.0f
                                    };

                                }
                                else
                                    object.color = new float[]{0.15f, 0.15f, 0.15f, 0.95f};
                            }


                            // Second color is the same grey for every bead.
                            object.color2 = new float[]{0.33f, 0.33f, 0.33f, 0.75f};

                            object.convertTextToTriangleInfo(xcx * mScreenWidth, xcy * mScreenHeight,
                                    xwidth * mScreenWidth, xxheight * mScreenHeight,
                                    object.s_x, object.s_y,
                                    object.s_w, object.s_h,
                                    object.color
                            );
                        }
                    }

                    // Three level beads built the same way but thinner, on a wider ring, at -(pi -
                    // (i - 1) * 2pi/33): the middle one in line with bead 0 and the others one
                    // step to either side.
                    for (int i = 0; i < 3; i++) {
                        object = (TextureObject) texture_list.get("tasbih_level_" + String.valueOf(i + 1));

                        if (object != null) {
                            object.setVisible();

                            float top = 1.0f - yyzikr_offset;

                            float half = zikr_size / 2;
                            float xheight = half - half * 0.9f;

                            float xxheight = (wpix * xheight) / mScreenHeight;
                            float xwidth = object.s_ww * xheight / object.s_hh * wpix / mScreenWidth;

                            float half_width = zikr_size * 0.5f;

                            float xcx = xxzikr_offset + wpix * half_width / mScreenWidth - xwidth / 2;

                            float radius = xheight * 1550f;

                            float xcy = -(radius / object.s_hh * wpix / mScreenHeight) + top
                                    - wpix * zikr_size / mScreenHeight + half_width * wpix / mScreenHeight;

                            object.o_x = xwidth / 2 + xcx;
                            object.o_y = radius / object.s_hh * wpix / mScreenHeight + xcy;

                            object.angle = 3.1415927f - (i - 1.0f) * 3.1415927f * 360.0f / 33.0f / 180.0f;

                            object.angle = object.angle * -1.0f;

                            if (i <= tasbih_level) {
                                object.color = new float[] {
                                        0.9098039215686274f, 1.0f, 0.6f, 1.0f
                                };
                            }
                            else
                                object.color = new float[]{0.15f, 0.15f, 0.15f, 0.95f};

                            object.convertTextToTriangleInfo(xcx * mScreenWidth, xcy * mScreenHeight,
                                    xwidth * mScreenWidth, xxheight * mScreenHeight,
                                    object.s_x, object.s_y,
                                    object.s_w, object.s_h,
                                    object.color
                            );
                        }
                    }
                }
                else {
                    // Hidden zikir: every bead and level bead is hidden.
                    for (int i = 0; i < 33; i++) {
                        object = (TextureObject) texture_list.get("tasbih_" + String.valueOf(i + 1));

                        if (object != null) {
                            object.setInvisible();
                        }
                    }

                    for (int i = 0; i < 3; i++) {
                        object = (TextureObject) texture_list.get("tasbih_level_" + String.valueOf(i + 1));

                        if (object != null) {
                            object.setInvisible();
                        }
                    }

                }
            }

            // A small marker on the face rim, 5% of clock_scale high, with its pivot at the face
            // centre and a fixed angle. Its vert_mirror is read across Update as the direction
            // switch: it negates hand angles and mirrors the unit positions.
            if (clock_wise != null) {

                if (hide_items)
                    clock_wise.visible = false;
                else
                    clock_wise.visible = true;

                float cloxk_clw_h = clock_scale / 2 - (clock_scale / 2 * 0.90f);

                float cw_height = (wpix * cloxk_clw_h) / mScreenHeight;
                // Width follows the marker texture's aspect.
                float cw_width = clock_wise.s_ww * cloxk_clw_h / clock_wise.s_hh * wpix / mScreenWidth;

                float cw_center = this.xxoffset + clock_scale * 0.5f * wpix / mScreenWidth;

                float cw_left = cw_center - cw_width / 2.0f;

                float radius = cloxk_clw_h * 780f / clock_wise.s_hh * wpix / mScreenHeight;

                float cw_top = -radius + (1.0f - yyoffset) - (clock_scale * wpix) / mScreenHeight
                        + clock_scale * 0.5f * wpix / mScreenHeight;

                // Pivot at the face centre, so the fixed angle turns the marker around the rim.
                clock_wise.o_x = cw_width / 2 + cw_left;
                clock_wise.o_y = radius + cw_top;

                clock_wise.angle = -0.6283183f;

                clock_wise.convertTextToTriangleInfo(cw_left * mScreenWidth,
                        cw_top * mScreenHeight,
                        cw_width * mScreenWidth,
                        cw_height * mScreenHeight,
                        clock_wise.s_x, clock_wise.s_y,
                        clock_wise.s_w, clock_wise.s_h,
                        clock_wise.color);

            }
            else
                clock_wise = (TextureObject) texture_list.get("clock_wise");

            if (hour_format != null) {

                if (hide_items)
                    hour_format.visible = false;
                else
                    hour_format.visible = true;

                if (reset_animation) {
                    this.hour_format.move_lapse = 0.0f;
                }

                // Hour-format button at 25% across the face, or 75% when clock_wise is mirrored or
                // missing; 22% down it and 6.5% wide, collapsed in modes 2 to 4.
                float hourf1 = 0.75f;

                if (clock_wise != null) {
                    if (clock_wise.vert_mirror == false)
                        hourf1 = 0.25f;
                }

                float h1 = xxoffset + (hourf1 * gwidth);
                float qy = 1.0f - yyoffset - (clock_scale * wpix) / mScreenHeight + gheight * 0.22f;
                float qwidth = gwidth * 0.065f;
                float qx = h1 - qwidth / 2;
                float qheight = mScreenWidth * qwidth / mScreenHeight;

                if (display_mode == 2 || display_mode == 3 ||  display_mode == 4) {
                    qy = 0.5f;
                    qx = 0.5f;
                    qwidth = 0.0f;
                    qheight = 0.0f;
                }

                hour_format.convertTextToTriangleInfo(qx * mScreenWidth,
                        qy * mScreenHeight,
                        qwidth * mScreenWidth,
                        qheight * mScreenHeight,
                        hour_format.s_x, hour_format.s_y,
                        hour_format.s_w, hour_format.s_h,
                        hour_format.color);

                if (hour_format_label != null) {

                    if (hide_items)
                        hour_format_label.visible = false;
                    else
                        hour_format_label.visible = true;

                    // Label inset like lock_setting_label: 10% each side across, 30% top and
                    // bottom.
                    hour_format_label.x = qx + (qwidth * 0.20f) / 2;
                    hour_format_label.y = qy + (qheight * 0.60f) / 2;
                    hour_format_label.w = qwidth - qwidth * 0.20f;
                    hour_format_label.h = qheight - qheight * 0.60f;
                }
                else
                    hour_format_label = textManager.getObject("hour_format_label");
            }
            else
                this.hour_format = (TextureObject) texture_list.get("hour_format");


            // Hidden in mode 2; each mode picks a box, then the text is measured so its width
            // follows the text's aspect.
            if (hijri_cal != null) {

                if (hide_items)
                    hijri_cal.visible = false;
                else
                    hijri_cal.visible = true;

                if (display_mode == 2)
                    hijri_cal.visible = false;

                // Default box 30% into the face and 36% of it wide, 5% high before measuring.
                hijri_cal.x = xxoffset + (gwidth * 0.30f);
                hijri_cal.y = (1.0f - yyoffset) - (clock_scale * wpix) / mScreenWidth + (gheight * 0.455f);
                hijri_cal.w = gwidth * 0.36f;
                hijri_cal.h = gheight * 0.05f;

                boolean hijri_cal_centered = false;

                if (display_mode == 1 && zikr_started == false) {
                    hijri_cal.x = xxoffset + (gwidth * 0.50f);
                    hijri_cal.x = hijri_cal.x - (gwidth * 0.56f) / 2;
                    hijri_cal.y = (1.0f - yyoffset - (clock_scale * wpix) / mScreenWidth + gheight * 0.73f);
                    hijri_cal.w = gwidth * 0.56f;
                    hijri_cal.h = gheight * 0.125f;

                    hijri_cal.y = 0.872f;
                    hijri_cal.h = 0.036000002f;
                    hijri_cal.w = 0.35999998f;
                    hijri_cal.x = 0.02f;
                }
                else if (display_mode == 2) {
                    hijri_cal.x = xxoffset + (gwidth * 0.50f);
                    hijri_cal.x = hijri_cal.x - (gwidth * 0.56f) / 2;
                    hijri_cal.y = (1.0f - yyoffset - (clock_scale * wpix) / mScreenWidth + gheight * 0.35f);
                    hijri_cal.w = gwidth * 0.56f;
                    hijri_cal.h = gheight * 0.125f;

                    if (clock_theme_enabled) {
                        hijri_cal.y = 0.872f;
                        hijri_cal.h = 0.036000002f;
                        hijri_cal.w = 0.35999998f;
                        hijri_cal.x = 0.02f;
                    }
                }
                else if (display_mode != 3 && display_mode != 4 && !clock_theme_enabled) {
                    // Centred across the screen after measuring.
                    hijri_cal_centered = true;
                }
                else {
                    // Modes 3 and 4, and themed layouts not handled above, use the bottom-left
                    // strip above location; mode 4 with styles 2 and 4 to 13 hides it.
                    hijri_cal.y = 0.872f;
                    hijri_cal.h = 0.036000002f;
                    hijri_cal.w = 0.35999998f;
                    hijri_cal.x = 0.02f;

                    if (display_mode == 4) {
                        if (display_style == 2
                                || display_style == 4
                                || display_style == 5
                                || display_style == 6
                                || display_style == 7
                                || display_style == 8
                                || display_style == 9
                                || display_style == 10
                                || display_style == 11
                                || display_style == 12
                                || display_style == 13)
                            hijri_cal.visible = false;
                    }
                }

                // h grows by 1.3 and w follows the measured aspect: text 300x40 px on 1080x1920
                // gives ratio 0.2778 / 0.02083 = 13.3, so h 0.036 becomes 0.0468 and w 0.624.
                textSize = textManager.MeasureString(hijri_cal);

                float ratioy = textSize.y / mScreenHeight;
                float ratio = (textSize.x * 1.00f / mScreenWidth) / ratioy;

                hijri_cal.h = hijri_cal.h * 1.3f;
                hijri_cal.w = hijri_cal.h * ratio;

                if (hijri_cal_centered) {
                    hijri_cal.x = 0.5f - hijri_cal.w / 2;
                }
            }
            else
                hijri_cal = textManager.getObject("hijri_cal");

            if (stop_azan != null) {

                if (hide_items)
                    stop_azan.visible = false;

                if (media_playing)
                    stop_azan.visible = true;
                else
                    stop_azan.visible = false;

                // reset_animation zeroes move_lapse here as for the other buttons.
                if (reset_animation) {
                    stop_azan.move_lapse = 0.0f;
                }

                // 0.14 square button with the same x and width as silent_mode.
                float stop_height = mScreenWidth * 0.14f / mScreenHeight;
                float stop_margin = 0.005f + stop_height;

                float sy = 1.0f - stop_margin;

                if (display_mode != 4 || display_style != 0 || display_style != 1 || display_style != 3) {
                    sy = 1.0f - (0.12799999f + (0.01f + stop_height));
                }

                // Moves one more button height plus 0.005 from silent_mode's row, which is
                // computed the same way, so the two buttons stack.
                sy = sy - stop_margin;

                stop_azan.convertTextToTriangleInfo(0.025f * mScreenWidth,
                        sy * mScreenHeight,
                        0.14f * mScreenWidth,
                        stop_height * mScreenHeight,
                        stop_azan.s_x, stop_azan.s_y,
                        stop_azan.s_w, stop_azan.s_h,
                        stop_azan.color);

                TextObject azan_stop_label = textManager.getObject("azan_stop_label");

                if (azan_stop_label != null) {
                    if (hide_items)
                        azan_stop_label.visible = false;

                    if (media_playing)
                        azan_stop_label.visible = true;
                    else
                        azan_stop_label.visible = false;

                    // Label 0.112 wide starting at 0.039, inset 30% top and bottom.
                    azan_stop_label.x = 0.039f;
                    azan_stop_label.y = sy + (stop_height * 0.60f) / 2;
                    azan_stop_label.w = 0.112f;
                    azan_stop_label.h = stop_height - stop_height * 0.60f;
                }

            }
            else
                stop_azan = (TextureObject) texture_list.get("stop_azan");
        }
        else
            clock_label = (TextureObject) texture_list.get("clock_label");

        // solat time units around the clock

        float unit_scale = overall_scale - offset_xscale;
        // Standard unit is a square one fifth of the face size: overall_scale 0.8 gives 0.148 wide
        // and 0.0833 high on 1080x1920.
        float unit_width = wpix * unit_scale / (mScreenWidth * 5.0f);
        float unit_height = wpix * unit_scale / (mScreenHeight * 5.0f);
        // Unit y values count back from 1.0 minus the face anchor.
        float top_base = 1.0f - clock_y;

        float sx, sy;

        //zohor
        float zohor_x = (clock_wise != null ? (clock_wise.vert_mirror ? 0.54f : 0.46f - unit_width / clock_pix) : 0.04f)
                * clock_pix + clock_x;
        // zohor_x mirrors about the face midline: mirrored, the unit's left edge sits at 0.54 of
        // the face; otherwise its right edge sits at 0.46, since unit_width / clock_pix is
        // subtracted first; without clock_wise it is 0.04. The y is 37.8% down the face plus
        // 0.025.
        float zohor_y = top_base - 0.378f * clock_size + 0.025f;

        // Only zohor and dhuha choose size and collapse: mode 1 without zikr uses fixed list spots
        // with (0.25 + unit_scale) / 5 squares, modes 2 to 4 zero size at the centre. asar,
        // maghrib, isyak and fajr reuse the gwidth and gheight left here, and syuruk, sahur and
        // tahajud those from dhuha, so this order must hold.
        if (display_mode == 1 && zikr_started == false) {
            float zohor_mode = 0.25f + unit_scale;
            gwidth = (zohor_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (zohor_mode * wpix) / (mScreenHeight * 5.0f);
            sx = 0.08f;
            sy = 0.721f;
        }
        else if (display_mode != 2 && display_mode != 3 && display_mode != 4) {
            gwidth = unit_width;
            gheight = unit_height;
            sx = zohor_x;
            sy = zohor_y;
        }
        else {
            sx = 0.50f;
            sy = 0.5f;

            gwidth = 0.0f;
            gheight = 0.0f;
        }

        if (zohor_pre_notify != null) {

            if (hide_items)
                zohor_pre_notify.visible = false;
            else
                zohor_pre_notify.visible = true;

            // Two indicators 10% of the unit size sit 75% down it, one width apart around its
            // middle: with gwidth 0.148, pre_notify spans 0.0518 to 0.0666 from sx and notify
            // 0.0814 to 0.0962.
            float zohor_pre_notify_width = gwidth - gwidth * 0.9f;
            float zohor_pre_notify_height = gheight - gheight * 0.9f;
            float zohor_pre_notify_x = sx + gwidth * 0.5f - 3.0f * zohor_pre_notify_width / 2;
            float zohor_pre_notify_y = sy + (gheight * 0.75f);

            // Bright only when azan_notify is on and this indicator's display_mode is non-zero.
            if (azan_notify == true && zohor_pre_notify.display_mode != 0)
                zohor_pre_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                zohor_pre_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            zohor_pre_notify.convertTextToTriangleInfo(zohor_pre_notify_x * mScreenWidth,
                    zohor_pre_notify_y * mScreenHeight,
                    zohor_pre_notify_width * mScreenWidth,
                    zohor_pre_notify_height * mScreenHeight,
                    zohor_pre_notify.s_x, zohor_pre_notify.s_y,
                    zohor_pre_notify.s_w, zohor_pre_notify.s_h,
                    zohor_pre_notify.color);
        }
        else
            zohor_pre_notify = (TextureObject) texture_list.get("zohor_pre_notify");

        if (zohor_notify != null) {

            if (hide_items)
                zohor_notify.visible = false;
            else
                zohor_notify.visible = true;

            float zohor_notify_width = gwidth - gwidth * 0.9f;
            float zohor_notify_height = gheight - gheight * 0.9f;
            float zohor_notify_x = sx + gwidth * 0.5f + zohor_notify_width / 2;
            float zohor_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && zohor_notify.display_mode != 0)
                zohor_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                zohor_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            zohor_notify.convertTextToTriangleInfo(zohor_notify_x * mScreenWidth,
                    zohor_notify_y * mScreenHeight,
                    zohor_notify_width * mScreenWidth,
                    zohor_notify_height * mScreenHeight,
                    zohor_notify.s_x, zohor_notify.s_y,
                    zohor_notify.s_w, zohor_notify.s_h,
                    zohor_notify.color);
        }
        else
            zohor_notify = (TextureObject) texture_list.get("zohor_notify");

        if (zohor != null) {
            if (hide_items)
                zohor.visible = false;
            else
                zohor.visible = true;

            // reset_animation restarts zohor's move animation.
            if (reset_animation) {
                zohor.move_lapse = 0.0f;
            }

            TextObject object2 = textManager.getObject("zohor_value");

            // The current prayer is matched by exact waktustr text; the icon turns orange-red and
            // its time text yellow, otherwise white and solat_time_color.
            if (waktustr.equals("Zohor")) {
                zohor.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                zohor.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            // Draws overlay, icon, label and time text in this rectangle.
            draw_solat_small_unit(textManager, "zohor",
                    zohor, sx, sy, gwidth, gheight);
        }
        else
            zohor = (TextureObject) texture_list.get("zohor");


        //asar
        float asar_x = (clock_wise != null ? (clock_wise.vert_mirror ? 0.71f : 0.29000002f - gwidth / clock_pix) : 0.21f)
                * clock_pix + clock_x;
        // Mirrored like zohor around the face midline, 49.2% down; in modes 2 to 4 it keeps this
        // spot but inherits zohor's zero size.
        float asar_y = top_base - 0.492f * clock_size + 0.025f;

        // Mode 1 list spot; the size is recomputed with the same formula as zohor's.
        if (display_mode == 1 && zikr_started == false) {
            float asar_mode = 0.25f + unit_scale;
            gwidth = (asar_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (asar_mode * wpix) / (mScreenHeight * 5.0f);
            sx = 0.043f;
            sy = 0.58f;
        }
        else {
            sx = asar_x;
            sy = asar_y;
        }

        if (asar_pre_notify != null) {
            if (hide_items)
                asar_pre_notify.visible = false;
            else
                asar_pre_notify.visible = true;

            if (reset_animation) {
                asar_pre_notify.move_lapse = 0.0f;
            }

            // Same indicator pair as zohor, built from this unit's rectangle.
            float asar_pre_notify_width = gwidth - gwidth * 0.9f;
            float asar_pre_notify_height = gheight - gheight * 0.9f;
            float asar_pre_notify_x = sx + gwidth * 0.5f - 3.0f * asar_pre_notify_width / 2;
            float asar_pre_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && asar_pre_notify.display_mode != 0)
                asar_pre_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                asar_pre_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            asar_pre_notify.convertTextToTriangleInfo(asar_pre_notify_x * mScreenWidth,
                    asar_pre_notify_y * mScreenHeight,
                    asar_pre_notify_width * mScreenWidth,
                    asar_pre_notify_height * mScreenHeight,
                    asar_pre_notify.s_x, asar_pre_notify.s_y,
                    asar_pre_notify.s_w, asar_pre_notify.s_h,
                    asar_pre_notify.color);
        }
        else
            asar_pre_notify = (TextureObject) texture_list.get("asar_pre_notify");

        if (asar_notify != null) {
            if (hide_items)
                asar_notify.visible = false;
            else
                asar_notify.visible = true;

            if (reset_animation) {
                asar_notify.move_lapse = 0.0f;
            }

            float asar_notify_width = gwidth - gwidth * 0.9f;
            float asar_notify_height = gheight - gheight * 0.9f;
            float asar_notify_x = sx + gwidth * 0.5f + asar_notify_width / 2;
            float asar_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && asar_notify.display_mode != 0)
                asar_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                asar_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            asar_notify.convertTextToTriangleInfo(asar_notify_x * mScreenWidth,
                    asar_notify_y * mScreenHeight,
                    asar_notify_width * mScreenWidth,
                    asar_notify_height * mScreenHeight,
                    asar_notify.s_x, asar_notify.s_y,
                    asar_notify.s_w, asar_notify.s_h,
                    asar_notify.color);
        }
        else
            asar_notify = (TextureObject) texture_list.get("asar_notify");

        if (asar != null) {
            if (hide_items)
                asar.visible = false;
            else
                asar.visible = true;

            if (reset_animation) {
                asar.move_lapse = 0.0f;
            }

            // Value text fetched here only to color it; draw_solat_small_unit fetches it again to
            // place it.
            TextObject object2 = textManager.getObject("asar_value");

            // 'Asar' is matched exactly.
            if (waktustr.equals("Asar")) {
                asar.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                asar.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "asar",
                    asar, sx, sy, gwidth, gheight);
        }
        else
            asar = (TextureObject) texture_list.get("asar");


        //maghrib
        float maghrib_x = (clock_wise != null ? (clock_wise.vert_mirror ? 0.69f : 0.31f - gwidth / clock_pix) : 0.19f)
                * clock_pix + clock_x;
        // Mirrored like zohor at 67% down the face.
        float maghrib_y = top_base - 0.67f * clock_size + 0.025f;

        if (display_mode == 1 && zikr_started == false) {
            float maghrib_mode = 0.25f + unit_scale;
            gwidth = (maghrib_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (maghrib_mode * wpix) / (mScreenHeight * 5.0f);
            sx = 0.035f;
            sy = 0.43f;
        }
        else {
            sx = maghrib_x;
            sy = maghrib_y;
        }

        if (maghrib_pre_notify != null) {
            if (hide_items)
                maghrib_pre_notify.visible = false;
            else
                maghrib_pre_notify.visible = true;

            float maghrib_pre_notify_width = gwidth - gwidth * 0.9f;
            float maghrib_pre_notify_height = gheight - gheight * 0.9f;
            float maghrib_pre_notify_x = sx + gwidth * 0.5f - 3.0f * maghrib_pre_notify_width / 2;
            float maghrib_pre_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && maghrib_pre_notify.display_mode != 0)
                maghrib_pre_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                maghrib_pre_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            maghrib_pre_notify.convertTextToTriangleInfo(maghrib_pre_notify_x * mScreenWidth,
                    maghrib_pre_notify_y * mScreenHeight,
                    maghrib_pre_notify_width * mScreenWidth,
                    maghrib_pre_notify_height * mScreenHeight,
                    maghrib_pre_notify.s_x, maghrib_pre_notify.s_y,
                    maghrib_pre_notify.s_w, maghrib_pre_notify.s_h,
                    maghrib_pre_notify.color);
        }
        else
            maghrib_pre_notify = (TextureObject) texture_list.get("maghrib_pre_notify");

        if (maghrib_notify != null) {
            if (hide_items)
                maghrib_notify.visible = false;
            else
                maghrib_notify.visible = true;

            float maghrib_notify_width = gwidth - gwidth * 0.9f;
            float maghrib_notify_height = gheight - gheight * 0.9f;
            float maghrib_notify_x = sx + gwidth * 0.5f + maghrib_notify_width / 2;
            float maghrib_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && maghrib_notify.display_mode != 0)
                maghrib_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                maghrib_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            maghrib_notify.convertTextToTriangleInfo(maghrib_notify_x * mScreenWidth,
                    maghrib_notify_y * mScreenHeight,
                    maghrib_notify_width * mScreenWidth,
                    maghrib_notify_height * mScreenHeight,
                    maghrib_notify.s_x, maghrib_notify.s_y,
                    maghrib_notify.s_w, maghrib_notify.s_h,
                    maghrib_notify.color);
        }
        else
            maghrib_notify = (TextureObject) texture_list.get("maghrib_notify");

        if (maghrib != null) {
            if (hide_items)
                maghrib.visible = false;
            else
                maghrib.visible = true;

            TextObject object2 = textManager.getObject("maghrib_value");

            // 'Maghrib' is matched exactly.
            if (waktustr.equals("Maghrib")) {
                maghrib.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                maghrib.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "maghrib",
                    maghrib, sx, sy, gwidth, gheight);

        }
        else
            maghrib = (TextureObject) texture_list.get("maghrib");


        //isyak
        float isyak_x = (clock_wise != null ? (clock_wise.vert_mirror ? 0.5f : 0.5f - gwidth / clock_pix) : 0.0f)
                * clock_pix + clock_x;
        // Meets the face midline in either direction: mirrored, the left edge is at 0.5; otherwise
        // the right edge is. 83.5% down.
        float isyak_y = top_base - 0.835f * clock_size + 0.025f;

        if (display_mode == 1 && zikr_started == false) {
            float isyak_mode = 0.25f + unit_scale;
            gwidth = (isyak_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (isyak_mode * wpix) / (mScreenHeight * 5.0f);
            sx = 0.062f;
            sy = 0.282f;
        }
        else {
            sx = isyak_x;
            sy = isyak_y;
        }

        if (isyak_pre_notify != null) {
            if (hide_items)
                isyak_pre_notify.visible = false;
            else
                isyak_pre_notify.visible = true;

            float isyak_pre_notify_width = gwidth - gwidth * 0.9f;
            float isyak_pre_notify_height = gheight - gheight * 0.9f;
            float isyak_pre_notify_x = sx + gwidth * 0.5f - 3.0f * isyak_pre_notify_width / 2;
            float isyak_pre_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && isyak_pre_notify.display_mode != 0)
                isyak_pre_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                isyak_pre_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            isyak_pre_notify.convertTextToTriangleInfo(isyak_pre_notify_x * mScreenWidth,
                    isyak_pre_notify_y * mScreenHeight,
                    isyak_pre_notify_width * mScreenWidth,
                    isyak_pre_notify_height * mScreenHeight,
                    isyak_pre_notify.s_x, isyak_pre_notify.s_y,
                    isyak_pre_notify.s_w, isyak_pre_notify.s_h,
                    isyak_pre_notify.color);
        }
        else
            isyak_pre_notify = (TextureObject) texture_list.get("isyak_pre_notify");

        if (isyak_notify != null) {
            if (hide_items)
                isyak_notify.visible = false;
            else
                isyak_notify.visible = true;

            float isyak_notify_width = gwidth - gwidth * 0.9f;
            float isyak_notify_height = gheight - gheight * 0.9f;
            float isyak_notify_x = sx + gwidth * 0.5f + isyak_notify_width / 2;
            float isyak_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && isyak_notify.display_mode != 0)
                isyak_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                isyak_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            isyak_notify.convertTextToTriangleInfo(isyak_notify_x * mScreenWidth,
                    isyak_notify_y * mScreenHeight,
                    isyak_notify_width * mScreenWidth,
                    isyak_notify_height * mScreenHeight,
                    isyak_notify.s_x, isyak_notify.s_y,
                    isyak_notify.s_w, isyak_notify.s_h,
                    isyak_notify.color);
        }
        else
            isyak_notify = (TextureObject) texture_list.get("isyak_notify");

        if (isyak != null) {
            if (hide_items)
                isyak.visible = false;
            else
                isyak.visible = true;

            TextObject object2 = textManager.getObject("isyak_value");

            // 'Isyak' is matched exactly.
            if (waktustr.equals("Isyak")) {
                isyak.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                isyak.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "isyak",
                    isyak, sx, sy, gwidth, gheight);
        }
        else
            isyak = (TextureObject) texture_list.get("isyak");


        //fajr
        float fajr_x = (clock_wise != null ? (clock_wise.vert_mirror ? 0.3f - gwidth / clock_pix : 0.7f) : 0.2f)
                * clock_pix + clock_x;
        // fajr mirrors the other way: its left edge is at 0.7 unmirrored and its right edge at 0.3
        // mirrored.
        float fajr_y = top_base - 0.59f * clock_size + 0.025f;

        if (display_mode == 1 && zikr_started == false) {
            float fajr_mode = 0.25f + unit_scale;
            gwidth = (fajr_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (fajr_mode * wpix) / (mScreenHeight * 5.0f);
            sx = 0.157f;
            sy = 0.158f;
        }
        else {
            sx = fajr_x;
            sy = fajr_y;
        }

        if (fajr_pre_notify != null) {
            if (hide_items)
                fajr_pre_notify.visible = false;
            else
                fajr_pre_notify.visible = true;

            float fajr_pre_notify_width = gwidth - gwidth * 0.9f;
            float fajr_pre_notify_height = gheight - gheight * 0.9f;
            float fajr_pre_notify_x = sx + gwidth * 0.5f - 3.0f * fajr_pre_notify_width / 2;
            float fajr_pre_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && fajr_pre_notify.display_mode != 0)
                fajr_pre_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                fajr_pre_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            fajr_pre_notify.convertTextToTriangleInfo(fajr_pre_notify_x * mScreenWidth,
                    fajr_pre_notify_y * mScreenHeight,
                    fajr_pre_notify_width * mScreenWidth,
                    fajr_pre_notify_height * mScreenHeight,
                    fajr_pre_notify.s_x, fajr_pre_notify.s_y,
                    fajr_pre_notify.s_w, fajr_pre_notify.s_h,
                    fajr_pre_notify.color);
        }
        else
            fajr_pre_notify = (TextureObject) texture_list.get("fajr_pre_notify");

        if (fajr_notify != null) {
            if (hide_items)
                fajr_notify.visible = false;
            else
                fajr_notify.visible = true;

            float fajr_notify_width = gwidth - gwidth * 0.9f;
            float fajr_notify_height = gheight - gheight * 0.9f;
            float fajr_notify_x = sx + gwidth * 0.5f + fajr_notify_width / 2;
            float fajr_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && fajr_notify.display_mode != 0)
                fajr_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                fajr_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            fajr_notify.convertTextToTriangleInfo(fajr_notify_x * mScreenWidth,
                    fajr_notify_y * mScreenHeight,
                    fajr_notify_width * mScreenWidth,
                    fajr_notify_height * mScreenHeight,
                    fajr_notify.s_x, fajr_notify.s_y,
                    fajr_notify.s_w, fajr_notify.s_h,
                    fajr_notify.color);
        }
        else
            fajr_notify = (TextureObject) texture_list.get("fajr_notify");



        if (fajr != null) {
            if (hide_items)
                fajr.visible = false;
            else
                fajr.visible = true;

            TextObject object2 = textManager.getObject("fajr_value");

            // The fajr unit lights up for waktustr 'Subuh'.
            if (waktustr.equals("Subuh")) {
                fajr.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                fajr.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "fajr",
                    fajr, sx, sy, gwidth, gheight);
        }
        else
            fajr = (TextureObject) texture_list.get("fajr");


        //dhuha
        float small_scale = unit_scale - 0.3f * unit_scale;
        // Smaller units are 70% of the standard size: unit_scale 0.74 gives 0.1036 wide.
        float small_width = wpix * small_scale / (mScreenWidth * 5.0f);
        float small_height = small_scale * wpix / (mScreenHeight * 5.0f);

        float dhuha_x = (clock_wise != null ? (clock_wise.vert_mirror ? 0.465f - small_width / clock_pix : 0.535f) : 0.035f)
                * clock_pix + clock_x;
        float dhuha_y = top_base - 0.32f * clock_size + 0.025f;

        // dhuha picks the size for itself and the next three units: list spots use 90% of
        // unit_scale, normal modes the small size, and modes 2 to 4 zero.
        if (display_mode == 1 && zikr_started == false) {
            float dhuha_mode = unit_scale - (unit_scale * 0.10f);
            gwidth = (dhuha_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (dhuha_mode * wpix) / (mScreenHeight * 5.0f);
            sx = 0.690f;
            sy = 0.140f;
        }
        else if (display_mode != 2 && display_mode != 3 && display_mode != 4) {
            gheight = small_height;
            sx = dhuha_x;
            sy = dhuha_y;
            gwidth = small_width;
        }
        else {
            sx = 0.5f;
            sy = 0.5f;
            gwidth = 0.0f;
            gheight = 0.0f;
        }

        if (dhuha_notify != null) {

            if (hide_items)
                dhuha_notify.visible = false;
            else
                dhuha_notify.visible = true;

            float dhuha_notify_width = gwidth - gwidth * 0.9f;
            float dhuha_notify_height = gheight - gheight * 0.9f;
            // Only one indicator, centred across the unit.
            float dhuha_notify_x = sx + gwidth * 0.5f - dhuha_notify_width / 2;
            float dhuha_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && dhuha_notify.display_mode != 0)
                dhuha_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                dhuha_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            dhuha_notify.convertTextToTriangleInfo(dhuha_notify_x * mScreenWidth,
                    dhuha_notify_y * mScreenHeight,
                    dhuha_notify_width * mScreenWidth,
                    dhuha_notify_height * mScreenHeight,
                    dhuha_notify.s_x, dhuha_notify.s_y,
                    dhuha_notify.s_w, dhuha_notify.s_h,
                    dhuha_notify.color);
        }
        else
            dhuha_notify = (TextureObject) texture_list.get("dhuha_notify");

        if (dhuha != null) {

            if (hide_items)
                dhuha.visible = false;
            else
                dhuha.visible = true;

            TextObject object2 = textManager.getObject("dhuha_value");

            if (waktustr.equals("Dhuha")) {
                dhuha.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                dhuha.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "dhuha",
                    dhuha, sx, sy, gwidth, gheight);

        }
        else
            dhuha = (TextureObject) texture_list.get("dhuha");


        //syuruk
        float syuruk_x = (clock_wise != null ? (clock_wise.vert_mirror ? 0.34f - gwidth / clock_pix : 0.65999997f) : 0.16f)
                * clock_pix + clock_x;
        // Mirrored like fajr at 41% down; size inherited from dhuha.
        float syuruk_y = top_base - 0.41f * clock_size + 0.025f;

        if (display_mode == 1 && zikr_started == false) {
            float syuruk_mode = unit_scale - (unit_scale * 0.10f);
            gwidth = (syuruk_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (syuruk_mode * wpix) / (mScreenHeight * 5.0f);

            sx = 0.57f;
            sy = 0.140f;
        }
        else {
            sx = syuruk_x;
            sy = syuruk_y;
        }


        if (syuruk_notify != null) {

            if (hide_items)
                syuruk_notify.visible = false;
            else
                syuruk_notify.visible = true;

            float syuruk_notify_width = gwidth - gwidth * 0.9f;
            float syuruk_notify_height = gheight - gheight * 0.9f;
            float syuruk_notify_x = sx + gwidth * 0.5f - syuruk_notify_width / 2;
            float syuruk_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && syuruk_notify.display_mode != 0)
                syuruk_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                syuruk_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            syuruk_notify.convertTextToTriangleInfo(syuruk_notify_x * mScreenWidth,
                    syuruk_notify_y * mScreenHeight,
                    syuruk_notify_width * mScreenWidth,
                    syuruk_notify_height * mScreenHeight,
                    syuruk_notify.s_x, syuruk_notify.s_y,
                    syuruk_notify.s_w, syuruk_notify.s_h,
                    syuruk_notify.color);
        }
        else
            syuruk_notify = (TextureObject) texture_list.get("syuruk_notify");

        if (syuruk != null) {

            if (hide_items)
                syuruk.visible = false;
            else
                syuruk.visible = true;

            TextObject object2 = textManager.getObject("syuruk_value");

            if (waktustr.equals("Syuruk")) {
                syuruk.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                syuruk.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "syuruk",
                    syuruk, sx, sy, gwidth, gheight);

        }
        else
            syuruk = (TextureObject) texture_list.get("syuruk");


        //sahur
        float sahur_x;

        // sahur uses syuruk's column, nudged by +0.018 unmirrored and by -0.028 otherwise.
        if (clock_wise != null) {
            if (!clock_wise.vert_mirror) {
                sahur_x = 0.65999997f * clock_pix + clock_x + 0.018f;
            }
            else {
                sahur_x = (0.34f - gwidth / clock_pix) * clock_pix + clock_x - 0.028f;
            }
        }
        else {
            sahur_x = 0.16f * clock_pix + clock_x - 0.028f;
        }

        // 71.5% down the face.
        float sahur_y = top_base - 0.715f * clock_size + 0.025f;

        if (display_mode == 1 && zikr_started == false) {
            float sahur_mode = unit_scale - (unit_scale * 0.10f);
            gwidth = (sahur_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (sahur_mode * wpix) / (mScreenHeight * 5.0f);

            sx = 0.33f;
            sy = 0.140f;
        }
        else {
            sx = sahur_x;
            sy = sahur_y;
        }


        if (sahur_notify != null) {

            if (hide_items)
                sahur_notify.visible = false;
            else
                sahur_notify.visible = true;

            float sahur_notify_width = gwidth - gwidth * 0.9f;
            float sahur_notify_height = gheight - gheight * 0.9f;
            float sahur_notify_x = sx + gwidth * 0.5f - sahur_notify_width / 2;
            float sahur_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && sahur_notify.display_mode != 0)
                sahur_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                sahur_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            sahur_notify.convertTextToTriangleInfo(sahur_notify_x * mScreenWidth,
                    sahur_notify_y * mScreenHeight,
                    sahur_notify_width * mScreenWidth,
                    sahur_notify_height * mScreenHeight,
                    sahur_notify.s_x, sahur_notify.s_y,
                    sahur_notify.s_w, sahur_notify.s_h,
                    sahur_notify.color);
        }
        else
            sahur_notify = (TextureObject) texture_list.get("sahur_notify");

        if (sahur != null) {
            if (hide_items)
                sahur.visible = false;
            else
                sahur.visible = true;

            TextObject object2 = textManager.getObject("sahur_value");

            if (waktustr.equals("Sahur")) {
                sahur.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                sahur.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "sahur",
                    sahur, sx, sy, gwidth, gheight);

        }
        else
            sahur = (TextureObject) texture_list.get("sahur");

        //tahajud
        float tahajud_x = clock_x + (clock_wise != null ? (clock_wise.vert_mirror ? 0.47f - gwidth / clock_pix : 0.53f) : 0.03f)
                * clock_pix;
        // Mirrored like dhuha at 79.5% down; size inherited from dhuha.
        float tahajud_y = top_base - 0.795f * clock_size + 0.025f;

        if (display_mode == 1 && zikr_started == false) {
            float tahajud_mode = unit_scale - (0.10f * unit_scale);
            gwidth = (tahajud_mode * wpix) / (mScreenWidth * 5.0f);
            gheight = (tahajud_mode * wpix) / (mScreenHeight * 5.0f);
            sx = 0.450f;
            sy = 0.140f;
        }
        else {
            sx = tahajud_x;
            sy = tahajud_y;
        }

        if (tahajud_notify != null) {

            if (hide_items)
                tahajud_notify.visible = false;
            else
                tahajud_notify.visible = true;

            float tahajud_notify_width = gwidth - gwidth * 0.9f;
            float tahajud_notify_height = gheight - gheight * 0.9f;
            float tahajud_notify_x = sx + gwidth * 0.5f - tahajud_notify_width / 2;
            float tahajud_notify_y = sy + (gheight * 0.75f);

            if (azan_notify == true && tahajud_notify.display_mode != 0)
                tahajud_notify.color = new float[] {1.0f, 1.0f, 1.0f, 0.75f};
            else
                tahajud_notify.color = new float[] {0.45f, 0.45f, 0.45f, 0.45f};

            tahajud_notify.convertTextToTriangleInfo(tahajud_notify_x * mScreenWidth,
                    tahajud_notify_y * mScreenHeight,
                    tahajud_notify_width * mScreenWidth,
                    tahajud_notify_height * mScreenHeight,
                    tahajud_notify.s_x, tahajud_notify.s_y,
                    tahajud_notify.s_w, tahajud_notify.s_h,
                    tahajud_notify.color);
        }
        else
            tahajud_notify = (TextureObject) texture_list.get("tahajud_notify");

        if (tahajud != null) {
            if (hide_items)
                tahajud.visible = false;
            else
                tahajud.visible = true;

            TextObject object2 = textManager.getObject("tahajud_value");

            // tahajud matches waktustr 'Tahajjud'.
            if (waktustr.equals("Tahajjud")) {
                tahajud.color = new float[] {1.0f, 0.25f, 0.0f, 1.0f};
                if (object2 != null)
                    object2.color = new float[] {0.85f, 0.85f, 0.0f, 0.95f};
            }
            else {
                tahajud.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                if (object2 != null)
                    object2.color = solat_time_color;
            }

            draw_solat_small_unit(textManager, "tahajud",
                    tahajud, sx, sy, gwidth, gheight);

        }
        else
            tahajud = (TextureObject) texture_list.get("tahajud");


        // clock hands
        float second_length = clock_scale / 2 - (clock_scale / 2 * 0.05f);
        float hour_length = clock_scale / 2 - (clock_scale / 2 * 0.5f);

        if (hour != null) {
            if (hide_items)
                hour.visible = false;
            else
                hour.visible = true;

            // Angle animation is switched off unless the hand is go_inanimate.
            if (!hour.go_inanimate)
                hour.enabled_animate_angle = false;

            if (clock_theme_enabled)
                hour_length *= 1.0f;

            // Hand height from its length; width follows the texture's s_ww / s_hh aspect.
            float hour_height = wpix * hour_length / mScreenHeight;
            float hour_width = hour_length * (hour.s_ww / hour.s_hh) * wpix / mScreenWidth;

            // In mode 4 the hands show whatever hide_items says, except with style 4.
            if (display_mode == 4) {
                hour.visible = true;
                if (display_style == 4)
                    hour.visible = false;
            }

            float hour_x = 0.0f;
            float hour_y = 0.0f;

            if (clock_label != null) {
                hour.o_x = clock_label.o_x;
                hour.o_y = clock_label.o_y;
                hour_x = clock_label.o_x - hour_width / 2.0f;
                // Pivoted at clock_label's centre and offset by hour_pixel as the field describes.
                hour_y = clock_label.o_y - hour_pixel / hour.s_hh * hour_height;
            }

            // 12-hour angle: 15:30:00 gives 15.5, then 3.5, then 3.5 * 30 = 105 degrees in
            // radians; a mirrored clock_wise negates it, and without clock_wise the angle keeps
            // its last value.
            float hour_value = hours + minutes / 60.0f + seconds / 3600.0f;

            if (hour_value >= 12.0f)
                hour_value -= 12.0f;

            if (clock_wise != null) {
                if (clock_wise.vert_mirror)
                    hour.angle = -(float) (hour_value * Math.PI * 360.0 / 12.0) / 180.0f;
                else
                    hour.angle = (float) (hour_value * Math.PI * 360.0 / 12.0) / 180.0f;
            }

            if (hour_color != null)
                hour.color = hour_color;
            else
                hour.color = new float[] {1.0f, 0.75f, 0.0f, 0.75f};

            hour.convertTextToTriangleInfo(hour_x * mScreenWidth,
                    hour_y * mScreenHeight,
                    hour_width * mScreenWidth,
                    hour_height * mScreenHeight,
                    hour.s_x, hour.s_y,
                    hour.s_w, hour.s_h,
                    hour.color);
        }
        else
            hour = (TextureObject) texture_list.get("hour");

        float minute_length = clock_scale / 2 - (clock_scale / 2 * 0.15f);

        if (minute != null) {
            if (hide_items)
                minute.visible = false;
            else
                minute.visible = true;

            if (display_mode == 4) {
                minute.visible = true;
                if (display_style == 4)
                    minute.visible = false;
            }

            if (!minute.go_inanimate)
                minute.enabled_animate_angle = false;

            if (clock_theme_enabled)
                minute_length *= 1.0f;

            float minute_height = wpix * minute_length / mScreenHeight;
            float minute_width = minute_length * (minute.s_ww / minute.s_hh) * wpix / mScreenWidth;

            float minute_x = 0.0f;
            float minute_y = 0.0f;

            if (clock_label != null) {
                minute.o_x = clock_label.o_x;
                minute.o_y = clock_label.o_y;
                minute_x = clock_label.o_x - minute_width / 2.0f;
                minute_y = clock_label.o_y - minute_pixel / minute.s_hh * minute_height;
            }

            // Whole minutes only, so the minute hand steps once a minute: 7 minutes is 42 degrees.
            if (clock_wise != null) {
                if (clock_wise.vert_mirror)
                    minute.angle = -(float) (minutes * Math.PI * 360.0 / 60.0) / 180.0f;
                else
                    minute.angle = (float) (minutes * Math.PI * 360.0 / 60.0) / 180.0f;
            }

            if (minute_color != null)
                minute.color = minute_color;
            else
                minute.color = new float[] {1.0f, 0.85f, 0.0f, 0.75f};

            minute.convertTextToTriangleInfo(minute_x * mScreenWidth,
                    minute_y * mScreenHeight,
                    minute_width * mScreenWidth,
                    minute_height * mScreenHeight,
                    minute.s_x, minute.s_y,
                    minute.s_w, minute.s_h,
                    minute.color);
        }
        else
            minute = (TextureObject) texture_list.get("minute");

        if (second != null) {
            if (hide_items)
                second.visible = false;
            else
                second.visible = true;

            if (display_mode == 4) {
                second.visible = true;
                if (display_style == 4)
                    second.visible = false;
            }

            if (!second.go_inanimate)
                second.enabled_animate_angle = false;

            if (clock_theme_enabled)
                second_length *= 1.0f;

            float second_height = wpix * second_length / mScreenHeight;
            float second_width = second_length * second.s_ww / second.s_hh * wpix / mScreenWidth;

            float second_x = 0.0f;
            float second_y = 0.0f;

            if (clock_label != null) {
                second.o_x = clock_label.o_x;
                second.o_y = clock_label.o_y;
                second_x = clock_label.o_x - second_width / 2.0f;
                second_y = clock_label.o_y - second_pixel / second.s_hh * second_height;
            }

            // smooth sweep unless stepping per second
            float second_value;

            // 30.25 s sweeps to 181.5 degrees; with second_step it stays at 180 until the next
            // second.
            if (!second_step)
                second_value = seconds + mseconds / 1000.0f;
            else
                second_value = seconds;

            if (clock_wise != null) {
                if (clock_wise.vert_mirror)
                    second.angle = -(second_value * 3.1415927f * 360.0f / 60.0f) / 180.0f;
                else
                    second.angle = second_value * 3.1415927f * 360.0f / 60.0f / 180.0f;
            }

            if (second_color != null)
                second.color = second_color;
            else
                second.color = new float[] {1.0f, 0.5f, 0.0f, 0.5f};

            second.convertTextToTriangleInfo(second_x * mScreenWidth,
                    second_y * mScreenHeight,
                    second_width * mScreenWidth,
                    second_height * mScreenHeight,
                    second.s_x, second.s_y,
                    second.s_w, second.s_h,
                    second.color);
        }
        else
            second = (TextureObject) texture_list.get("second");


        // Cleared last, so every block above saw it for exactly one frame.
        if (reset_animation) {
            reset_animation = false;
        }
    }

     /**
      * Draws one prayer unit in a rectangle given as screen fractions: the '<prefix>_color'
      * overlay with color2 solat_type_color, the parent icon, the '<prefix>_label' texture fitted
      * inside, and the '<prefix>_value' text. Missing overlay, label or value entries are skipped;
      * parent must not be null.
      */
     void draw_solat_small_unit(TextManager textManager, String prefix, TextureObject parent,
                                float gx, float gy, float gwidth, float gheight) {

        TextureObject object = (TextureObject) texture_list.get(prefix + "_color");

        if (object != null) {
            // Follows the parent's visibility as Update just set it.
            object.visible = parent.visible;
            object.color2 = solat_type_color;
            object.convertTextToTriangleInfo(gx *  mScreenWidth,
                    gy * mScreenHeight,
                    gwidth * mScreenWidth,
                    gheight * mScreenHeight,
                    object.s_x, object.s_y,
                    object.s_w, object.s_h,
                    object.color);
        }

        parent.convertTextToTriangleInfo(gx * mScreenWidth,
                gy * mScreenHeight,
                gwidth * mScreenWidth,
                gheight * mScreenHeight,
            parent.s_x, parent.s_y,
            parent.s_w, parent.s_h,
                parent.color);

        object = (TextureObject) texture_list.get(prefix +  "_label");

        if (object != null) {
            if (hide_items)
                object.visible = false;
            else
                object.visible = true;

            // Label box: 75% of unit width, 20% of its height, starting 20% down.
            float alabel_y = gy + (gheight / 2) * 0.40f;
            float alabel_width = gwidth - gwidth * 0.25f;
            float alabel_height = gheight / 4 - (gheight / 4 * 0.20f);

            // Width over height of the label's source region, in texture coordinates.
            float ratio = (object.s_w - object.s_x) / (object.s_h - object.s_y);

            float fitted_height = 1.2f * alabel_height;

            // Jawi and Arabic labels get a 2.2x fitted height, a different y and an 85% wide box.
            if (language.equals("jawi") || language.equals("arabic")) {
                fitted_height = alabel_height * 2.2f;
                alabel_y = gy + (fitted_height / 2) * 0.20f;
                alabel_width = gwidth - gwidth * 0.15f;
            }

            float ww = (ratio * alabel_height);

            // A label narrower than the box at base height is shrunk to that width and given the
            // fitted height; a wider one fills the box width at base height. E.g. ratio 3, gwidth
            // 0.148, gheight 0.0833: base height 0.01667, ww 0.05 fits, so width 0.05 and height
            // 0.02.
            if (ww < (alabel_width)) {
                alabel_width = ww;
                alabel_height = fitted_height;
            }

            // Centred across the unit.
            float alabel_x = gx + gwidth / 2 - alabel_width / 2;

            if (fore_color != null)
                object.color = fore_color;

            else
                object.color = new float[] {0.85882354f, 1.0f, 0.85882354f, 1.0f};

            object.convertTextToTriangleInfo(alabel_x * mScreenWidth,
                    alabel_y * mScreenHeight,
                    alabel_width * mScreenWidth,
                    alabel_height * mScreenHeight,
                    object.s_x, object.s_y,
                    object.s_w, object.s_h,
                    object.color);
        }

        TextObject object2 = textManager.getObject(prefix + "_value");

        if (object2 != null) {
            if (hide_items)
                object2.visible = false;
            else
                object2.visible = true;

            // Time text takes the band from 40% to 80% of the unit height and 65% of its width,
            // centred; the label band is 20% to 40%.
            float solatx = gx + gwidth * 0.35f / 2;
            float solaty = gy + (gheight / 2) * 0.80f;
            float solatwidth = gwidth - gwidth * 0.35f;
            float solatheight = (gheight / 2) - (gheight / 2) * 0.20f;

            object2.x = solatx / 1.0f;
            object2.y = solaty / 1.0f;
            object2.w = solatwidth / 1.0f;
            object2.h = solatheight / 1.0f;
        }
    }

}
