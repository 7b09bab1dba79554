package com.ixremex.lib;

import android.content.Context;
import android.util.Log;
import android.widget.VideoView;

import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The signage display of a venue: the azan clock with its scrolling text (GLAzanPlay), the background of each
// prayer phase and the content banners. The hosting activity loads the files; this renderer tells it when:
// 410 (arg1 = phase) a new prayer phase starts, 404 the content may start, 407 (obj {file,duration}) next banner.
public class GLSignageCore extends GLAzanPlay {

	public String venueid = "";
	public String venue_name = "";
	public boolean init_done = false;
	public int get_img = 0;
	public int scroll_type = 0;
	public boolean hide_items = false;

	public boolean ImsakEnabled = true;
	public boolean dhuha_enabled = true;
	public String ActiveAzanStr = "";

	public VideoView videoView = null;
	public boolean allow_backgnd_video = false;
	public boolean setting_back_in_progress = false;

	// content: jarray of {file,duration}, shown full screen or, in reduced_mode, inside the content region
	public JSONArray jarray = null;
	public int content_type = 0;
	public boolean reduced_mode = false;
	public float content_x = 0.0f;
	public float content_y = 0.0f;
	public float content_w = 1.0f;
	public float content_h = 1.0f;
	public boolean display_content = false;

	public int banner_index = -1;
	public float banner_duration = 0.0f;
	public float temp_duration = 0.0f;
	public boolean banner_started = false;
	public String banner_id = "";
	public String fader_id = "";
	public boolean query_request_issued = false;
	public int ioffset = 0;

	// 1 before the azan, 2 azan, 3 until iqamah, 4 solat, 5 otherwise
	public int solat_phase = -1;
	int request_index = 0;
	float azan_duration = 240.0f;

	public GLSignageCore(Context context,String venueid) {
		super(context);
		this.venueid = venueid;
		solatcalc = new DSolatCalc(context);
		ImsakEnabled = mOpenHelper.get_meta_data(venueid, "imsak_enable", "1").equals("1");
		dhuha_enabled = mOpenHelper.get_meta_data(venueid, "dhuha_enable", "1").equals("1");
	}

	String solat_key(String waktu) {
		if ( waktu.equals("Subuh") )
			return "fajr";
		if ( waktu.equals("Zohor") )
			return ( Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ) ? "jumaat" : "zohor";
		if ( waktu.equals("Asar") )
			return "asar";
		if ( waktu.equals("Maghrib") )
			return "maghrib";
		if ( waktu.equals("Isyak") )
			return "isyak";
		return "";
	}

	float prior_to_azan(String key) {
		if ( key.equals("fajr") ) return solatcalc.prior_to_azan_fajr;
		if ( key.equals("zohor") ) return solatcalc.prior_to_azan_zohor;
		if ( key.equals("jumaat") ) return solatcalc.prior_to_azan_jumaat;
		if ( key.equals("asar") ) return solatcalc.prior_to_azan_asar;
		if ( key.equals("maghrib") ) return solatcalc.prior_to_azan_maghrib;
		return solatcalc.prior_to_azan_isyak;
	}

	float time_to_iqomah(String key) {
		if ( key.equals("fajr") ) return solatcalc.time_to_iqomah_fajr;
		if ( key.equals("zohor") ) return solatcalc.time_to_iqomah_zohor;
		if ( key.equals("jumaat") ) return solatcalc.time_to_iqomah_jumaat;
		if ( key.equals("asar") ) return solatcalc.time_to_iqomah_asar;
		if ( key.equals("maghrib") ) return solatcalc.time_to_iqomah_maghrib;
		return solatcalc.time_to_iqomah_isyak;
	}

	float solat_time(String key) {
		if ( key.equals("fajr") ) return solatcalc.solat_time_fajr;
		if ( key.equals("zohor") ) return solatcalc.solat_time_zohor;
		if ( key.equals("jumaat") ) return solatcalc.solat_time_jumaat;
		if ( key.equals("asar") ) return solatcalc.solat_time_asar;
		if ( key.equals("maghrib") ) return solatcalc.solat_time_maghrib;
		return solatcalc.solat_time_isyak;
	}

	int get_phase() {
		String next_key = solat_key(solatcalc.WaktuStr);
		if ( next_key.length() > 0 && solatcalc.time2solat > 0 && solatcalc.time2solat <= prior_to_azan(next_key) )
			return 1;

		String prev_key = solat_key(solatcalc.LapseStr);
		if ( prev_key.length() > 0 && solatcalc.lapse_time >= 0 ) {
			if ( solatcalc.lapse_time < azan_duration )
				return 2;
			if ( solatcalc.lapse_time < time_to_iqomah(prev_key) )
				return 3;
			if ( solatcalc.lapse_time < time_to_iqomah(prev_key) + solat_time(prev_key) )
				return 4;
		}
		return 5;
	}

	@Override
	protected void init_texture() {
		super.init_texture();

		if ( tm_created ){
			TextObject name_label = new TextObject(venue_name, new float[]{1.0f,1.0f,1.0f,0.9f});
			name_label.x = 0.02f;
			name_label.y = 0.93f;
			name_label.w = 0.5f;
			name_label.h = 0.05f;
			name_label.z_order = 4;
			name_label.visible = true;
			tm.addText("venue_name", name_label);
		}
	}

	@Override
	protected void child_update(long present_time_millis,long delta_millis) {
		if ( solatcalc != null ){
			solatcalc.ImsakEnabled = ImsakEnabled;
			solatcalc.dhuha_enabled = dhuha_enabled;
		}

		super.child_update(present_time_millis, delta_millis);

		if ( solatcalc == null || !init_done )
			return;

		if ( solatazanplay != null && solatazanplay.ActiveAzanStr.length() > 0 )
			ActiveAzanStr = solatazanplay.ActiveAzanStr;
		else
			ActiveAzanStr = solatcalc.WaktuStr;

		tm.putText("venue_name", venue_name);

		int phase = get_phase();
		if ( phase != solat_phase ){
			Log.d("signage", "phase:" + phase + " " + ActiveAzanStr);
			solat_phase = phase;
			if ( phase != 5 ){
				display_content = false;
				hide_items = false;
				query_request_issued = false;
			}
			PostMessage(410, null, phase);
		}

		if ( phase != 5 || jarray == null || jarray.length() == 0 || content_type != 0 )
			return;

		if ( !display_content ){
			if ( !query_request_issued ){
				query_request_issued = true;
				PostMessage(404);
			}
			return;
		}

		if ( banner_started ){
			banner_started = false;
			query_request_issued = false;
			banner_index = request_index;
			show_banner();
		}

		temp_duration -= (float) delta_millis;
		if ( temp_duration <= 0 && !query_request_issued ){
			request_index = (banner_index + 1) % jarray.length();
			try {
				JSONObject item = jarray.getJSONObject(request_index);
				query_request_issued = true;
				get_img++;
				PostMessage(407, item);
			} catch (JSONException e) {
				banner_index = request_index;
			}
		}
	}

	// slides the new banner in and the previous one out; over the clock while hide_items
	void show_banner() {
		float x = 0.0f, y = 0.0f, w = 1.0f, h = 1.0f;
		if ( reduced_mode ){
			x = content_x;
			y = 1.0f - (content_y + content_h);
			w = content_w;
			h = content_h;
		}

		TextureObject banner = sceneSprite.texture_list.get(banner_id);
		if ( banner != null ){
			banner.z_order = ( hide_items && !reduced_mode ) ? 6 : -1;
			banner.visible = true;
			banner.convertTextToTriangleInfo(x * mScreenWidth, y * mScreenHeight, w * mScreenWidth, h * mScreenHeight,
					banner.s_x, banner.s_y, banner.s_w, banner.s_h, banner.color);
		}

		TextureObject fader = sceneSprite.texture_list.get(fader_id);
		if ( fader != null && fader != banner ){
			fader.convertTextToTriangleInfo((x + w) * mScreenWidth, y * mScreenHeight, w * mScreenWidth, h * mScreenHeight,
					fader.s_x, fader.s_y, fader.s_w, fader.s_h, fader.color);
			fader.setInvisible();
		}
	}
}
