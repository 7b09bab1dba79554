/*
 * Lays out one screen's sprites on each Update call: a background sized to a square as wide as the
 * screen is tall, a location bar with three stacked buttons, two event badges with counts, a
 * spinning action ball with a label or arrow, an analog clock whose hands follow the system time,
 * and a venue name with its profile image. Positions are screen fractions, turned into pixels by
 * multiplying by mScreenWidth or mScreenHeight before each convertTextToTriangleInfo call.
 * Textures kept in fields start null, are fetched by name from texture_list on a call that finds
 * them missing, and are drawn from the next call on.
 */
package com.bravivex.actif;

import com.bravivex.lib.CoreRender;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.util.Calendar;

/**
 * Reads and writes the screen size, offsets, timing and texture_list members it inherits from
 * CoreRender.
 */
public class CafeFront extends CoreRender {

	/**
	 * Recomputed each Update as overall_scale minus offset_scale, then set to 0.280 whenever the
	 * clock_label texture is found.
	 */
	float clock_scale;

	TextureObject zikir = null;

	/**
	 * Fetched from texture_list on the first Update that finds it null; Update does not draw it.
	 */
	TextureObject roundrect = null;

	TextureObject zikir_back = null;

	TextureObject clock_wise = null;

	TextureObject action_ball = null;

	TextureObject arrow_down = null;

	TextureObject hour = null;

	TextureObject minute = null;

	TextureObject second = null;

	TextureObject active_event = null;

	TextureObject next_event = null;

	TextureObject backgnd_img_1 = null;

	TextureObject location = null;

	/**
	 * Looked up from the TextManager once action_ball exists; its text length sets the label
	 * width.
	 */
	TextObject action_ball_label = null;

	TextObject active_event_label = null;

	public String waktustr = "";

	public String venue_name = "";

	public String venue_id = "";

	public String locality = "";

	/**
	 * x_zikr_pos and y_zikr_pos are copied into these offsets on every Update.
	 */
	float y_zikr_offset = 0f;

	float x_zikr_offset = 0f;

	float x_zikr_pos = 0f;

	float y_zikr_pos = 0f;

	public boolean zikr_started = false;

	public int tasbih_counter = 0;

	public int tasbih_level = 0;

	private boolean hide_items = false;

	public int display_mode = 0;

	public boolean prefEnglish = true;

	public boolean login_ok = false;

	public boolean reset_animation = false;

	public int display_style = 0;

	/**
	 * Becomes y_pos, and through it y_offset, on every Update.
	 */
	public float top_margin = 0f;

	public boolean second_step = false;

	public int mode = 0;

	/**
	 * Time accumulated for the action ball spin; it wraps to zero at 600, so the derived angle
	 * stays within one turn.
	 */
	float loop_lapsed = 0f;

	public boolean forced_mode = false;

	/**
	 * Shows or hides the bookmark, follow and more buttons together with their three labels.
	 */
	public boolean bookmark_visible = false;

	/**
	 * Written as text into next_event_total on each Update.
	 */
	public int future_event = 0;

	/**
	 * Written as text into active_event_total on each Update.
	 */
	public int ongoing_event = 0;

	/**
	 * Forced to 0.06 on each Update; it is subtracted from overall_scale and shifts xxoffset and
	 * yyoffset.
	 */
	public float offset_scale = 0;
	
	/**
	 * When true, the clock frame stays visible even with clock_theme_enabled set.
	 */
	public boolean inner_label_ontop = false;
	
	/**
	 * When true, the clock frame is hidden unless inner_label_ontop is set.
	 */
	public boolean clock_theme_enabled = false;
		

	/**
	 * Row, in the hand texture's own pixels, that is placed on the dial centre, so the hand turns
	 * about that row; minute_pixel and hour_pixel do the same for their hands.
	 */
	public float second_pixel = 0;

	public float minute_pixel = 0;

	public float hour_pixel = 0;

	/**
	 * Assigned by reference as clock_color's color, with backgnd_color2 as its color2, so changes
	 * to these arrays show on the next Update.
	 */
	public float[] backgnd_color = { 0.75f, 0.75f, 0.75f, 0.75f };

	public float[] backgnd_color2 = { 0.95f, 0.95f, 0, 0.45f };

	/**
	 * When null, the hand is drawn with a fixed RGBA default instead; the same holds for
	 * minute_color and second_color.
	 */
	public float[] hour_color = null;

	public float[] minute_color = null;

	public float[] second_color = null;

	/**
	 * Called with the TextManager that holds the text objects and the time elapsed since the
	 * previous call. It rebuilds geometry in a fixed order: background, location buttons, event
	 * badges, action ball, clock, venue. Each textured item is skipped when its texture is still
	 * missing.
	 */
	@Override
	public void Update(TextManager tm, long lapsed) {

		if (mScreenHeight < mScreenWidth) {
			wpix = mScreenWidth;
			y_pos = (1f - (wpix / mScreenHeight)) / 2f;
			x_pos = 0f;
		}
		// Whatever the branch above set, wpix and y_pos are reassigned here, so the layout uses
		// the screen height and top_margin in either orientation.
		wpix = mScreenHeight;
		y_pos = top_margin;
		offset_scale = 0.06f;
		// move_time grows by lapsed and is clamped at move_max_time.
		move_time += lapsed;
		if (move_time > move_max_time)
			move_time = move_max_time;
		x_offset = x_pos;
		y_offset = y_pos;
		x_zikr_offset = x_zikr_pos;
		y_zikr_offset = y_zikr_pos;

		clock_scale = overall_scale - offset_scale;

		float hwpix = wpix;
		float hpix = mScreenHeight;
		hwpix = wpix;
		hpix = mScreenWidth;
		// Example, 1080 by 1920 pixels: wpix is 1920, so xxoffset is x_offset plus 0.06*1920/2160
		// = 0.0533 and yyoffset is y_offset plus 0.06*1920/3840 = 0.03.
		xxoffset = x_offset + ((offset_scale * wpix) / (2 * mScreenWidth));
		yyoffset = y_offset + ((offset_scale * wpix) / (2 * mScreenHeight));

		if (roundrect == null) {
			roundrect = (TextureObject) texture_list.get("roundrect");
		}

		if (backgnd_img_1 != null) {
			// The drawn width is mScreenWidth*(1+ratio), which reduces to mScreenHeight, centred
			// horizontally. Example, 1080 by 1920: ratio is about 0.778, x is -420 and the width
			// is 1920.
			float screen_ratio = (mScreenHeight-mScreenWidth)/mScreenWidth;
			backgnd_img_1.color = new float[] { 1, 1, 1, 1 };
			backgnd_img_1.convertTextToTriangleInfo(//
					-screen_ratio * mScreenWidth / 2,//
					mScreenHeight * 0f,//
					mScreenWidth*(1f+screen_ratio),//
					mScreenHeight * 1f, //
					backgnd_img_1.s_x,//
					backgnd_img_1.s_y,//
					backgnd_img_1.s_w,//
					backgnd_img_1.s_h,//
					backgnd_img_1.color);
		} else {

			backgnd_img_1 = (TextureObject) texture_list.get("backgnd_img_1");
		}

		if (location !=null)
		{
			// The location texture itself is hidden on every call; its height still positions the
			// three buttons below it.
			location.visible = false;
			location.h = 0.076f;
			location.y = 1f-location.h*1f;
			location.x = 0.02f;
			TextureObject bookmark = (TextureObject) texture_list.get("bookmark");
			if (bookmark !=null) {
				// With location.h at 0.076, the bookmark, follow and more buttons sit at 0.754,
				// 0.599 and 0.444, each 0.15 tall, leaving gaps of 0.005.
				float bookmark_y=0.98f-(location.h+0.15f);
				bookmark.visible =bookmark_visible;
				bookmark.convertTextToTriangleInfo(//
					mScreenWidth*0.0065f,//
					mScreenHeight*(bookmark_y),//
					mScreenWidth*0.2932143f,//
					mScreenHeight*0.15f,//
					bookmark.s_x, bookmark.s_y,						bookmark.s_w ,						bookmark.s_h, bookmark.color);

				// Labels are looked up by name on each call; of the two y assignments, the later
				// one, button y plus 0.04125, is kept.
				TextObject bookmark_label = (TextObject) tm.getObject("bookmark_label");
				if (bookmark_label != null) {
					bookmark_label.visible = bookmark_visible;
					bookmark_label.x = 0.050482146f;
					bookmark_label.y = bookmark_y + 0.0675f;
					bookmark_label.w = (float) 0.20525f;
					bookmark_label.h = (float) 0.060000002f;
					bookmark_label.y = bookmark_y + 0.04125f;
				}
			}
			TextureObject follow = (TextureObject) texture_list.get("follow");
			if (follow != null) {
				float follow_y=0.98f-(0.305f+location.h);
				follow.visible = bookmark_visible;
				follow.convertTextToTriangleInfo(//
					mScreenWidth*0.0065f,//
					mScreenHeight*(follow_y),//
					mScreenWidth*0.2932143f,//
					mScreenHeight*0.15f,//
					follow.s_x, follow.s_y,						follow.s_w ,	follow.s_h, follow.color);

				TextObject label = (TextObject) tm.getObject("follow_label");
				if (label != null) {
					label.visible = bookmark_visible;
					label.x = 0.050482146f;
					label.y = follow_y + 0.0675f;
					label.w = (float) 0.20525f;
					label.h = (float) 0.060000002f;
					label.y = follow_y + 0.04125f;
				}
			}

			TextureObject more = (TextureObject) texture_list.get("more");
			if (more != null) {
				float mode_y=0.98f-(0.460f+location.h);
				more.visible = bookmark_visible;
				more.convertTextToTriangleInfo(//
					mScreenWidth*0.0065f,//
					mScreenHeight*(mode_y),//
					mScreenWidth*0.2932143f,//
					mScreenHeight*0.15f,//
					more.s_x, more.s_y,						more.s_w ,						more.s_h, more.color);

				TextObject label = (TextObject) tm.getObject("more_label");
				if (label != null) {
					label.visible = bookmark_visible;
					label.x = 0.050482146f;
					label.y = mode_y + 0.0675f;
					label.w = (float) 0.20525f;
					label.h = (float) 0.060000002f;
					label.y = mode_y + 0.04125f;
				}
			}
			// Drawn at fixed fractions, 0.52 wide and 0.076 tall near the top of the screen.
			location.convertTextToTriangleInfo(//
					mScreenWidth*0.02f,//
					mScreenHeight*(0.912f),//
					mScreenWidth*0.52f,//
					mScreenHeight*0.076f,
					location.s_x, location.s_y,						location.s_w ,						location.s_h, location.color);
		} else {
			location = (TextureObject) texture_list.get("location");
		}

		if (next_event != null) {
			next_event.visible = true;
			next_event.enabled_animate_angle = false;

			// Badge height scaled by width over height keeps it square in pixels. Example, 1080 by
			// 1920: new_h is 0.073125.
			float new_h = 0.13f * mScreenWidth / mScreenHeight;
			// Example, 1080 by 1920: new_y is 1 - 2.2*0.073125 = 0.839.
			float new_y = 1f - (1.2f * new_h + new_h);

			TextObject next_event_label = (TextObject) tm.getObject("next_event_label");
			if (next_event_label != null) {
				// The TextManager's screen height is refreshed before each label is positioned.
				tm.mScreenHeight = mScreenHeight;
				next_event_label.x = 0.87950003f;
				next_event_label.y = (new_h * 0.9f / 2f) + new_y;
				next_event_label.w = 0.09099999f;
				// Both labels are 0.4 of the badge height; the name sits above the count.
				next_event_label.h = new_h - new_h * 0.6f;
				
			}

			TextObject next_event_total = (TextObject) tm.getObject("next_event_total");
			if (next_event_total != null) {
				tm.mScreenHeight = mScreenHeight;
				next_event_total.x = 0.89250004f;
				next_event_total.y = ((new_h * 0.2f) / 2f) + new_y;
				next_event_total.w = (0.065f);
				next_event_total.h = new_h - new_h * 0.6f;
				next_event_total.text= String.valueOf(future_event);
			}

			// The pivot is the badge centre: 0.86 plus half of 0.13 gives 0.925.
			next_event.o_x = 0.925f;
			next_event.o_y = ((new_h * 1f) / 2f) + new_y;

			next_event.convertTextToTriangleInfo(//
					(0.86f) * mScreenWidth,//
					new_y * mScreenHeight, //
					0.13f * mScreenWidth,//
					new_h * mScreenHeight, //
					next_event.s_x,//
					next_event.s_y,//
					next_event.s_w,//
					next_event.s_h,//
					next_event.color);

		} else {
			next_event = (TextureObject) texture_list.get("next_event");
		}

		if (active_event != null) {
			active_event.visible = true;
			active_event.enabled_animate_angle = false;

			float new_h = 0.13f * mScreenWidth / mScreenHeight;
			// One spacing of 1.2*new_h below the next-event badge. Example, 1080 by 1920: new_y is
			// 1 - 3.4*0.073125 = 0.751.
			float new_y = 1f - (new_h * 2f * 1.2f + new_h);

			TextObject active_event_label = (TextObject) tm.getObject("active_event_label");
			if (active_event_label != null) {
				tm.mScreenHeight = mScreenHeight;
				active_event_label.x = 0.87950003f;
				active_event_label.y = (new_h * 0.9f / 2f) + new_y;
				active_event_label.w = 0.09099999f;
				active_event_label.h = new_h - new_h * 0.6f;
			}

			TextObject active_event_total = (TextObject) tm.getObject("active_event_total");
			if (active_event_total != null) {
				tm.mScreenHeight = mScreenHeight;
				active_event_total.x = 0.89250004f;
				active_event_total.y = ((new_h * 0.2f) / 2f) + new_y;
				active_event_total.w = (0.065f);
				active_event_total.h = new_h - 0.6f * new_h;
				active_event_total.text = String.valueOf(ongoing_event);
			}

			active_event.o_x = 0.925f;
			active_event.o_y = ((new_h * 1f) / 2f) + new_y;

			active_event.convertTextToTriangleInfo(//
					(0.86f) * mScreenWidth,//
					new_y * mScreenHeight, //
					0.13f * mScreenWidth,//
					new_h * mScreenHeight, //
					active_event.s_x,//
					active_event.s_y,//
					active_event.s_w,//
					active_event.s_h,//
					active_event.color);

		} else {
			active_event = (TextureObject) texture_list.get("active_event");
		}

		if (action_ball != null) {
			// Once login_ok is set the ball is hidden, and Update never sets it visible again.
			if (login_ok)
				action_ball.visible = false;
			float new_h = (0.14f) * mScreenWidth / mScreenHeight;
			float new_x = 0.835f;
			float new_y = 1f - (0.005f + new_h);
			// A ball flagged go_invisible is laid out at the origin instead.
			if (action_ball.go_invisible) {
				new_x = 0;
				new_y = 0;
			}
			if (action_ball_label != null) {
				action_ball_label.visible = action_ball.visible;
				tm.mScreenHeight = mScreenHeight;
				// Examples: one character gives 0.063; two give 0.126, capped to 0.112, so x is
				// 0.07 - 0.056 + 0.835 = 0.849, centred on the ball.
				action_ball_label.w = (action_ball_label.text.length() * 0.063f);
				if (action_ball_label.w > 0.112f)
					action_ball_label.w = 0.112f;
				action_ball_label.x = 0.07f - action_ball_label.w / 2f + new_x;
				action_ball_label.y = (new_h * 0.4f / 2f) + new_y;
				action_ball_label.h = (new_h - (new_h * 0.4f));

				if (arrow_down != null) {
					arrow_down.visible = action_ball.visible;
					// The arrow follows the ball's visibility and, when shown, appears only if the
					// label width is zero, that is, an empty label text.
					if (!action_ball.visible) {
							arrow_down.setInvisible();
						}	
					else {			
						if (action_ball_label.w == 0) {
							arrow_down.visible = true;
						} else
							arrow_down.visible = false;
					}

					float h = (0.5f) * new_h;
					float width = (0.07f);
					float x = new_x + 0.07f - width / 2f;
					float y = (new_h / 2f) + new_y - h / 2f;
					arrow_down.o_x = x + width / 2f;
					arrow_down.o_y = y + h / 2f;
					// Rotated by a quarter turn clockwise about its own centre.
					arrow_down.angle = (float) (-3.141592653589793 / 2f);
					arrow_down.convertTextToTriangleInfo(//
							x * mScreenWidth,//
							y * mScreenHeight, //
							width * mScreenWidth,//
							h * mScreenHeight, //
							arrow_down.s_x,//
							arrow_down.s_y,//
							arrow_down.s_w,//
							arrow_down.s_h,//
							arrow_down.color);

				} else {
					arrow_down = (TextureObject) texture_list.get("arrow_down");
				}
			} else {
				action_ball_label = (TextObject) tm.getObject("action_ball_label");
			}
			// While touch_filtered is set, the pivot and angle are left as they are and the spin
			// timer stops advancing.
			if (!action_ball.touch_filtered) {
				action_ball.o_x = new_x + 0.07f;
				action_ball.o_y = (new_h / 2f) + new_y;
				loop_lapsed += lapsed;
				if (loop_lapsed >= 600f)
					loop_lapsed = 0f;
				// one full turn every 600 time units
				action_ball.angle = loop_lapsed * 3.1415927f * 360f / 600f / 180f;
			}
			action_ball.convertTextToTriangleInfo(//
					new_x * mScreenWidth,//
					new_y * mScreenHeight, //
					0.14f * mScreenWidth,//
					new_h * mScreenHeight, //
					action_ball.s_x,//
					action_ball.s_y,//
					action_ball.s_w,//
					action_ball.s_h,//
					action_ball.color);

		} else {
			action_ball = (TextureObject) texture_list.get("action_ball");
		}

		float hhw = x_offset;
		float hpos_y = y_offset;
		float hours = 0;
		float minutes = 0;
		float seconds = 0;
		// Clock time comes from the device's default calendar and time zone on each call.
		Calendar calendar = Calendar.getInstance();
		hours = calendar.get(Calendar.HOUR_OF_DAY);
		minutes = calendar.get(Calendar.MINUTE);
		seconds = calendar.get(Calendar.SECOND);
		calendar.get(Calendar.MILLISECOND);

		TextureObject clock_label = (TextureObject) texture_list.get("clock_label");
		if (clock_label != null) {
			// Example, 1080 by 1920: inter_space is 0.03, new_w 0.25, new_x 0.095, new_y 0.0334
			// and new_h 0.1406, a 270 by 270 pixel dial.
			float inter_space = get_pixel(0.030f) / mScreenWidth;
			float new_w = (get_pixel(0.280f) / mScreenWidth) - inter_space;
			float new_x = 0.08f + inter_space / 2f;
			float new_y = 0.025f + (0.015f * mScreenWidth / mScreenHeight);
			float new_h = new_w * mScreenWidth / mScreenHeight;
			clock_label.convertTextToTriangleInfo(//
					new_x * mScreenWidth,//
					new_y * mScreenHeight, //
					new_w * mScreenWidth,//
					new_h * mScreenHeight, //
					clock_label.s_x, clock_label.s_y, clock_label.s_w, clock_label.s_h, clock_label.color);

			TextureObject clock_frame = (TextureObject) texture_list.get("clock_frame");
			if (clock_frame != null) {
				if (!clock_theme_enabled) clock_frame.visible=true;
				else clock_frame.visible=false;
				
				if (inner_label_ontop) clock_frame.visible=true;
				
				
				// The frame is 1.25 times the dial width, centred on it. Example: width 0.3125, x
				// 0.095 - 0.03125 = 0.06375.
				inter_space = 1.25f;
				float clock_w = 1f * new_w;
				float clock_w2 = inter_space * clock_w;
				float clock_h = clock_w2 * mScreenWidth / mScreenHeight;
				clock_frame.mScreenWidth = mScreenWidth;
				clock_frame.mScreenHeight = mScreenHeight;
				clock_frame.convertTextToTriangleInfo(//
						(float) (new_x - (clock_w2 - new_w) / 2f) * mScreenWidth,//
						(float) (new_y - (clock_h - new_h) / 2f) * mScreenHeight, //
						clock_w2 * mScreenWidth,//
						clock_h * mScreenHeight,//
						clock_frame.s_x,//
						clock_frame.s_y,//
						clock_frame.s_w,//
						clock_frame.s_h,//
						clock_frame.color);
			}

			TextureObject clock_color = (TextureObject) texture_list.get("clock_color");
			if (clock_color != null) {
				if (!clock_theme_enabled) clock_color.visible=true;
				else clock_color.visible=false;
				clock_color.visible=true;
				// The coloured disc is 1.225 times the dial width, centred in the same way.
				inter_space = 1.225f;
				float clock_w = 1f * new_w;
				float clock_w2 = inter_space * clock_w;
				float clock_h = clock_w2 * mScreenWidth / mScreenHeight;
				clock_color.mScreenWidth = mScreenWidth;
				clock_color.mScreenHeight = mScreenHeight;
				clock_color.color = backgnd_color;
				clock_color.color2 = backgnd_color2;
				clock_color.convertTextToTriangleInfo(//
						(float) (new_x - (clock_w2 - new_w) / 2f) * mScreenWidth,//
						(float) (new_y - (clock_h - new_h) / 2f) * mScreenHeight, //
						clock_w2 * mScreenWidth,//
						clock_h * mScreenHeight,//
						clock_color.s_x,//
						clock_color.s_y,//
						clock_color.s_w,//
						clock_color.s_h,//
						clock_color.color);
			}
			clock_scale = 0.280f;
			TextureObject hour = (TextureObject) texture_list.get("hour");
			if (hour != null) {
				hour.visible = true;
				float scale = 0.65f;
				// The hand length is a fraction of half the dial height; its width follows the
				// texture's aspect ratio.
				float new_scaled_h = scale * new_h / 2f;
				float new_scaled_w = new_scaled_h * (float) (hour.s_ww / hour.s_hh);
				float center_x = new_w / 2f + new_x;
				float new_xx = ((center_x - new_scaled_w / 2f));
				float center_y = new_y + new_h / 2f;
				// Shifts the hand so that the hour_pixel row of its texture lands on the dial
				// centre, which is also its pivot.
				float new_yy = ((center_y - ((hour_pixel / (float) hour.s_hh)) * new_scaled_h));
				hour.o_x = center_x;
				hour.o_y = center_y;
				// Example, 15:30:00: total_hours is 15.5, reduced to 3.5, so the angle is -3.5π/6,
				// about -1.833 radians.
				float total_hours = hours + minutes / 60f + seconds / 3600f;
				if (total_hours >= 12)
					total_hours -= 12;
				hour.angle = -(float) (total_hours * 3.141592653589793 * 360f / (12f)) / 180f;
				hour.mScreenWidth = mScreenWidth;
				hour.mScreenHeight = mScreenHeight;
				if (hour_color != null)
					hour.color = hour_color;
				else
					hour.color = new float[] { 1f, 0.75f, 0f, 0.75f };
				hour.convertTextToTriangleInfo(//
						new_xx * mScreenWidth,//
						new_yy * mScreenHeight, //
						new_scaled_w * mScreenWidth,//
						new_scaled_h * mScreenHeight, //
						hour.s_x,//
						hour.s_y,//
						hour.s_w,//
						hour.s_h,//
						hour.color);

			}

			TextureObject minute = (TextureObject) texture_list.get("minute");
			if (minute != null) {
				minute.visible = true;
				float scale = 0.9f;
				float new_scaled_h = new_h * scale / 2f;
				float new_scaled_w = new_scaled_h * (float) (minute.s_ww / minute.s_hh);
				float center_x = new_w / 2f + new_x;
				float new_xx = ((center_x - new_scaled_w / 2f));
				float center_y = new_y + new_h / 2f;
				float dist_h = minute_pixel / (float) minute.s_hh;
				float new_yy = ((center_y - (dist_h) * new_scaled_h));
				minute.o_x = center_x;
				minute.o_y = center_y;
				float total_minutes = minutes + seconds / 60f;
				// Example, 30 minutes and 0 seconds: -(30*π*6)/180 = -π.
				minute.angle = -(float) (total_minutes * 3.141592653589793 * 360f / 60f) / 180f;
				minute.mScreenWidth = mScreenWidth;
				minute.mScreenHeight = mScreenHeight;
				if (minute_color != null)
					minute.color = minute_color;
				else
					minute.color = new float[] { 1f, 0.85f, 0f, 0.75f };
				minute.convertTextToTriangleInfo(//
						new_xx * mScreenWidth,//
						new_yy * mScreenHeight, //
						new_scaled_w * mScreenWidth,//
						new_scaled_h * mScreenHeight, //
						minute.s_x,//
						minute.s_y,//
						minute.s_w,//
						minute.s_h,//
						minute.color);
			}

			TextureObject second = (TextureObject) texture_list.get("second");
			if (second != null) {
				second.visible = true;
				float scale = 1f;
				float new_scaled_h = new_h * scale / 2f;
				float new_scaled_w = new_scaled_h * (float) (second.s_ww / second.s_hh);
				float center_x = new_x + new_w / 2f;
				float new_xx = ((center_x - new_scaled_w / 2f));
				float center_y = new_y + new_h / 2f;
				float dist_h = second_pixel / (float) second.s_hh;
				float new_yy = ((center_y - (dist_h) * new_scaled_h));
				second.o_x = center_x;
				second.o_y = center_y;
				second.enabled_animate_angle = false;

				second.mScreenWidth = mScreenWidth;
				second.mScreenHeight = mScreenHeight;
				// Whole seconds only, so the hand steps once per second. Example, 15 seconds:
				// -π/2.
				second.angle = (float) (-3.141592653589793f * seconds * 360f / 60f) / 180f;
				if (second_color != null)
					second.color = second_color;
				else
					second.color = new float[] { 1f, 0.5f, 0f, 0.5f };
				second.convertTextToTriangleInfo(//
						new_xx * mScreenWidth,//
						new_yy * mScreenHeight, //
						new_scaled_w * mScreenWidth,//
						new_scaled_h * mScreenHeight, //
						second.s_x,//
						second.s_y,//
						second.s_w,//
						second.s_h,//
						second.color);

			}

		}

		// The flag is cleared on the first Update that sees it set.
		if (reset_animation) {
			reset_animation = false;
		}

		TextureObject venue_name = (TextureObject) texture_list.get("venue_name");
		if (venue_name != null) {

			float new_h = 0.18f;
			// Width follows the texture aspect ratio at height 0.18, capped at 0.9. Example:
			// aspect 6 gives 1.08, so new_h becomes 0.15 and new_w 0.9.
			float new_w = (venue_name.s_w / venue_name.s_h) * new_h;
			if (new_w > 0.9f) {
				new_h = (venue_name.s_h / venue_name.s_w) * 0.9f;
				new_w = 0.9f;
			}

			venue_name.convertTextToTriangleInfo(//
					0.01f * mScreenWidth,//
					0.0075f * mScreenHeight, //
					new_w * mScreenWidth,//
					new_h * mScreenHeight,//
					venue_name.s_x, venue_name.s_y, venue_name.s_w, venue_name.s_h, venue_name.color);

			TextureObject venue_profile_img = (TextureObject) texture_list.get("venue_profile_img");
			if (venue_profile_img != null) {
				venue_profile_img.visible = true;
				// Placed just below the name; a height of 0.25*W/H makes it square in pixels, 0.25
				// of the screen width on a side.
				float img_h = 0.25f * mScreenWidth / mScreenHeight;

				venue_profile_img.convertTextToTriangleInfo(//
						0.015f * mScreenWidth,//
						(new_h + 0.0075f) * mScreenHeight, //
						0.25f * mScreenWidth,//
						img_h * mScreenHeight,//
						venue_profile_img.s_x, venue_profile_img.s_y, venue_profile_img.s_w, venue_profile_img.s_h,
						venue_profile_img.color);
			}

		}

	}

	/**
	 * Scales h by the smaller screen side. Example, 1080 by 1920: get_pixel(0.03) is 32.4 in
	 * either orientation.
	 */
	public float get_pixel(float h) {
		float min_wh = (mScreenWidth < mScreenHeight) ? mScreenWidth : mScreenHeight;
		float f = h * min_wh;
		return f;
	}

}
