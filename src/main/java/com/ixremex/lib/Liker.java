package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.genericScroller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The people who liked a post (LikeActivity): pages of GET_POST_LIKERS, each with a follow button
public class Liker extends genericScroller {
	public int post_ID = 0;

	public Liker(Context acontext, View view, String auserid, String anearby_svr) {
		super(acontext, view, (MyScrollView) view.findViewById(R.id.fragment_scroll_id),
				(LinearLayout) view.findViewById(R.id.big_frame), auserid, anearby_svr);
		init_cmd = BravivexCore.GET_POST_LIKERS;
		list_type = BravivexCore.GET_POST_LIKERS;
		top_scroll = false;
	}

	@Override
	protected boolean firstload_cond() {
		return (!bfirst_loaded && !bloading && post_ID > 0);
	}

	@Override
	protected String getUrl(int cmd, View obj) {
		String url = null;
		switch (cmd) {
			case BravivexCore.GET_POST_LIKERS:
				url = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&post_id=" + String.valueOf(post_ID)
						+ "&mode=" + String.valueOf(mode) + "&id=" + String.valueOf(id_2);
				break;
			case BravivexCore.SET_FOLLOW:
				JSONObject jso = (JSONObject) obj.getTag();
				url = nearby_svr + "apps/sc_functions.php";
				querystr = "function_id=" + String.valueOf(cmd) + "&userid=" + userid + "&profile_id=" + jso.optString("user_id");
				if (!jso.optBoolean("isfollowing"))
					querystr += "&follow=1";
				else
					querystr += "&follow=0";
				break;
		}
		return url;
	}

	@Override
	protected boolean onPreprocess(int cmd, View obj, JSONObject json, boolean first) {
		if (cmd == BravivexCore.GET_POST_LIKERS && json.has("id"))
			id_2 = json.optInt("id");
		return first;
	}

	@Override
	protected void InsertItems(int cmd, View obj, JSONArray json, int index) {
		if (cmd == BravivexCore.SET_FOLLOW) {
			try {
				JSONObject jso = (JSONObject) obj.getTag();
				boolean isfollowing = json.getJSONObject(index).getBoolean("isfollowing");
				jso.put("isfollowing", isfollowing);
				show_follow((Button) obj.findViewById(R.id.follow_id), jso);
				if (isfollowing)
					BravivexApplication.getHelper(context).add_following(jso);
				else
					BravivexApplication.getHelper(context).delete_following(jso);
			} catch (JSONException e) {
			}
		} else
			super.InsertItems(cmd, obj, json, index);
	}

	private void show_follow(Button but, JSONObject jso) {
		if (jso.optBoolean("isfollowing")) {
			but.setBackgroundResource(R.drawable.button_bg_highlight);
			but.setText("FOLLOWING");
		} else {
			but.setBackgroundResource(R.drawable.button_bg_transparent);
			but.setText("+FOLLOW");
		}
	}

	@Override
	protected View InsertLayer(int cmd, JSONObject jso) {
		if (cmd != BravivexCore.GET_POST_LIKERS)
			return null;
		LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = vi.inflate(R.layout.liker_item, null);
		view.setTag(jso);
		AQuery aq = new AQuery(view);
		BitmapAjaxCallback cb = new BitmapAjaxCallback() {
			@Override
			public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				if (bm != null)
					iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
			}
		};
		cb.url(jso.optString("profile_url")).animation(-1).ratio(1);
		aq.id(R.id.profile_img).image(cb);
		aq.id(R.id.tv_displayname).text(jso.optString("nickname"));
		aq.id(R.id.user_login).text("@" + jso.optString("user_login"));
		aq.id(R.id.user_motto).text(jso.optString("user_motto"));
		view.findViewById(R.id.profile_img).setTag(jso);
		view.findViewById(R.id.profile_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JSONObject jso = (JSONObject) v.getTag();
				Intent intent = new Intent(context, UserProfileActivity.class);
				intent.putExtra("userid", userid);
				intent.putExtra("profile_id", jso.optString("user_id"));
				intent.putExtra("edit", jso.optString("user_id").equals(userid));
				context.startActivity(intent);
			}
		});
		final Button but = (Button) view.findViewById(R.id.follow_id);
		if (userid.equals(jso.optString("user_id")))
			but.setVisibility(View.GONE);
		show_follow(but, jso);
		but.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (userid.length() == 0) {
					showMsg("Please Sign-in");
					return;
				}
				but.setBackgroundColor(Color.rgb(0, 0xff, 0));
				if (!do_svr_action(BravivexCore.SET_FOLLOW, view, null, true))
					showMsg("process busy!");
			}
		});
		return view;
	}
}
