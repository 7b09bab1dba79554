/*
 * Lays out one frame of a screen with an analog clock, date and countdown texts and several round
 * buttons, recomputing each element's box every time Update runs. Sizes come from get_pixel, which
 * scales by the shorter screen side; they are kept as fractions of the screen and multiplied back
 * by mScreenWidth or mScreenHeight when handed to convertTextToTriangleInfo or stored on
 * TextObjects for the TextManager. Textures come from the inherited texture_list and labels from
 * tm. Most are cached in fields on the first frame they are found and only positioned from the
 * next frame on. Public fields such as the colours, solatcalc, ActiveAzanTime and CountUpDownTime
 * are read each frame, so they must be set before Update runs.
 */
package com.ixremex.lib;

import android.graphics.PointF;

import com.bravivex.lib.CoreRender;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.util.Calendar;

public class SolatAzanPlay extends CoreRender {

	/**
	 * Cached full-screen background: fetched from texture_list on the first frame it is null, and
	 * stretched over the whole screen from the next frame on.
	 */
	TextureObject backgnd_img_1=null;
	public DSolatCalc solatcalc=null;
    /**
     * ActiveAzanTime is written to imp_date_date and CountUpDownTime to to_day; the length of
     * CountUpDownTime also picks to_day's height multiplier.
     */
    public String ActiveAzanTime="",ActiveAzanStr="",CountUpDownTime="";
    public TextureObject stop_azan=null;
    public TextureObject days=null;
    public TextureObject bm_eng=null;

	/**
	 * forced_quran only ever hides bm_eng here and never makes it visible again; lock_waked
	 * chooses white over black for lock_wake_label.
	 */
	public boolean forced_quran=false,lock_waked=false;

    public TextureObject next_hadith=null;
    /**
     * When true, the hour, minute and second hands take the positive angle instead of the negated
     * one, reversing their turning direction.
     */
    public boolean prefAntiClockWise=false;
    TextureObject solat_type=null;
    TextObject day_label=null;
    TextObject hijri_cal=null;
    TextureObject location=null;
    /**
     * Rotation timers for next_hadith and bm_eng: each adds lapsed per frame and restarts at 0
     * once it reaches 600 or 300 respectively, one full turn per cycle.
     */
    float loop_lapsed=0,bm_loop_lapsed=0;
    public int line_count=0;

    /**
     * Row of each hand's pivot in source texture pixels; divided by s_hh and multiplied by the
     * on-screen hand height, it gives how far before the clock centre the hand's top edge sits.
     */
    public float second_pixel=0,minute_pixel=0,hour_pixel=0;
    /**
     * When true, clock_frame is hidden unless inner_label_ontop forces it visible.
     */
    public boolean clock_theme_enabled=false;
    /**
     * RGBA arrays for the hands; a null entry makes Update fall back to a fixed default colour,
     * allocated anew each frame.
     */
    public float[] hour_color=null,minute_color=null,second_color=null;
    public boolean inner_label_ontop=false;

    /**
     * Copied onto clock_color's color and color2 every frame; null is passed straight through.
     */
    public float[] backgnd_color=null,backgnd_color2=null;

    /**
     * Called per frame with the TextManager holding the labels and the time elapsed since the last
     * call. Coordinates are fractions of the screen, 0 to 1 on each axis, converted to pixels only
     * when passed to convertTextToTriangleInfo.
     */
    @Override
    public void Update(TextManager tm,long lapsed) {
        // In landscape x_pos is reset to 0; wpix and y_pos are assigned again right below in every
        // orientation, so only the x_pos change carries on.
        if (mScreenHeight < mScreenWidth) {
            wpix=mScreenWidth;

            y_pos=(1-wpix/mScreenHeight)/2;
            x_pos=0;
        }

        wpix=mScreenWidth;
        y_pos=top_margin;

        offset_xscale=0.06f;

        // Starts from the maximum and clamps back to it, so move_time never ends above
        // move_max_time.
        move_time=move_max_time;
        move_time+=lapsed;
        if (move_time > move_max_time) {
            move_time = move_max_time;
        }

        x_offset = x_pos;
        y_offset = y_pos;

        // Shrinks the clock by offset_xscale and shifts its origin by half that margin; with wpix
        // equal to mScreenWidth the x shift is 0.06/2 = 0.03, and on 1080x1920 the y shift is
        // 0.06*1080/3840 ≈ 0.0169.
        clock_scale=overall_scale-offset_xscale;
        xxoffset=x_offset+((wpix*offset_xscale)/(mScreenWidth*2));
        yyoffset=y_offset+((wpix*offset_xscale)/(mScreenHeight*2));

        // Every clock part (frame, colour disc, seconds circle, hands) is laid out only when
        // clock_label exists, since they all share its width, height and origin.
        TextureObject o=super.texture_list.get("clock_label");
        if (o!=null) {
            // Face width is 0.28 of the shorter side minus a 0.03 margin, and height reuses the
            // same pixel count so the face is square: on 1080x1920, o_w = 0.03, width = 0.25 (270
            // px), height = 0.140625 (270 px), o_x = 0.095, o_y ≈ 0.0334.
            float o_w = (get_pixel(0.03f))/mScreenWidth;
            float width = (get_pixel(0.28f) / mScreenWidth) - o_w;
            float height = width * mScreenWidth / mScreenHeight;
            float o_x = (o_w / 2) + 0.08f;
            float o_y = (mScreenWidth * 0.015f / mScreenHeight) + 0.025f;

            o.convertTextToTriangleInfo(o_x * mScreenWidth, o_y * mScreenHeight, width * mScreenWidth,
                    height * mScreenHeight, o.s_x, o.s_y, o.s_w, o.s_h, o.color);

            o=super.texture_list.get("clock_frame");
            if (o!=null) {
                // The frame shows only without a clock theme, but inner_label_ontop overrides that
                // to keep it shown.
                if (!clock_theme_enabled) {
                    o.visible=true;
                } else {
                    o.visible=false;
                }

                if (inner_label_ontop) o.visible=true;

                // The frame is 25% larger than the face and shifted back by half the growth on
                // each axis to stay concentric: width 0.25 gives 0.3125 and movex = -0.03125.
                float width_frame=width*1.25f;
                float height_frame=(width_frame*mScreenWidth)/mScreenHeight;

                float movex=-(width_frame-width)/2;float movey=-(height_frame-height)/2;

                o.mScreenWidth=mScreenWidth;
                o.mScreenHeight=mScreenHeight;
                o.convertTextToTriangleInfo((o_x+movex)*mScreenWidth, (o_y+movey)*mScreenHeight, width_frame*mScreenWidth,
                        height_frame*mScreenHeight, o.s_x, o.s_y, o.s_w, o.s_h, o.color);
            }

            o=super.texture_list.get("clock_color");
            if (o!=null) {
                if (!clock_theme_enabled) {
                    o.visible=true;
                } else {
                    o.visible=false;
                }
                o.visible=true;

                // At 22.5% larger it sits just inside the 25% frame, and takes the background
                // colours as its tint each frame.
                float width_frame=width*1.225f;
                float height_frame=(width_frame*mScreenWidth)/mScreenHeight;

                float movex=-(width_frame-width)/2;float movey=-(height_frame-height)/2;

                o.mScreenWidth=mScreenWidth;
                o.mScreenHeight=mScreenHeight;
                
                o.color=backgnd_color;
                o.color2=backgnd_color2;
                o.convertTextToTriangleInfo((o_x+movex)*mScreenWidth, (o_y+movey)*mScreenHeight, width_frame*mScreenWidth,
                        height_frame*mScreenHeight, o.s_x, o.s_y, o.s_w, o.s_h, o.color);
            }

            // Replaces the clock_scale computed at the top of Update for the rest of this frame.
            clock_scale=0.28f;

            // Current local time; the seconds circle adds milliseconds for smooth motion, while
            // the second hand uses whole seconds and so ticks.
            Calendar calendar = Calendar.getInstance();
            float hour = calendar.get(Calendar.HOUR_OF_DAY);
            float minute = calendar.get(Calendar.MINUTE);
            float second = calendar.get(Calendar.SECOND);
            float msecond = calendar.get(Calendar.MILLISECOND);

            o=super.texture_list.get("circle_location");
            if (o!=null) {
                o.visible=true;
                // Seconds circle, 1.25 times the face, centred on the face centre, which also
                // becomes its rotation pivot through o_x and o_y.
                float width_circle=width*1.25f;
                float height_circle=(width_circle*mScreenWidth)/mScreenHeight;

                // centred on the clock face
                float c_w=width_circle/2;float c_h=height_circle/2;
                float c_x=(o_x+width/2)-c_w;float c_y=(o_y+height/2)-c_h;
                o.o_x = c_x + c_w;
                o.o_y = c_y + c_h;

                o.mScreenWidth=mScreenWidth;o.mScreenHeight=mScreenHeight;

                float angle =0;

                // One turn per minute in radians: angle = seconds * π / 30, so 15.5 s gives ≈
                // 1.623 rad; unlike the hands it is never negated or flipped by prefAntiClockWise.
                float rads = second + (msecond / 1000);
                angle = rads * (float) Math.PI * 360 / 60 / 180.0f;
                // Angle animation is switched off unless go_inanimate is set.
                if (!o.go_inanimate) o.enabled_animate_angle=false;

                o.angle=angle;
                o.convertTextToTriangleInfo(c_x* mScreenWidth,	c_y* mScreenHeight, width_circle* mScreenWidth, height_circle* mScreenHeight,
                        o.s_x, o.s_y, o.s_w, o.s_h, o.color);
            }

            o=super.texture_list.get("hour");
            if (o!=null) {
                o.visible=true;
                // Hour hand is 65% of the face radius; its width follows the texture's s_ww:s_hh
                // aspect so it is not stretched.
                float h=0.65f*height/2;
                float w=((o.s_ww/o.s_hh)*h);

                // hand pivots around the clock centre
                float c_x=o_x+width/2;float c_y=o_y+height/2;
                // Places the texture so that its pivot row, hour_pixel out of s_hh, lands on the
                // clock centre.
                float h_x=c_x-w/2;float h_y=c_y-hour_pixel/o.s_hh*h;

                o.o_x = c_x;
                o.o_y = c_y;
                // Fractional hours wrapped to 0–12: 15:30:00 gives 15.5, then 3.5, and angle = 3.5
                // * π / 6 ≈ 1.833 rad.
                float rads = (hour+(minute/60.0f)+(second/3600.0f));
                if (rads>=12.0f) rads-=12;

                float angle =(float)(rads*Math.PI * 360/12.0d)/180.0f;

                // Negated by default; prefAntiClockWise keeps the positive value instead, and the
                // minute and second hands follow the same rule.
                o.angle = -angle;

                if (prefAntiClockWise) {
                    o.angle = angle;
                }

                o.mScreenWidth=mScreenWidth;o.mScreenHeight=mScreenHeight;

                if (this.hour_color!=null) o.color=this.hour_color;
                else o.color= new float[]{1.0f, 0.75f, 0.0f, 0.75f};

                o.convertTextToTriangleInfo(h_x* mScreenWidth,	h_y* mScreenHeight, w* mScreenWidth, h* mScreenHeight,
                        o.s_x, o.s_y, o.s_w, o.s_h, o.color);
            }

            o=super.texture_list.get("minute");
            if (o!=null) {
                o.visible=true;
                // Minute hand is 90% of the radius; its angle uses minutes plus the second
                // fraction, so 30 min 30 s gives 30.5 * π / 30 ≈ 3.194 rad.
                float h=0.9f*height/2;
                float w=((o.s_ww/o.s_hh)*h);
                float c_x=o_x+width/2;float c_y=o_y+height/2;
                float h_x=c_x-w/2;float h_y=c_y-minute_pixel/o.s_hh*h;

                o.o_x = c_x;
                o.o_y = c_y;
                float rads = (minute + (second / 60.0f));

                float angle =(float)(rads*Math.PI * 360/60.0d)/180.0f;

                o.angle = -angle;

                if (prefAntiClockWise) {
                    o.angle = angle;
                }

                o.mScreenWidth=mScreenWidth;o.mScreenHeight=mScreenHeight;

                if (this.minute_color!=null) o.color=this.minute_color;
                else o.color= new float[]{1.0f, 0.85f, 0.0f, 0.75f};
                o.convertTextToTriangleInfo(h_x* mScreenWidth,	h_y* mScreenHeight, w* mScreenWidth, h* mScreenHeight,
                        o.s_x, o.s_y, o.s_w, o.s_h, o.color);
            }

            o=super.texture_list.get("second");
            if (o!=null) {
                o.visible=true;
                // Second hand spans the full radius and turns by whole seconds only: 45 s gives 45
                // * π / 30 = 1.5π rad.
                float h=height*1.0f/2;
                float w=((o.s_ww/o.s_hh)*h);
                float c_x=o_x+width/2;float c_y=o_y+height/2;
                float h_x=c_x-w/2;float h_y=c_y-second_pixel/o.s_hh*h;

                o.o_x = c_x;
                o.o_y = c_y;
                // Angle animation is turned off unconditionally for the second hand.
                o.enabled_animate_angle=false;

                o.mScreenWidth=mScreenWidth;o.mScreenHeight=mScreenHeight;

                float rads=second;
                float angle =(rads*(float)Math.PI * 360/60.0f)/180.0f;

                o.angle = -angle;

                if (prefAntiClockWise) {
                    o.angle = angle;
                }

                if (this.second_color!=null) o.color=this.second_color;
                else o.color= new float[]{1.0f, 0.5f, 0.0f, 0.5f};
                o.convertTextToTriangleInfo(h_x* mScreenWidth,	h_y* mScreenHeight, w* mScreenWidth, h* mScreenHeight,
                        o.s_x, o.s_y, o.s_w, o.s_h, o.color);
            }
        }

        // An element found by its lookup branch is only positioned from the next frame, because
        // the else branches store the object without laying it out.
        if (backgnd_img_1!=null) {
            backgnd_img_1.mScreenWidth=mScreenWidth;
            backgnd_img_1.mScreenHeight=mScreenHeight;

            backgnd_img_1.convertTextToTriangleInfo(0*mScreenWidth,0*mScreenHeight, 1*mScreenWidth,
                    1*mScreenHeight, backgnd_img_1.s_x, backgnd_img_1.s_y, backgnd_img_1.s_w, backgnd_img_1.s_h,
                    backgnd_img_1.color);

        } else {
            backgnd_img_1 = super.texture_list.get("backgnd_img_1");
        }

        if (location!=null) {
            // Strip 0.6 of the shorter side wide and 0.092 high, flush against y = 1 since o_y = 1
            // - o_h; it is kept hidden but still positioned.
            float o_h = (get_pixel(0.092f))/mScreenHeight;
            float width = (get_pixel(0.6f) / mScreenWidth);
            float o_x = (get_pixel(0.01f) / mScreenWidth);
            float o_y = 1 - (o_h);
            location.mScreenWidth = mScreenWidth;
            location.mScreenHeight = mScreenHeight;
            location.visible=false;
            location.convertTextToTriangleInfo(o_x * mScreenWidth, o_y * mScreenHeight, width * mScreenWidth,
                    o_h * mScreenHeight, location.s_x, location.s_y, location.s_w, location.s_h, location.color);
        } else {
            location = super.texture_list.get("location");
        }

        if (hijri_cal!=null) {
            // Ends 0.091 of the shorter side before y = 1, leaving that band for the gregorian_cal
            // row.
            float o_h = (get_pixel(0.07f)) / mScreenHeight;
            float o_y = 1-(((get_pixel(0.091f)) / mScreenHeight) + o_h);
            float width = (get_pixel(0.4f) / mScreenWidth);
            float o_x = (get_pixel(0.01f) / mScreenWidth);
            hijri_cal.x = o_x;
            hijri_cal.y = o_y;
            hijri_cal.w = width;
            hijri_cal.h = o_h;
            hijri_cal.visible=false;
            // Hidden, but its text is still refreshed from solatcalc.hijri_date each frame, so
            // solatcalc must be non-null once hijri_cal has been found.
            tm.putText("hijri_cal", solatcalc.hijri_date);
        } else {
            hijri_cal=(TextObject)tm.getObject("hijri_cal");
        }

        // Looked up every frame rather than cached; its text is the date string plus the calendar
        // year, and putText is skipped while date_str is empty. solatcalc is dereferenced here
        // too.
        TextObject gregorian_cal=(TextObject)tm.getObject("gregorian_cal");
        if (gregorian_cal!=null) {
            float o_h=(get_pixel(0.055f))/mScreenHeight;
            float width=(get_pixel(0.4f)/mScreenWidth);
            float o_x=(get_pixel(0.01f)/mScreenWidth);
            gregorian_cal.x=o_x;
            gregorian_cal.y=1-(o_h+0.01f);
            gregorian_cal.w=width;
            gregorian_cal.h=o_h;

            if (solatcalc.date_str.length()>0) tm.putText("gregorian_cal", solatcalc.date_str+", "+solatcalc.mCalendar.get(Calendar.YEAR));
        }

        if (days!=null) {

            // Box for the days texture: x starts after a 0.085 margin, the box width and a 0.11
            // gap, so on 1080x1920 o_x = 0.085 + 0.18 + 0.11 = 0.375; landscape adds 0.0325 more.
            float o_x=(get_pixel(0.085f))/mScreenWidth;
            float o_y=(get_pixel(0.035f))/mScreenHeight;
            float width=get_pixel(0.18f)/mScreenWidth;
            float height=0.100f;
            height=get_pixel(height)/mScreenHeight;

            o_x=o_x+width+(get_pixel(0.11f)/mScreenWidth);

            if (mScreenWidth>mScreenHeight) {
                o_x+=0.0325f;
            }

            days.visible=false;

            days.mScreenWidth=mScreenWidth;days.mScreenHeight=mScreenHeight;

            days.convertTextToTriangleInfo(o_x*mScreenWidth,o_y*mScreenHeight, width*mScreenWidth,
                    height*mScreenHeight, days.s_x, days.s_y, days.s_w, days.s_h, days.color);

            // to_day is centred in the days box with 40% of its height; its measured pixel size
            // gives a width:height ratio in screen fractions, and w = h * ratio keeps the glyphs
            // unstretched.
            TextObject to_day=(TextObject)tm.getObject("to_day");
            if (to_day!=null) {
                to_day.x=(o_x+((width*0.3f)/2));to_day.y=(o_y+(height*0.45f));to_day.w=(width-(width*0.3f));to_day.h=(height-(height*0.60f));
                to_day.y=(o_y+(height*0.55f)/2);

                PointF size=tm.MeasureString(to_day);

                float t_height=(size.y/mScreenHeight);
                float ratio=(size.x/mScreenWidth)/t_height;

                to_day.w=to_day.h*ratio;

                to_day.x=(o_x+(width/2))-(to_day.w/2);

                tm.putText("to_day", CountUpDownTime);
            }

            // Positioned inside the days box but kept hidden; fetched lazily like the textures.
            if (day_label!=null) {
                day_label.x=(o_x+((width*0.45f)/2));day_label.y=(o_y+(height*0.12f));day_label.w=(width-(width*0.45f));day_label.h=(height-(height*0.60f));
                day_label.visible=false;
            } else {
                day_label=tm.getObject("day_label");
            }

        } else {
            days=((super.texture_list.get("days")!=null)? super.texture_list.get("days") : null);
        }

        // solat_type, a second to_day layout, the share button and lock_wake are all laid out only
        // when imp_date_date exists.
        TextObject imp_date=(TextObject)tm.getObject("imp_date_date");
        if (imp_date!=null) {

            // On 1080x1920 o_x = 0.27 + 0.285 = 0.555 and width = 0.36; height is 0.1 of the
            // shorter side, 0.05625 of the screen height.
            float o_x=(get_pixel(0.27f))/mScreenWidth;
            float o_y=(get_pixel(0.035f))/mScreenHeight;
            float width=(get_pixel(0.36f))/mScreenWidth;
            float height=0.100f;
            height=get_pixel(height)/mScreenHeight;

            o_x+=(get_pixel(0.285f)/mScreenWidth);

            imp_date.x=(o_x+((width*0.5f)/2));
            imp_date.y=(o_y+(height*0.0f));
            imp_date.w=(width-(width*0.5f));
            // imp_h keeps the un-enlarged height, 0.4 of the row (0.0225 on 1080x1920), for to_day
            // below, while imp_date itself is drawn 1.4 times taller (0.0315).
            float imp_h=imp_date.h=(height-(height*0.60f));

            imp_date.h=1.4f*imp_date.h;

            PointF size=tm.MeasureString(imp_date);

            float t_height=(size.y/mScreenHeight);
            float ratio=(size.x/mScreenWidth)/t_height;

            imp_date.w=imp_date.h*ratio;

            tm.putText("imp_date_date",ActiveAzanTime);

            // solat_type is inset 7% on each side and starts 45% into the row; the image keeps its
            // texture aspect ratio.
            if (solat_type!=null) {
                float type_x=(o_x+((width*0.14f)/2));
                float type_y=(o_y+(height*0.45f));

                float type_w=(width-(width*0.14f));
                float type_h=(height-(height*0.15f));

                if (mScreenWidth>mScreenHeight) {
                    type_x+=0.0225f;
                }

                // Source rectangle size in pixels (fraction of the atlas times s_width or
                // s_height) turned into screen fractions, giving the image's width:height ratio.
                float type_height = (solat_type.s_h-solat_type.s_y)*solat_type.s_height/mScreenHeight;
                float type_ratio= ((solat_type.s_w-solat_type.s_x)*solat_type.s_width/mScreenWidth)/type_height;
                // Drawn 1.5 times the inset height but capped at 90% of the row width; past the
                // cap the height shrinks to keep the ratio. With width 0.36 the cap is 0.324, so a
                // ratio of 6 at height 0.0717 (0.430 wide) becomes 0.324 by 0.054.
                float t_height2s=type_h*1.5f;
                float width2s=t_height2s*type_ratio;
                float width2s_max=width*0.9f;
                if (width2s>=width2s_max) {
                    t_height2s = width2s_max/type_ratio;
                    width2s = width2s_max;
                }

                // Centres the image inside the inset box; center_x then centres imp_date and
                // to_day on the same axis.
                float x_cons= (type_w - width2s);
                x_cons=x_cons/2;

                type_x=type_x+x_cons;

                solat_type.mScreenWidth=mScreenWidth;solat_type.mScreenHeight=mScreenHeight;

                float center_x=type_x+(width2s/2);
                imp_date.x=center_x-(imp_date.w/2);

                solat_type.convertTextToTriangleInfo(type_x*mScreenWidth,type_y*mScreenHeight, width2s*mScreenWidth,
                        t_height2s*mScreenHeight, solat_type.s_x, solat_type.s_y, solat_type.s_w, solat_type.s_h, solat_type.color);

                // This runs after the days block in the same frame, so its to_day layout replaces
                // the earlier one; to_day starts right where the image ends (type_y + t_height2s).
                TextObject to_day=(TextObject)tm.getObject("to_day");
                if (to_day!=null) {
                    to_day.x=(o_x+((width*0.3f)/2));to_day.y=(type_y);to_day.w=(width-(width*0.3f));to_day.h=imp_h;

                    to_day.y=type_y+t_height2s;

                    PointF size2=tm.MeasureString(to_day);

                    float t_height2=(size2.y/mScreenHeight);
                    ratio=(size2.x/mScreenWidth)/t_height2;

                    // Shorter countdown texts get a larger multiple of imp_h: up to 3 characters
                    // ×4, up to 5 ×3, longer ×1.8; a 4-character string on 1080x1920 gives 0.0225
                    // × 3 = 0.0675. The ratio measured before scaling keeps the width in
                    // proportion.
                    if (CountUpDownTime.length()<=3) {
                        to_day.h=to_day.h*4;
                    } else if (CountUpDownTime.length()<=5) {
                        to_day.h=to_day.h*3.0f;
                    } else {
                        to_day.h=to_day.h*1.8f;
                    }
                    to_day.w=to_day.h*ratio;

                    to_day.x=center_x-(to_day.w/2);

                    tm.putText("to_day", CountUpDownTime);
                }
            } else {
                solat_type=((super.texture_list.get("solat_type")!=null)? super.texture_list.get("solat_type") : null);
            }

            TextureObject tobject=(TextureObject)super.texture_list.get("share");
            if (tobject!=null) {
                // Share button at the far x edge: x = 0.995 - share_w, shifted 0.015 of the
                // shorter side before the row's start, and 75% of the row height.
                float share_w=get_pixel(0.125f)/mScreenWidth;
                float share_h=height-(height*0.25f);
                float share_x=0.995f-share_w;float share_y=(o_y-(get_pixel(0.015f))/mScreenHeight);
                tobject.mScreenWidth=mScreenWidth;tobject.mScreenHeight=mScreenHeight;

                tobject.convertTextToTriangleInfo(share_x * mScreenWidth, share_y * mScreenHeight, share_w * mScreenWidth,
                        share_h * mScreenHeight, tobject.s_x, tobject.s_y, tobject.s_w, tobject.s_h,
                        tobject.color);

                TextObject r_label=(TextObject)tm.getObject("share_label");
                // Label inset 7% on each side horizontally, starting 22.5% into the button with
                // 55% of its height, and follows the button's visibility.
                if (r_label!=null) {

                    r_label.visible=tobject.visible;
                    share_x=(share_x+((share_w*0.14f)/2));
                    share_y=(share_y+(share_h*0.225f));
                    share_w=(share_w-(share_w*0.14f));
                    share_h=(share_h-(share_h*.45f));

                    r_label.x = share_x;
                    r_label.y = share_y;
                    r_label.w = (share_w);
                    r_label.h = (share_h);
                }
            }

            tobject=(super.texture_list.get("lock_wake")!=null)? super.texture_list.get("lock_wake") : null;
            // lock_wake is placed relative to gregorian_cal.y, and both date rows must already be
            // found for it to be laid out.
            if (tobject!=null && hijri_cal!=null && gregorian_cal!=null) {
                float lock_x=(get_pixel(0.001f))/mScreenWidth;
                float lock_w=(get_pixel(0.125f))/mScreenWidth;
                // Height is the row height minus 0.15 of 0.15 of the shorter side: on 1080x1920,
                // 0.05625 - 24.3/1920 ≈ 0.0436. It then ends 0.056 of the shorter side before
                // gregorian_cal.y.
                float lock_h=height-(get_pixel(0.15f)*0.15f)/mScreenHeight;
                float lock_y=gregorian_cal.y-(((get_pixel(0.056f))/mScreenHeight)+lock_h);

                tobject.mScreenWidth=mScreenWidth;tobject.mScreenHeight=mScreenHeight;

                tobject.convertTextToTriangleInfo(lock_x*mScreenWidth,lock_y*mScreenHeight, lock_w*mScreenWidth,
                        lock_h*mScreenHeight, tobject.s_x, tobject.s_y, tobject.s_w, tobject.s_h, tobject.color);

                // The imp_date variable is reused for the lock_wake label, with the same insets as
                // the share label.
                imp_date=(TextObject)tm.getObject("lock_wake_label");
                if (imp_date!=null) {
                    imp_date.visible=tobject.visible;

                    lock_x=(lock_x+((lock_w*0.14f)/2));
                    lock_y=(lock_y+(lock_h*0.225f));
                    lock_w=(lock_w-(lock_w*0.14f));
                    lock_h=(lock_h-(lock_h*.45f));

                    imp_date.x = lock_x;
                    imp_date.y = lock_y;
                    imp_date.w = lock_w;
                    imp_date.h = lock_h;
                    if (lock_waked==true) {
                        imp_date.color=new float[]{1.0f,1.0f,1.0f,1.0f};//Color.WHITE;
                    } else {
                        imp_date.color=new float[]{0.0f,0.0f,0.0f,1.0f};//Color.BLACK;
                    }
                }
            }
        }

        if (stop_azan!=null) {
            // Square button of 0.13 of the shorter side, height converted with the screen aspect,
            // placed in the corner at (1 - w, 1 - h).
            float w=(get_pixel(0.13f)/mScreenWidth);

            float h=w*mScreenWidth/mScreenHeight;

            float o_x=1-w;
            float o_y=1-h;

            stop_azan.mScreenWidth=mScreenWidth;
            stop_azan.mScreenHeight=mScreenHeight;

            TextObject stop_azan_label=(TextObject)tm.getObject("azan_stop_label");
            // Label inset 10% on each side, 30% from the button's start, with 40% of its height,
            // mirroring the button's visibility; tm.mScreenHeight is also refreshed here.
            if (stop_azan_label!=null) {
                stop_azan_label.visible=stop_azan.visible;
                tm.mScreenHeight=mScreenHeight;

                stop_azan_label.x = (o_x + ((w * 0.20f) / 2));
                stop_azan_label.y = (o_y + (h * 0.60f / 2));
                stop_azan_label.w = (w - (w * 0.20f));
                stop_azan_label.h = (h - (h * 0.60f));
            }

            stop_azan.convertTextToTriangleInfo(o_x*mScreenWidth,o_y*mScreenHeight, w*mScreenWidth,
                    h*mScreenHeight, stop_azan.s_x, stop_azan.s_y, stop_azan.s_w, stop_azan.s_h, stop_azan.color);

        } else {
            stop_azan=(super.texture_list.get("stop_azan")!=null)? super.texture_list.get("stop_azan") : null;
        }

        if (next_hadith!=null) {
            next_hadith.mScreenWidth=mScreenWidth;
            next_hadith.mScreenHeight=mScreenHeight;

            next_hadith.enabled_animate_angle=false;

            float w=(get_pixel(0.130f)/mScreenWidth);
            float h=w*mScreenWidth/mScreenHeight;

            // Two button slots in from the edge: o_x = 1 - 2 × (gap + w); on 1080x1920 that is 1 -
            // 2 × 0.14 = 0.72, leaving room for stop_azan at 0.87.
            float o_x=1-(((get_pixel(0.01f)/mScreenWidth)+w)*2);
            float o_y=1-h;

            TextObject next_hadith_label=(TextObject)tm.getObject("next_hadith_label");
            if (next_hadith_label!=null) {
                tm.mScreenHeight=mScreenHeight;
                next_hadith_label.visible=next_hadith.visible;

                next_hadith_label.x = (o_x + ((w * 0.20f) / 2));
                next_hadith_label.y = (o_y + (h * 0.60f / 2));
                next_hadith_label.w = (w - (w * 0.20f));
                next_hadith_label.h = (h - (h * 0.60f));
            }

            // Rotation pivot at the button centre.
            next_hadith.o_x = o_x+(w) / 2;
            next_hadith.o_y = o_y+(h) / 2;

            // Spins only while touch_filtered is false; a full turn takes 600 units of lapsed, so
            // 150 gives π/2, and reaching 600 restarts at 0, dropping any overshoot.
            if (!next_hadith.touch_filtered) {
                loop_lapsed += lapsed;
                if (loop_lapsed >= 10*60) {
                    loop_lapsed=0;
                }
                float rads = loop_lapsed;
                float angle = (rads * (float) Math.PI * 360 / (10 * 60.0f)) / 180.0f;

                this.next_hadith.angle = angle;
            }

            next_hadith.convertTextToTriangleInfo(o_x*mScreenWidth,o_y*mScreenHeight, w*mScreenWidth,
                    h*mScreenHeight, next_hadith.s_x, next_hadith.s_y, next_hadith.s_w, next_hadith.s_h, next_hadith.color);

        } else {
            next_hadith=(super.texture_list.get("next_hadith")!=null)? super.texture_list.get("next_hadith") : null;
        }

        if (bm_eng!=null) {

            // Hiding happens before layout, so the label below copies the hidden state in the same
            // frame.
            if (forced_quran) bm_eng.visible=false;

            float x_pos=0.002f;
            float y_pos=0.005f;
            // Square button of 0.08 of the shorter side, 0.002 from the far x edge; its y leaves
            // room for the stop_azan row, 0.13 of the shorter side (0.13·min/W·W/H = 0.13·min/H),
            // plus its own height and a 0.005 gap.
            float sz=get_pixel(0.08f);
            bm_eng.mScreenWidth=mScreenWidth;
            bm_eng.mScreenHeight=mScreenHeight;
            float w=sz/mScreenWidth;
            float h=w*mScreenWidth/mScreenHeight;
            float o_x=(1-(w+x_pos));
            float o_y=(1-((get_pixel(0.13f)/mScreenWidth*mScreenWidth/mScreenHeight)+h+y_pos));

            TextObject bm_eng_label=(TextObject)tm.getObject("bm_eng_label");
            if (bm_eng_label!=null) {
                tm.mScreenHeight=mScreenHeight;
                bm_eng_label.visible=bm_eng.visible;

                bm_eng_label.x = (o_x + ((w * 0.20f) / 2));
                bm_eng_label.y = (o_y + (h * 0.60f / 2));
                bm_eng_label.w = (w - (w * 0.20f));
                bm_eng_label.h = (h - (h * 0.60f));
            }

            bm_eng.o_x = (o_x + ((w) / 2));
            bm_eng.o_y = (o_y + ((h) / 2));

            // Turns with the opposite sign to next_hadith and twice as fast: a full turn every 300
            // units of lapsed, so 75 gives -π/2.
            if (!bm_eng.touch_filtered) {
                bm_loop_lapsed += lapsed;
                if (bm_loop_lapsed >= 5 * 60) {
                    bm_loop_lapsed = 0;
                }
                float rads = bm_loop_lapsed;
                float angle = (rads * (float) Math.PI * 360 / (5 * 60.0f)) / 180.0f;

                bm_eng.angle = -angle;
            }

            bm_eng.convertTextToTriangleInfo(o_x * mScreenWidth, o_y * mScreenHeight, w * mScreenWidth,
                    h * mScreenHeight, bm_eng.s_x, bm_eng.s_y, bm_eng.s_w, bm_eng.s_h, bm_eng.color);
        } else {
            bm_eng=(super.texture_list.get("bm_eng")!=null)? super.texture_list.get("bm_eng") : null;
        }

    }

    /**
     * Scales a fraction by the shorter screen side so sizes match in portrait and landscape: 0.28
     * on 1080x1920 gives 302.4 px. Dividing the result by mScreenWidth or mScreenHeight turns it
     * into a fraction of that axis.
     */
    public float get_pixel(float w) {
        float min_width=(mScreenWidth<mScreenHeight? mScreenWidth : mScreenHeight);
        return  (w*min_width);
    }
}
