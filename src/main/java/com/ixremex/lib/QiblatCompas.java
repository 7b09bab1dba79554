/*
 * Lays out one frame of a compass screen showing the qibla bearing: a background, a compass dial
 * with three overlaid layers, two corner badges with distance and bearing readouts, and several
 * text labels whose wording depends on the sync and gps_always_on flags. Update runs once per
 * frame and places each texture in pixels through convertTextToTriangleInfo, while text objects
 * get screen-fraction x, y, w, h and their strings through TextManager.putText. Any field that is
 * still null is only looked up on that call from texture_list or the TextManager and is placed on
 * a later call. The compass layers form a chain: a layer is fetched only once its parent exists,
 * and all share the dial's centre as pivot.
 */
package com.ixremex.lib;

import android.util.Log;

import com.bravivex.lib.CoreRender;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

public class QiblatCompas extends CoreRender {
    /**
     * Picks the mode shown: false means map bearing, true means a sensor or GPS bearing, depending
     * on gps_always_on.
     */
    public boolean sync = true;
    public TextObject day_label = null;
    TextureObject next_item = null;
    TextureObject previous_item = null;
    public TextObject location = null;
    public TextureObject compass = null;
    public TextureObject compass_direction = null;
    TextureObject compass_direction_child = null;
    TextureObject compass_pointer = null;
    public TextObject lock_setting_label = null;
    public TextObject hour_format_label = null;
    TextureObject degree = null;
    TextureObject degree2 = null;
    TextureObject backgnd_img_1 = null;
    /**
     * Used only together with sync: when true, the GPS wording and the accuracy layout take
     * priority over the sync-based choices.
     */
    public boolean gps_always_on = false;

   @Override
   public void Update(TextManager mm, long msec ) {

        if (mScreenHeight < mScreenWidth) {
            wpix = mScreenWidth;
            y_pos = ((float) (1 - (wpix / mScreenHeight)) / 2);
            x_pos = 0.0f;
        }
        // From here on wpix is the screen height and y_pos the top margin, whatever the
        // orientation, so every size derived from wpix scales with the height.
        wpix = mScreenHeight;
        y_pos = top_margin;
        offset_xscale = 0.06f;
        move_time += (float) msec;
        // Clamps the accumulated time so move_time never passes move_max_time.
        if (move_time > move_max_time) {
            move_time = move_max_time;
        }
        x_offset = x_pos;
        y_offset = y_pos;
        // The clock scale is 0.06 below overall_scale. The offsets add half the leftover size, for
        // example 0.06 × 1920 / (1080 × 2) ≈ 0.053 of the width on a 1080×1920 screen.
        clock_scale = overall_scale - offset_xscale;
        xxoffset = x_offset + (offset_xscale * wpix) / ((float) (mScreenWidth * 2));
        yyoffset = y_offset + (offset_xscale * wpix) / ((float) (mScreenHeight * 2));
        if (backgnd_img_1 != null) {
            // Stretches the background over the full screen in pixels, keeping the texture's own
            // source rectangle and colour.
            backgnd_img_1.convertTextToTriangleInfo(
                    mScreenWidth * 0.0f,
                    mScreenHeight * 0.0f,
                    mScreenWidth * 1.0f,
                    mScreenHeight * 1.0f,
                    backgnd_img_1.s_x, backgnd_img_1.s_y,
                    backgnd_img_1.s_w, backgnd_img_1.s_h, backgnd_img_1.color);

        } else {
            backgnd_img_1 = texture_list.get("backgnd_img_1");
        }
        if (next_item != null) {
            // Every branch sets visible to false, so this arrow is laid out in the top-left area
            // but stays hidden in every mode.
            next_item.visible = false;
            if (!sync)
                next_item.visible = false;
            if (gps_always_on)
                next_item.visible = false;
            next_item.convertTextToTriangleInfo(
                    mScreenWidth * 0.21f,
                    mScreenHeight * 0.01f,
                    mScreenWidth * 0.12f,
                    mScreenHeight * 0.065f,
                    next_item.s_x, next_item.s_y,
                    next_item.s_w, next_item.s_h, next_item.color);
        } else {
            next_item = texture_list.get("next_item");
        }
        if (previous_item != null) {
            // As with next_item, this arrow is hidden in every mode and only keeps a placement.
            previous_item.visible = false;
            if (!sync)
                previous_item.visible = false;
            if (gps_always_on)
                previous_item.visible = false;
            previous_item.convertTextToTriangleInfo(
                    mScreenWidth * 0.01f,
                    mScreenHeight * 0.01f,
                    mScreenWidth * 0.12f,
                    mScreenHeight * 0.065f,
                    previous_item.s_x, previous_item.s_y,
                    previous_item.s_w, previous_item.s_h, previous_item.color);
        } else {
            previous_item = texture_list.get("previous_item");
        }
        // These are screen fractions for a box of clock_scale × wpix pixels, measured against
        // width for w and height for h. The box's bottom edge sits yyoffset above the bottom of
        // the screen.
        float x = (xxoffset);
        float y = (1 - yyoffset - ((clock_scale * wpix) / mScreenHeight));
        float w = ((clock_scale * wpix) / mScreenWidth);
        float h = ((clock_scale * wpix) / mScreenHeight);
        if (location != null) {
            location.visible = true;
            location.h = (h * 0.1f);
            location.w = (w * 0.25f);
            // Centred horizontally at a quarter of the clock box width. y equals the compass
            // centre computed further down, so the bearing readout sits at the dial's centre
            // height.
            location.x = (float) (0.500f - (w * 0.25f / 2));
            location.y = (float) (0.14f + ((overall_scale + 0.095f) * wpix / mScreenHeight) / 2);
            location.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            // Publishes the bearing value rounded to two decimals, for example 293.456 becomes
            // "293.46".
            mm.putText("location", String.format("%.2f", location.val));
            if (degree2 != null) {
                // Puts the degree glyph just past the right edge of the label, 55% of the way down
                // it.
                float yy = (float) (location.y + (location.h * 0.55f));
                float xx = (float) (location.x + location.w);
                // Width is 1.5% of the screen in pixels. hh turns that width into a fraction of
                // the height, and multiplying back gives the same pixel count, so the glyph is
                // square.
                float ww = mScreenWidth * 0.015f;
                float hh = ww / mScreenHeight;
                degree2.convertTextToTriangleInfo(
                        mScreenWidth * xx,
                        mScreenHeight * yy,
                        ww,
                        mScreenHeight * hh,
                        degree2.s_x, degree2.s_y,
                        degree2.s_w, degree2.s_h, degree2.color);

            } else {
                degree2 = texture_list.get("degree2");
            }
        } else {
            location = mm.getObject("location");
        }
        // Fetched fresh on every call rather than cached in a field, so it is laid out on the same
        // frame it becomes available.
        TextObject to_day = mm.getObject("to_day");
        if (to_day != null) {
            to_day.visible = true;
            to_day.x = 0.35f;
            to_day.y = 0.045f;
            to_day.w = 0.300f;
            to_day.h = 0.060f;
            // Chooses the header wording. Without sync it is always the map wording, and
            // gps_always_on is checked only when sync is on.
            if (!sync)
                mm.putText("to_day", "Map bearing");
            else if (gps_always_on)
                mm.putText("to_day", "GPS bearing");
            else
                mm.putText("to_day", "Sensor bearing");
        }
        TextureObject distance_back = texture_list.get("distance_back");

        if (distance_back != null) {
            // The badge is 12.5% of the screen width. hh is that same pixel length as a fraction
            // of the height, which makes the badge square: on 1080×1920, 135 px gives hh ≈ 0.0703.
            float ww = (mScreenWidth * 0.125f); // pixel width
            float hh = ww / mScreenHeight;
            distance_back.mScreenWidth = mScreenWidth;
            distance_back.mScreenHeight = mScreenHeight;
            float x_val = (0.015f);
            float y_val = (0.010f);
            distance_back.convertTextToTriangleInfo(
                    mScreenWidth * x_val,
                    mScreenHeight * y_val,
                    mScreenWidth * (0.125f),
                    mScreenHeight * hh,
                    distance_back.s_x, distance_back.s_y,
                    distance_back.s_w, distance_back.s_h, distance_back.color);
            if (hour_format_label != null) {
                float hhh = hh * 0.350f;
                hour_format_label.visible = true;
                x_val = (0.0225f);
                // Centres the label vertically inside the badge, whose top is at 0.010. With hh ≈
                // 0.0703 the label height is about 0.0246 and y ≈ 0.0352 − 0.0123 + 0.010 ≈
                // 0.0329.
                y_val = (hh / 2 - hhh / 2 + 0.010f);
                hour_format_label.x = x_val;
                hour_format_label.y = y_val;
                hour_format_label.w = (0.110f);
                hour_format_label.h = hhh;
                hour_format_label.color = new float[]{0.000f, 0.000f, 0.000f, 1.0f};
                // Shows the value to three decimals with a "km" suffix, for example 12.5 becomes
                // "12.500km".
                mm.putText("hour_format_label", String.format("%.3f", hour_format_label.val) + "km");
            } else {
                hour_format_label = mm.getObject("hour_format_label");
            }
        }
        TextureObject direction_back = texture_list.get("direction_back");

        if (direction_back != null) {
            float ww = (mScreenWidth * 0.125f); // pixel width
            float hh = ww / mScreenHeight;
            direction_back.mScreenWidth = mScreenWidth;
            direction_back.mScreenHeight = mScreenHeight;
            // Same square badge as the distance one, placed at 86% of the width in the top-right
            // area.
            float x_val = (0.860f);
            float y_val = (0.010f);
            direction_back.convertTextToTriangleInfo(
                    mScreenWidth * x_val,
                    mScreenHeight * y_val,
                    mScreenWidth * 0.125f,
                    mScreenHeight * hh,
                    direction_back.s_x, direction_back.s_y,
                    direction_back.s_w, direction_back.s_h, direction_back.color);

            if (lock_setting_label != null) {
                String value = String.format("%.2f", lock_setting_label.val);
                float hhh = hh * 0.350f;
                lock_setting_label.visible = true;
                x_val = (0.8725f);
                // The same vertical centring as the distance label, inside the right-hand badge.
                y_val = (hh / 2 - hhh / 2 + 0.010f);
                lock_setting_label.x = x_val;
                lock_setting_label.y = y_val;
                lock_setting_label.w = (0.100f);
                lock_setting_label.h = hhh;
                lock_setting_label.color = new float[]{0.000f, 0.000f, 0.000f, 1.0f};
                mm.putText("lock_setting_label", value);
                if (degree != null) {
                    // A smaller degree glyph, 1% of the screen width and square by the same
                    // width-to-height conversion, placed right after the bearing label.
                    float yy = (float) (lock_setting_label.y + (lock_setting_label.h * 0.55f));
                    float xx = (float) (lock_setting_label.x + lock_setting_label.w);
                    float ww1 = mScreenWidth * 0.01f;
                    float hh1 = ww1 / mScreenHeight;
                    degree.convertTextToTriangleInfo(
                            mScreenWidth * xx,
                            mScreenHeight * yy,
                            ww1,
                            mScreenHeight * hh1,
                            degree.s_x, degree.s_y,
                            degree.s_w, degree.s_h, degree.color);
                } else {
                    degree = texture_list.get("degree");
                }

            } else {
                lock_setting_label = mm.getObject("lock_setting_label");
            }
        }

        TextObject imp_date_desc = mm.getObject("imp_date_desc");
        if (imp_date_desc != null) {

            // These derived box values are overwritten by the fixed placement a few lines below,
            // which is the layout actually applied: a band across the top from 0.15 to 0.85 of the
            // width.
            x = (xxoffset + ((w * 0.140f) / 2));
            y = (float) (1 - yyoffset - ((clock_scale * wpix) / mScreenHeight) + ((h * 0.450f)));
            w = (w - (w * 0.140f));
            h = (h - (h * 0.450f));
            imp_date_desc.x = (x);
            imp_date_desc.y = (y);
            imp_date_desc.w = (w);
            imp_date_desc.h = (h);
            imp_date_desc.visible = true;
            imp_date_desc.x = (float) (0.15f);
            imp_date_desc.y = (float) 0.005f;
            imp_date_desc.w = (0.7f);
            imp_date_desc.h = (0.04f);

            // With gps_always_on the accuracy hint appears in both sync modes. With sync and no
            // GPS the text is empty, and without either the user is asked to turn the map.
            if (sync) {

                if (gps_always_on) {
                    imp_date_desc.visible = true;
                    mm.putText("imp_date_desc", "Accuracy increase when you are on the move.");
                } else {
                    mm.putText("imp_date_desc", "");
                }
            } else {
                if (gps_always_on) {
                    imp_date_desc.visible = true;
                    mm.putText("imp_date_desc", "Accuracy increase when you are on the move.");
                } else {
                    mm.putText("imp_date_desc", "Please rotate the map to match your surrounding.");
                }
            }

        }
        TextObject imp_date_date = mm.getObject("imp_date_date");
        if (imp_date_date != null) {
            // Every branch hides this label, so its text is set but not shown in any mode.
            imp_date_date.visible = false;
            if (!sync)
                imp_date_date.visible = false;
            if (gps_always_on)
                imp_date_date.visible = false;
            imp_date_date.x = (float) (0.01f);
            imp_date_date.y = (float) 0.130f;
            imp_date_date.w = (0.300f);
            imp_date_date.h = (0.060f);
            imp_date_date.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};


            mm.putText("imp_date_date", "Sensor bearing offset");
        }
        if (day_label != null) {
            day_label.x = (float) (0.110f);
            day_label.y = (float) 0.0130f;
            day_label.w = (0.085f);
            day_label.h = (0.080f);
            // The label is hidden in every mode. gps_always_on only changes its box and adds the
            // "Accuracy:" prefix and "m" unit to the one-decimal value.
            day_label.visible = false;

            day_label.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            if (!sync)
                day_label.visible = false;
            if (gps_always_on) {
                day_label.visible = false;
                day_label.x = (float) (0.010f);
                day_label.y = (float) 0.056f;
                day_label.w = (0.200f);
                day_label.h = (0.045f);
                mm.putText("day_label", "Accuracy: " + String.format("%.1f", day_label.val) + "m");
            } else
                mm.putText("day_label", String.format("%.1f", day_label.val));
        } else
            day_label = mm.getObject("day_label");

        if (compass != null) {
            compass.mScreenWidth = mScreenWidth;
            compass.mScreenHeight = mScreenHeight;
            // The dial is (overall_scale + 0.095) × wpix pixels on each side, stated as a fraction
            // of the height (h1) and of the width (w1). With overall_scale 0.4 on 1080×1920 that
            // is about 950 px, h1 ≈ 0.495 and w1 ≈ 0.88.
            float h1 = (overall_scale + 0.095f) * wpix;
            h1 = h1 / mScreenHeight;
            float w1 = (overall_scale + 0.095f) * wpix / mScreenWidth;
            float x1 = (float) (0.500f);
            float y1 = (float) 0.140f;
            // Centres the dial horizontally. In the example above x1 ≈ 0.06, and its top is fixed
            // at 0.14 of the height.
            x1 = x1 - w1 / 2;
            compass.max_move_lapse = 1.0f;
            // The dial centre in screen fractions, 0.5 across and 0.14 + h1/2 down (≈ 0.3875 in
            // the example). Every overlay copies it as its pivot.
            compass.o_x = (x1 + (w1 / 2));
            compass.o_y = (y1 + (h1 / 2));
            // Dumps the computed box, screen size and pivot to the log only when the texture's
            // logged flag is set.
            if (compass.logged) {
                Log.d("p.xw", "x:" + String.valueOf(x1) + " w:" + String.valueOf(w1));
                Log.d("p.yh", "y:" + String.valueOf(y1) + " h:" + String.valueOf(h1));
                Log.d("p.WH", "W:" + String.valueOf(mScreenWidth) + " H:" + String.valueOf(mScreenHeight));
                Log.d("p.oxy", "o_x:" + String.valueOf(compass.o_x) + " o_y:" + String.valueOf(compass.o_y));
            }
            compass.convertTextToTriangleInfo(
                    mScreenWidth * x1,
                    mScreenHeight * y1,
                    mScreenWidth * w1,
                    mScreenHeight * h1,
                    compass.s_x, compass.s_y,
                    compass.s_w, compass.s_h, compass.color);

            if (compass_direction != null) {
                compass_direction.mScreenWidth = mScreenWidth;
                compass_direction.mScreenHeight = mScreenHeight;
                // The direction layer is three quarters of half the clock scale tall. Its width
                // follows the texture's s_ww / s_hh ratio, so the image keeps its proportions.
                float w2 = (((clock_scale / 2) - ((clock_scale / 2) * 0.250f)));
                h1 = (float) (wpix * w2 / mScreenHeight);
                w1 = (float) (w2 * (compass_direction.s_ww / compass_direction.s_hh)) * wpix / mScreenWidth;
                x1 = ((float) (0.500f - (w1 / 2)));
                // Its top sits 0.060 below the dial centre line, and it turns around the dial's
                // pivot rather than its own centre.
                y1 = (float) ((overall_scale + 0.095f) * wpix / mScreenHeight / 2 + 0.060f);
                compass_direction.o_x = (compass.o_x);
                compass_direction.max_move_lapse = 0.75f;
                compass_direction.o_y = (compass.o_y);
                compass_direction.convertTextToTriangleInfo(
                        mScreenWidth * x1,
                        mScreenHeight * y1,
                        mScreenWidth * w1,
                        mScreenHeight * h1,
                        compass_direction.s_x, compass_direction.s_y,
                        compass_direction.s_w, compass_direction.s_h, compass_direction.color);
                if (compass_direction_child != null) {
                    compass_direction_child.mScreenWidth = mScreenWidth;
                    compass_direction_child.mScreenHeight = mScreenHeight;
                    // A narrower child layer drawn 0.042 below the centre line. It takes its width
                    // ratio from its own s_ww over the parent's s_hh.
                    w2 = (((clock_scale / 2) - ((clock_scale / 2) * 0.450f)));
                    float h2 = (((clock_scale / 2) - ((clock_scale / 2) * 0.375f)));
                    h1 = (float) (wpix * h2 / mScreenHeight);
                    w1 = (float) (w2 * (compass_direction_child.s_ww / compass_direction.s_hh)) * wpix / mScreenWidth;
                    x1 = ((float) (0.500f - (w1 / 2)));
                    y1 = (float) ((overall_scale + 0.095f) * wpix / mScreenHeight / 2 + 0.042f);
                    compass_direction_child.o_x = (compass.o_x);
                    // Copies the parent's angle so the child turns in step with the direction
                    // layer.
                    compass_direction_child.angle = compass_direction.angle;
                    compass_direction_child.o_y = (compass.o_y);
                    compass_direction_child.convertTextToTriangleInfo(
                            mScreenWidth * x1,
                            mScreenHeight * y1,
                            mScreenWidth * w1,
                            mScreenHeight * h1,
                            compass_direction_child.s_x, compass_direction_child.s_y,
                            compass_direction_child.s_w, compass_direction_child.s_h, compass_direction_child.color);
                    if (compass_pointer != null) {
                        compass_pointer.mScreenWidth = mScreenWidth;
                        compass_pointer.mScreenHeight = mScreenHeight;
                        // The pointer is nearly half the clock scale in both directions, placed
                        // 0.140 below the centre line, and also copies the direction layer's angle
                        // and the dial pivot.
                        w2 = (((clock_scale / 2) - ((clock_scale / 2) * 0.050f)));
                        h2 = (((clock_scale / 2) - ((clock_scale / 2) * 0.055f)));
                        h1 = (float) (wpix * h2 / mScreenHeight);
                        w1 = (float) (w2 * (compass_pointer.s_ww / compass_pointer.s_hh)) * wpix / mScreenWidth;
                        x1 = ((float) (0.500f - (w1 / 2)));
                        y1 = (float) ((overall_scale + 0.095f) * wpix / mScreenHeight / 2 + 0.140f);
                        compass_pointer.angle = compass_direction.angle;
                        compass_pointer.o_x = (compass.o_x);
                        compass_pointer.o_y = (compass.o_y);
                        compass_pointer.convertTextToTriangleInfo(
                                mScreenWidth * x1,
                                mScreenHeight * y1,
                                mScreenWidth * w1,
                                mScreenHeight * h1,
                                compass_pointer.s_x, compass_pointer.s_y,
                                compass_pointer.s_w, compass_pointer.s_h, compass_pointer.color);
                    } else {
                        // Fetched only once the dial, direction and child layers all exist, so the
                        // pointer is the last layer to appear.
                        compass_pointer = texture_list.get("compass_pointer");
                    }
                } else {

                    compass_direction_child = texture_list.get("compass_direction_child");
                }
            } else {
                compass_direction = texture_list.get("compass_direction");
            }
        } else {
            // Until the dial texture is found, none of its overlay layers are fetched or drawn.
            compass = texture_list.get("compass");
        }

    }

}
