/*
 * Shows a scrolling list of a venue's members (command 41, set as init_cmd) or of likers (command
 * 40), inflating one row per JSON record, and lets the viewer follow users and, when permitted,
 * change a member's status. Each row view carries its record JSONObject as tag, and the name,
 * picture and button handlers all share that object, so values the reply handling writes into it
 * are seen by later clicks. Clicks go out through do_server_action or do_svr_action, getUrl builds
 * the request for each command, and InsertItems applies the reply to the clicked row. An id taken
 * from command 3 replies steers paging through id_2 and mode.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.baseScroller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the baseScroller hooks for URL building, row creation, reply handling and paging. The
 * public fields venueid, my_user_member_status, my_user_level and venue_type_id are read when
 * requests are built or rows are created, so callers set them beforehand.
 */
public class VenueMemberView extends baseScroller {
	static final String site = "apps";
	static final String TAG = "MYMASJID";
	/**
	 * Id from the last command 3 reply. It stays 0 until such a reply arrives, which keeps
	 * onReachBottom on mode 0.
	 */
	private int id_2 = 0;

	public String venueid = "";
	/**
	 * Row status buttons get a click handler only when this is 2 or my_user_level is 10; otherwise
	 * they show a label and nothing else.
	 */
	public int my_user_member_status = 0;
	public int my_user_level = 0;
	/**
	 * Picks the status dialog: 2 gives restaurant roles, 1 or 7 give masjid roles, and any other
	 * value gives the generic list.
	 */
	public int venue_type_id = 0;

	/**
	 * Follow clicks set this to 19 just before passing it to do_server_action.
	 */
	private int command_type = 0;
	/**
	 * Holds the most recent status dialog so its item listener can dismiss it; each new dialog
	 * replaces it.
	 */
	private AlertDialog statusDialog;
	/**
	 * Base prefix that getUrl joins to script paths by plain concatenation, so it needs its own
	 * trailing slash: a base "S/" gives "S/apps/sc_functions.php".
	 */
	protected String nearby_svr;

	public VenueMemberView(Context context, View popup,
			String userid, String nearbyurl) {
		// The popup must contain R.id.fragment_scroll_id and R.id.big_frame; both are handed to
		// the base class together with the user id.
		super(context, popup, (MyScrollView) popup
				.findViewById(R.id.fragment_scroll_id),
				(LinearLayout) popup.findViewById(R.id.big_frame), userid,
				"id", true, true, true);
		top_scroll = false;
		init_cmd = 41;
		nearby_svr = nearbyurl;
	}

	@Override
	protected void onReachBottom(int cmd) {
		// cmd is ignored. mode becomes 0 until a command 3 reply has set id_2, then 2, and getUrl
		// sends both mode and id_2 with the next 40 or 41 request.
		if (id_2 == 0)
			mode = 0;
		else
			mode = 2;
	}

	@Override
	protected boolean firstload_cond() {
		// venueid starts as "" rather than null, so only an explicit null blocks the first load;
		// nothing may be loaded or loading yet.
		return (!bfirst_loaded && !bloading && venueid != null && userid != null);
	}

	@Override
	protected String getUrl(int cmd, View obj) {
		// Returns null for any command not listed below. Besides the URL it fills the inherited
		// querystr; for 41 with mode 0 and id_2 0 that is
		// "function_id=41&userid=U&venueid=V&mode=0&id=0".
		String url = null;
		boolean bfollow = false;
		switch (cmd) {
		case 41:
		case 40:
			url = nearby_svr + site + "/sc_functions.php";
			querystr = "function_id=" + String.valueOf(cmd) + "&userid="
					+ userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id_2);
			break;
		case 59:
			url = nearby_svr + site + "/sc_functions.php";
			// Commands 59, 85 and 19 need obj to be a row view whose tag is its record JSONObject;
			// a null obj or a tag of another type throws here.
			JSONObject _jso = (JSONObject) obj.getTag();
			querystr = "function_id=" + String.valueOf(59) + "&userid="
					+ userid + "&profile_id="
					+ _jso.optString("user_id");
			// new_member_status is the code the status dialog wrote into the tag just before this
			// request. A masjid "Imam" pick, for example, appends "&member_status=10&venueid=V".
			querystr += "&member_status="+_jso.optString("new_member_status");
			querystr += "&venueid="+venueid;
			break;
		case 85:
			// Follow requests go to the cafe script instead of the site path used by the other
			// commands.
			url = nearby_svr + "cafe/sc_functions.php";
			_jso = (JSONObject) obj.getTag();
			bfollow = _jso.optBoolean("isfollowing");
			querystr = "function_id=" + String.valueOf(85) + "&userid="
					+ userid + "&profile_id="
					+ _jso.optString("user_id");

			// Asks for the opposite of the tag's current state: a false or missing isfollowing
			// sends follow=1, true sends follow=0.
			if (!bfollow)
				querystr += "&follow=1";
			else
				querystr += "&follow=0";
			break;
		case 19:
			_jso = (JSONObject) obj.getTag();
			// Same toggle as command 85, but sent to the site script.
			bfollow = _jso.optBoolean("isfollowing");
			url = nearby_svr + site + "/sc_functions.php";
			querystr = "function_id=" + String.valueOf(19) + "&userid="
					+ userid + "&profile_id="
					+ _jso.optString("user_id");

			if (!bfollow)
				querystr += "&follow=1";
			else
				querystr += "&follow=0";

			break;

		}

		return url;
	}

	@Override
	protected void InsertItems(int cmd, View mainlayout, JSONArray jsonArray,
			int n) {
		// n indexes the reply record for this row in jsonArray, and mainlayout is the row view
		// whose tag is the record.
		switch (cmd) {
		case 59:
			try {
				JSONObject jso;
				jso = ((JSONObject) mainlayout.getTag());
				// The confirmed status is copied into the tag so the next dialog preselects it. A
				// reply without member_status throws here and leaves both the label and the tag
				// unchanged.
				int member_status = jsonArray.getJSONObject(n).getInt("member_status");
				jso.put("member_status", member_status);
				// Same code-to-label table as the 41 rows in InsertLayer: for example 5 becomes
				// "Sub-Admin", and any unlisted code, 0 included, becomes "Normal".
				if (member_status == 2) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Admin");
				} else if (member_status == 4) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Member");
				} else if (member_status == 1) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Requesting");
				} else if (member_status == 5) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Sub-Admin");
				} else if (member_status == 9) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Owner");
				} else if (member_status == 8) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Cashier");
				} else if (member_status == 7) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Waiter");
				} else if (member_status == 10) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Imam");
				} else if (member_status == 12) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Bilal");
				} else if (member_status == 11) {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Comittee");
				} else {
					((Button) mainlayout.findViewById(R.id.status_id))
							.setText("Normal");
				}
			} catch (JSONException e) {

			}
			break;
		case 41:
		case 40:
			// List replies are left to the base handler.
			super.InsertItems(cmd, mainlayout, jsonArray, n);
			break;
		case 85:
			try {
				// requested comes from the reply, but the following state comes from the tag. A
				// row already marked as following keeps FOLLOWING whatever requested says. Either
				// branch sets a drawable background, which replaces the green colour set on click.
				boolean requested = jsonArray.getJSONObject(n).getBoolean(
						"requested");
				JSONObject jso;
				jso = ((JSONObject) mainlayout.getTag());
				jso.put("requested", requested);
				boolean isfollowing = jso.getBoolean("isfollowing");
				Button btn = (Button) mainlayout.findViewById(R.id.follow_id);
				if (isfollowing) {
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					btn.setText("FOLLOWING");
				} else {
					btn.setBackgroundResource(R.drawable.button_bg_transparent);
					if (requested) {
						btn.setText("REQUESTED");
					} else {

						if (jso.getInt("user_mode") == 1) {
							btn.setText("+REQUEST");
						} else {
							btn.setText("+FOLLOW");
						}
					}
				}
			} catch (JSONException e) {

			}
			break;
		case 19:
			try {
				AQuery aq = new AQuery(mainlayout);

				// The reply's isfollowing decides the label and is written back into the tag, so
				// the next click asks for the opposite. The same record is then added to or
				// removed from the helper's following store.
				boolean isfollowing = jsonArray.getJSONObject(n).getBoolean(
						"isfollowing");
				Button btn = (Button) mainlayout.findViewById(R.id.follow_id);
				if (isfollowing) {
					btn.setBackgroundResource(R.drawable.button_bg_highlight);
					btn.setText("FOLLOWING");
					JSONObject jso = (JSONObject) mainlayout.getTag();
					jso.put("isfollowing", true);
					BravivexApplication.getHelper(context).add_following(jso);
				} else {
					btn.setBackgroundResource(R.drawable.button_bg_transparent);
					JSONObject jso = (JSONObject) mainlayout.getTag();
					if (jso.getInt("user_mode") == 1) {
						btn.setText("+REQUEST");
					} else {
						btn.setText("+FOLLOW");
					}
					jso.put("isfollowing", false);
					BravivexApplication.getHelper(context)
							.delete_following(jso);
				}
			} catch (JSONException e) {

			}
			break;
		default:
			super.InsertItems(cmd, mainlayout, jsonArray, n);
			break;
		}
	}

	@Override
	protected boolean onPreprocess(int cmd, View obj, JSONObject jsonObject,
			boolean bfirst) {

		// Only command 3 is handled. If its reply lacks "id", getInt throws before either
		// assignment, so both id_2 and bfirst keep their previous values.
		switch (cmd) {
		case 3:
			try {
				id_2 = jsonObject.getInt("id");
				if (!bfirst)
					bfirst = true;

			} catch (JSONException e) {
			}

			break;
		}
		return bfirst;
	}

	@Override
	protected void onPostAction(int cmd, final View obj, boolean error) {
		// Adds nothing to the base behaviour.
		super.onPostAction(cmd, obj, error);
	}

	protected void setRestaurantMemberRestaurant(final View obj) {
		// Restaurant roles. Dialog positions 0 to 6 send the codes 2, 4, 0, 5, 7, 8 and 9. The
		// tag's member_status changes only when the 59 reply reaches InsertItems, not when an item
		// is picked.
		final JSONObject jso = (JSONObject) obj.getTag();
		CharSequence[] seq = { " Admin ", " Member ", " Non-Member ",
				" Sub-Admin ", " Waiter ", " Cashier ", " Owner " };

		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setTitle("Change Member Status?");
		// optInt yields 0 for a missing member_status, which preselects " Non-Member ". A status
		// of 7, for example, preselects position 4, " Waiter ".
		int status = jso.optInt("member_status");
		// any status not listed preselects the last entry
		int iacc = 6;
		if (status == 2)
			iacc = 0;
		else if (status == 4)
			iacc = 1;
		else if (status == 5)
			iacc = 3;
		else if (status == 0)
			iacc = 2;
		else if (status == 9)
			iacc = 6;
		else if (status == 8)
			iacc = 5;
		else if (status == 7)
			iacc = 4;
		bld.setSingleChoiceItems(seq, iacc,
				new DialogInterface.OnClickListener() {

					// Any pick sends a 59 request at once, even re-picking the current role, and
					// then dismisses the dialog through statusDialog.
					public void onClick(DialogInterface dialog, int item) {

						switch (item) {
						case 0:
							try {
								jso.put("new_member_status", 2);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}

							break;
						case 1:
							try {
								jso.put("new_member_status", 4);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 2:
							try {
								jso.put("new_member_status", 0);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						case 3:
							try {
								jso.put("new_member_status", 5);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 4:
							try {
								jso.put("new_member_status", 7);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 5:
							try {
								jso.put("new_member_status", 8);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 6:
							try {
								jso.put("new_member_status", 9);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						}
						statusDialog.dismiss();
					}
				});
		statusDialog = bld.create();
		statusDialog.show();
	}

	protected void setMemberStatus(final View obj) {
		JSONObject jso = (JSONObject) obj.getTag();
		// The row's JSON is read by each dialog itself, so only venue_type_id decides which role
		// list is shown.
		switch (venue_type_id) {
		case 2:
			setRestaurantMemberRestaurant(obj);
			break;
		case 1:
		case 7:
			setMasjidMemberStatus(obj);
			break;
		default:
			setOtherMemberStatus(obj);
			break;

		}
	}

	protected void setOtherMemberStatus(final View obj) {
		// Generic roles. Positions map to 2, 4, 0, 5, 11, 8 and 9; this differs from the
		// restaurant list only at position 4, where Comittee (11) replaces Waiter (7).
		final JSONObject jso = (JSONObject) obj.getTag();
		CharSequence[] seq = { " Admin ", " Member ", " Non-Member ",
				" Sub-Admin ", " Comittee ", " Cashier ", " Owner " };

		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setTitle("Change Member Status?");
		// A status of 11, for example, preselects position 4, " Comittee ".
		int status = jso.optInt("member_status");
		// any status not listed preselects the last entry
		int iacc = 6;
		if (status == 2)
			iacc = 0;
		else if (status == 4)
			iacc = 1;
		else if (status == 5)
			iacc = 3;
		else if (status == 0)
			iacc = 2;
		else if (status == 9)
			iacc = 6;
		else if (status == 8)
			iacc = 5;
		else if (status == 11)
			iacc = 4;
		bld.setSingleChoiceItems(seq, iacc,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {

						switch (item) {
						case 0:
							try {
								jso.put("new_member_status", 2);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}

							break;
						case 1:
							try {
								jso.put("new_member_status", 4);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 2:
							try {
								jso.put("new_member_status", 0);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						case 3:
							try {
								jso.put("new_member_status", 5);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						case 4:
							try {
								jso.put("new_member_status", 11);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}

							break;
						case 5:
							try {
								jso.put("new_member_status", 8);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 6:
							try {
								jso.put("new_member_status", 9);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						}
						statusDialog.dismiss();
					}
				});
		statusDialog = bld.create();
		statusDialog.show();
	}

	protected void setMasjidMemberStatus(final View obj) {
		// Masjid roles. Positions map to 2, 4, 0, 5, 10, 11 and 12. Owner, Cashier and Waiter are
		// not offered, so a member holding 7, 8 or 9 opens with " Bilal " preselected.
		final JSONObject jso = (JSONObject) obj.getTag();
		CharSequence[] seq = { " Admin ", " Member ", " Non-Member ",
				" Sub-Admin ", " Imam ", " Comittee ",
				" Bilal " };

		AlertDialog.Builder bld = new AlertDialog.Builder(context);
		bld.setTitle("Change Member Status?");
		int status = jso.optInt("member_status");
		// any status not listed preselects the last entry
		int iacc = 6;
		if (status == 2)
			iacc = 0;
		else if (status == 4)
			iacc = 1;
		else if (status == 5)
			iacc = 3;
		else if (status == 0)
			iacc = 2;
		else if (status == 10)
			iacc = 4;
		else if (status == 11)
			iacc = 5;
		else if (status == 12)
			iacc = 6;
		bld.setSingleChoiceItems(seq, iacc,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int item) {

						switch (item) {
						case 0:
							try {
								jso.put("new_member_status", 2);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}

							break;
						case 1:
							try {
								jso.put("new_member_status", 4);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 2:
							try {
								jso.put("new_member_status", 0);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						case 3:
							try {
								jso.put("new_member_status", 5);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						case 4:
							try {
								jso.put("new_member_status", 10);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}

							break;
						case 5:
							try {
								jso.put("new_member_status", 11);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;
						case 6:
							try {
								jso.put("new_member_status", 12);
								do_server_action(59, obj, null);

							} catch (JSONException e) {

							}
							break;

						}
						statusDialog.dismiss();
					}
				});
		statusDialog = bld.create();
		statusDialog.show();
	}

	@Override
	protected View InsertLayer(int cmd, final JSONObject jsonObj) {
		// Returns null for any command other than 40 and 41. A JSONException inside either case is
		// swallowed, and the row is returned with whatever was filled in before the failing read.
		View ll = null;
		switch (cmd) {
		case 40:// liker
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ll = li.inflate(R.layout.liker_item, null);

			ll.setTag(jsonObj);
			AQuery aq = new AQuery(ll);

			try {
				BitmapAjaxCallback bmpcb = new BitmapAjaxCallback() {

					@Override
					public void callback(String url, ImageView iv,
							Bitmap bitmap, AjaxStatus status) {

						// square pictures are shown as circles
						if (bitmap != null && bitmap.getHeight() == bitmap.getWidth()) {
							// The corner radius is half the width, so a 200 by 200 picture gets
							// radius 100. Non-square or null bitmaps are passed to the ImageView
							// unchanged.
							Bitmap bitmapround = GLClockDesign
									.getRoundedCornerBitmap(bitmap,
											bitmap.getWidth() / 2);
							iv.setImageBitmap(bitmapround);
						} else {
							iv.setImageBitmap(bitmap);

						}
					}

				};
				bmpcb.url(jsonObj.getString("profile_url")).animation(-1)
						.ratio(1);
				aq.id(R.id.profile_img).image(bmpcb);

				aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
				aq.id(R.id.user_login)
						.text("@" + jsonObj.getString("user_login"));
				aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));
				TextView tv = (TextView) ll.findViewById(R.id.tv_displayname);
				tv.setTag(jsonObj);
				// Name and picture clicks open UserProfileActivity for the row's user_id, with
				// edit true only for the viewer's own id. If user_id is missing, the error is
				// logged and the activity still starts without profile_id or edit.
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONObject jsonObject1 = (JSONObject) v.getTag();
						Intent intent = new Intent(context,
								UserProfileActivity.class);

						try {
							intent.putExtra("userid", userid);
							intent.putExtra("profile_id",
									jsonObject1.getString("user_id"));

							if (jsonObject1.getString("user_id").equals(userid))
								intent.putExtra("edit", true);
							else {
								intent.putExtra("edit", false);
							}

						} catch (JSONException e) {
							Log.d("SC", e.getMessage());
						}
						context.startActivity(intent);
					}

				});

				ll.findViewById(R.id.profile_img).setTag(jsonObj);
				ll.findViewById(R.id.profile_img).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								JSONObject jsonObject1 = (JSONObject) v
										.getTag();
								Intent intent = new Intent(context,
										UserProfileActivity.class);

								try {
									intent.putExtra("userid", userid);
									intent.putExtra("profile_id",
											jsonObject1.getString("user_id"));

									if (jsonObject1.getString("user_id")
											.equals(userid))
										intent.putExtra("edit", true);
									else {
										intent.putExtra("edit", false);
									}

								} catch (JSONException e) {
									Log.d("SC", e.getMessage());
								}
								context.startActivity(intent);
							}

						});

				// The viewer's own row hides the follow button, but its label and click handler
				// are still set.
				Button followBtn = (Button) ll.findViewById(R.id.follow_id);
				if (userid.equals(jsonObj.getString("user_id"))) {
					followBtn.setVisibility(View.GONE);
				}

				// Rows already followed are recorded in the helper's following store while the
				// rows are built, not only after a follow reply. A pending request shows REQUESTED
				// on the highlighted background.
				if (jsonObj.getBoolean("isfollowing")) {
					followBtn.setBackgroundResource(R.drawable.button_bg_highlight);
					followBtn.setText("FOLLOWING");
					BravivexApplication.getHelper(context).add_following(
							jsonObj);
				} else {
					followBtn
							.setBackgroundResource(R.drawable.button_bg_transparent);
					if (jsonObj.getBoolean("requested")) {
						followBtn
								.setBackgroundResource(R.drawable.button_bg_highlight);
						followBtn.setText("REQUESTED");
					} else {
						if (jsonObj.getInt("user_mode") == 1) {
							followBtn.setText("+REQUEST");
						} else {
							followBtn.setText("+FOLLOW");
						}
					}
				}
				// The button's tag is the row view, so the handler reaches the record through two
				// getTag calls, and InsertItems receives the row as mainlayout.
				followBtn.setTag(ll);
				followBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// An empty userid means the viewer is not signed in. Clicks are also
						// ignored while a load is running or before data has loaded.
						if (userid.length() == 0) {
							showMsg("Please sign-in");
							return;
						}

						if (!bloading && data_loaded) {
							View mainlayout = (View) v.getTag();
							JSONObject jsonobj2 = (JSONObject) mainlayout
									.getTag();
							command_type = 19;

							// The green colour is immediate feedback; InsertItems replaces it with
							// a drawable when the reply arrives.
							followBtn.setBackgroundColor(Color.rgb(0, 255, 0));

							// private profiles need a follow request instead of a direct follow
							if (jsonobj2.optInt("user_mode") == 1
									&& !jsonobj2.optBoolean("isfollowing")) {
								((Button) v).setText("REQUESTING");
								// The busy message is shown when the base refuses to start the
								// action.
								if (!do_svr_action(85, mainlayout, null, true))
									showMsg("process busy!");
							} else {
								if (!do_server_action(command_type,
										mainlayout, null))
									showMsg("process busy!");
							}
						}
					}
				});
			} catch (JSONException e) {

			}
			break;
		// The member row builds on the same fields as the liker row, plus a status button labelled
		// from member_status.
		case 41:
			li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ll = li.inflate(R.layout.venue_member_item, null);

			ll.setTag(jsonObj);
			aq = new AQuery(ll);

			try {
				// member_status is read first, so a record without it throws here and the row
				// keeps only its inflated defaults.
				int member_status = jsonObj.getInt("member_status");

				// AQuery loads the picture with memory and file caching, a target width of 200, no
				// fallback or preset, and Float.MAX_VALUE as the ratio, which AQuery uses to keep
				// the picture's own aspect ratio.
				aq.id(R.id.profile_img).progress(null).image(
						jsonObj.getString("profile_url"), true, true,200,
						0, null, -1, Float.MAX_VALUE);
				aq.id(R.id.tv_displayname).text(jsonObj.getString("nickname"));
				aq.id(R.id.user_login)
						.text("@" + jsonObj.getString("user_login"));
				aq.id(R.id.user_motto).text(jsonObj.getString("user_motto"));

				if (member_status == 2) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Admin");
				} else if (member_status == 4) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Member");
				} else if (member_status == 1) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Requesting");
				} else if (member_status == 5) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Sub-Admin");
				} else if (member_status == 9) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Owner");
				} else if (member_status == 8) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Cashier");
				} else if (member_status == 7) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Waiter");
				} else if (member_status == 10) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Imam");
				} else if (member_status == 12) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Bilal");
				} else if (member_status == 11) {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Comittee");
				} else {
					((Button) ll.findViewById(R.id.status_id))
							.setText("Normal");
				}
				// only admins may change another member's status
				if (my_user_member_status == 2 || my_user_level == 10) {
					((Button) ll.findViewById(R.id.status_id)).setTag(ll);
					((Button) ll.findViewById(R.id.status_id))
							.setOnClickListener(new View.OnClickListener() {

								// The button's tag is the row view, and setMemberStatus reads the
								// record from that row's tag.
								public void onClick(View v) {
									View mainlayout = (View) v.getTag();
									setMemberStatus(mainlayout);
								}

							});
				}

				TextView tv = (TextView) ll.findViewById(R.id.tv_displayname);
				tv.setTag(jsonObj);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						JSONObject jsonObject1 = (JSONObject) v.getTag();
						Intent intent = new Intent(context,
								UserProfileActivity.class);

						try {
							intent.putExtra("userid", userid);
							intent.putExtra("profile_id",
									jsonObject1.getString("user_id"));

							if (jsonObject1.getString("user_id").equals(userid))
								intent.putExtra("edit", true);
							else {
								intent.putExtra("edit", false);
							}

						} catch (JSONException e) {
							Log.d("SC", e.getMessage());
						}
						context.startActivity(intent);
					}

				});

				ll.findViewById(R.id.profile_img).setTag(jsonObj);
				ll.findViewById(R.id.profile_img).setOnClickListener(
						new View.OnClickListener() {

							public void onClick(View v) {
								JSONObject jsonObject1 = (JSONObject) v
										.getTag();
								Intent intent = new Intent(context,
										UserProfileActivity.class);

								try {
									intent.putExtra("userid", userid);
									intent.putExtra("profile_id",
											jsonObject1.getString("user_id"));

									if (jsonObject1.getString("user_id")
											.equals(userid))
										intent.putExtra("edit", true);
									else {
										intent.putExtra("edit", false);
									}

								} catch (JSONException e) {
									Log.d("SC", e.getMessage());
								}
								context.startActivity(intent);
							}

						});

				Button followBtn = (Button) ll.findViewById(R.id.follow_id);
				// As in the liker row, the viewer's own row hides the follow button.
				if (userid.equals(jsonObj.getString("user_id"))) {
					followBtn.setVisibility(View.GONE);
				}

				if (jsonObj.getBoolean("isfollowing")) {
					followBtn.setBackgroundResource(R.drawable.button_bg_highlight);
					followBtn.setText("FOLLOWING");
					BravivexApplication.getHelper(context).add_following(
							jsonObj);
				} else {
					followBtn
							.setBackgroundResource(R.drawable.button_bg_transparent);
					if (jsonObj.getBoolean("requested")) {
						followBtn
								.setBackgroundResource(R.drawable.button_bg_highlight);
						followBtn.setText("REQUESTED");
					} else {
						if (jsonObj.getInt("user_mode") == 1) {
							followBtn.setText("+REQUEST");
						} else {
							followBtn.setText("+FOLLOW");
						}
					}
				}
				// Same follow handling as the liker row: the row view is the tag, an empty userid
				// asks for sign-in, user_mode 1 without following goes through 85, and everything
				// else goes through 19.
				followBtn.setTag(ll);
				followBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (userid.length() == 0) {
							showMsg("Please sign-in");
							return;
						}

						if (!bloading && data_loaded) {
							View mainlayout = (View) v.getTag();
							JSONObject jsonobj2 = (JSONObject) mainlayout
									.getTag();
							command_type = 19;

							followBtn.setBackgroundColor(Color.rgb(0, 255, 0));

							// private profiles need a follow request instead of a direct follow
							if (jsonobj2.optInt("user_mode") == 1
									&& !jsonobj2.optBoolean("isfollowing")) {
								((Button) v).setText("REQUESTING");
								if (!do_svr_action(85, mainlayout, null, true))
									showMsg("process busy!");
							} else {
								if (!do_server_action(command_type,
										mainlayout, null))
									showMsg("process busy!");
							}
						}
					}
				});
			} catch (JSONException e1) {

			}
			break;

		}

		return ll;
	}

	@Override
	public void LocationChanged(Location currentlocation) {
		// The location is always stored, but only the first call resets the loaded flags and runs
		// firstLoad. Clearing bfirst_loaded matters because firstload_cond refuses to load while
		// it is true.
		mCurrentLocation = currentlocation;
		Log.d("ws", "LocationChanged");
		if (!location_changed_loaded) {
			location_changed_loaded = true;
			bfirst_loaded = false;
			data_loaded = false;
			Log.d("ws", "LocationChanged.1");
			firstLoad();
			Log.d("ws", "LocationChanged.2");
		}
	}

}
