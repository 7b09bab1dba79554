/*
 * Builds a location-based feed on top of genericScroller that switches between two server lists.
 * Command 31 shows one venue card per item, and command 20 shows posts or venues in rows of up to
 * three image tiles. The base class drives loading, while this class supplies the request query
 * from the current location, builds views from each JSON item and reacts to completion. Nothing
 * can load until LocationChanged stores a location, because firstload_cond and getUrl both depend
 * on mCurrentLocation. The two header tabs from InsertTitle share list_type, last_index and the
 * highlighted tab in ll_linear with onPostAction.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.genericScroller;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPost extends genericScroller {
    /**
     * Header tab currently drawn as selected; tab clicks and onPostAction repaint it in the normal
     * colour before pointing it at another tab.
     */
    private LinearLayout ll_linear = null;

    /**
     * The nearby_svr argument only reaches the superclass; the field is overwritten below with the
     * application helper's main server, so every URL built in getUrl uses that server.
     */
    public NearbyPost(Context context, View viewToLoad, String auserid,String nearby_svr) {
        super(context, viewToLoad, (MyScrollView) viewToLoad.findViewById(R.id.fragment_scroll_id),
                (LinearLayout) viewToLoad.findViewById(R.id.big_frame), auserid,nearby_svr);
        // The listener is empty, so scroll events trigger no extra work in this class.
        myScrollView.setOnScrollViewListener(new MyScrollView.OnScrollViewListener() {
            @Override
            public void onScrollChanged(MyScrollView v, int l, int t, int oldl, int oldt) {
            }

        });

        this.nearby_svr = BravivexApplication.getHelper(context.getApplicationContext()).get_main_svr();
        // Sets init_cmd to 31, the venue-card command that InsertLayer builds views for.
        init_cmd = 31;
    }

    @Override
    protected boolean firstload_cond() {
        // A first load may start only once, not while a request is running, and only after a
        // location has been received.
        return (!bfirst_loaded && !bloading && mCurrentLocation != null);
    }

    @Override
    protected String getUrl(int command_type, View obj) {
        String urlString = null;
        switch (command_type) {
            case 20: {
                urlString = nearby_svr + "cafe/sc_functions.php";
                try {
                    if (mCurrentLocation != null) {
                        // For userid "u1" at 3.1, 101.6 in mode 1 this gives
                        // "function_id=20&userid=u1&lat=3.1&lng=101.6&mode=1".
                        querystr = "function_id=" + 20 + "&userid=" + userid + "&lat=" + mCurrentLocation.getLatitude() + "&lng=" + mCurrentLocation.getLongitude()
                                + "&mode=" + mode;
                    }
                } catch (NullPointerException npe) {

                }
                break;
            }
            case 31: {
                urlString = nearby_svr + "cafe/sc_functions.php";
                if (mCurrentLocation != null) {
                    querystr = "function_id=" + 31 + "&userid=" + userid + "&lat=" + mCurrentLocation.getLatitude() + "&lng=" + mCurrentLocation.getLongitude()
                            + "&mode=" + mode;
                }
                break;
            }
         } //switch
        return urlString;
    }


    @Override
    protected View InsertLayer(int command_type, final JSONObject jo) {
        View ll = null;
        switch (command_type) {
            case 31: {
                try {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ll = inflater.inflate(R.layout.mycafe_grid4, null);
                    ll.setTag(jo);
                    // Cards only get a click handler when userid is non-empty; otherwise they are
                    // display-only.
                    if (userid.length() > 0) {
                        ll.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject jo = (JSONObject) v.getTag();
                                Intent intent = new Intent(context, CafeActivity.class);
                                // lat and lng arrive as strings and are parsed with Double.valueOf
                                // into double extras for CafeActivity.
                                intent.putExtra("lat", Double.valueOf(jo.optString("lat")));
                                intent.putExtra("lng", Double.valueOf(jo.optString("lng")));
                                intent.putExtra("name", jo.optString("name"));
                                intent.putExtra("url", jo.optString("url_link"));
                                intent.putExtra("locality", jo.optString("locality"));
                                intent.putExtra("city", jo.optString("city"));
                                intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));
                                intent.putExtra("venue_type", jo.optString("venue_type"));
                                intent.putExtra("venue_status", jo.optString("venue_status"));
                                intent.putExtra("slat", 0.0);
                                intent.putExtra("slng", 0.0);
                                intent.putExtra("userid", userid);
                                intent.putExtra("venueid", jo.optString("venueid"));
                                context.startActivity(intent);
                            }
                        });
                    }
                    String url_link = jo.optString("url_link");
                    // optString gives "" for a missing key, and a JSON null can read back as
                    // "null", so both cases fall back to a fixed default icon URL.
                    if (url_link.length() == 0 || url_link.equals("null")) {
                        url_link = "https://www.cafe-host.example/mymasjid/images/mycafe512icon.png";
                    }
                    ImageView iv = null;
                    iv = ll.findViewById(R.id.flow_control);
                    // The order-flow badge stays visible only when order_flow_ready is exactly
                    // "1".
                    if (!jo.optString("order_flow_ready").equals("1")) {
                        iv.setVisibility(View.GONE);
                    }
                    iv = ll.findViewById(R.id.data_source);
                    // The data-source badge stays visible for a single data_source value and is
                    // hidden for all others.
                    if (!jo.optString("data_source").equals("bravivex")) {
                        iv.setVisibility(View.GONE);
                    }
                    AQuery aq = new AQuery(ll);
                    aq.id(R.id.tv_file_desc).text(jo.optString("name"));
                    String addr = jo.optString("locality");
                    // With locality "Ampang" and city "KL" this gives "Ampang, KL". If locality is
                    // empty, or if city is empty, the address becomes the city alone, so a
                    // locality without a city ends up as "" and the label is hidden.
                    if (addr.length() > 0 && jo.optString("city").length() > 0) {
                        addr += ", " + jo.optString("city");
                    } else {
                        addr = jo.optString("city");
                    }
                    if (addr.length() > 0) {
                        aq.id(R.id.tv_location).text(addr);
                    } else {
                        ll.findViewById(R.id.tv_location).setVisibility(View.GONE);
                    }
                    if (jo.optString("venue_desc").length() == 0) {
                        ll.findViewById(R.id.tv_desc).setVisibility(View.GONE);
                    } else {
                        aq.id(R.id.tv_desc).text(jo.optString("venue_desc"));
                    }
                    //check if this cafe following
                    int is_following = jo.optInt("FOLLOW");
                    // Following and admin labels are cleared and hidden on every card.
                    aq.id(R.id.tv_following).text("");
                    ll.findViewById(R.id.tv_following).setVisibility(View.GONE);
                    ll.findViewById(R.id.tv_admin).setVisibility(View.GONE);
                    int is_admin = jo.optInt("ADMIN");

                    aq.id(R.id.tv_admin).text("");
                    float dist = Float.valueOf(jo.optString("distance"));
                    String following = "";
                    if (jo.optString("ahli_type").equals("SUBSCRIBE")) {
                        following = "Following";
                    }
                    String venue_type = jo.optString("venue_type");
                    if (following.length() > 0) {
                        venue_type += "/" + following;
                    }

                    String venue_group = jo.optString("public_status");

                    // The server distance is treated as miles and converted to kilometres: 2
                    // becomes 2 × 1.609344 = 3.218688, shown as "3.22 km".
                    String dist_km = String.format("%.2f km", dist * 1.609344);
                    aq.id(R.id.tv_distance).text(dist_km);
                    //shows the venue image as a circle
                    BitmapAjaxCallback callback = new BitmapAjaxCallback() {
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            // Only a successfully downloaded bitmap is rounded with
                            // GLClockDesign.getCirclularBitmap and shown; a failed download leaves
                            // the image view unchanged.
                            if (bm != null) {
                                Bitmap circular_bitmap = GLClockDesign.getCirclularBitmap(bm);
                                iv.setImageBitmap(circular_bitmap);
                            }
                        }
                    };
                    // A ratio of 1.0f asks AQuery for an image as tall as it is wide, which suits
                    // the circular crop.
                    callback.url(url_link).animation(-1).ratio(1.0f);
                    aq.id(R.id.mosque_image).image(callback);
                } catch (NullPointerException npe) {

                }
                break;
            }
        }
        return ll;
    }

    /**
     * Command 20 builds its own three-tile rows; command 31 lets the base class place the cards
     * built by InsertLayer.
     */
    protected void InsertItems(int command_type, final View ll, final JSONArray jsonArrayList, final int start) {
        switch (command_type) {
            case 20: {
                insertLayerList1(jsonArrayList, start);
                break;
            }
            case 31: {
                super.InsertItems(command_type, ll, jsonArrayList, start);
                break;
            }
        }
    }

    /**
     * getFirstView, getSecondView and getThirdView each inflate one img_grid_1 tile into slot
     * menu_arrange1, 2 or 3 of the given row. The row layout chosen in insertLayerList1 must
     * contain each slot it is asked to fill.
     */
    protected View getFirstView(final View hl) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View el = inflater.inflate(R.layout.img_grid_1, null);
        LinearLayout la = (LinearLayout) hl.findViewById(R.id.menu_arrange1);
        la.addView(el);
        return el;
    }

    protected View getSecondView(final View hl) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View el = inflater.inflate(R.layout.img_grid_1, null);
        LinearLayout la = (LinearLayout) hl.findViewById(R.id.menu_arrange2);
        la.addView(el);
        return el;
    }

    protected View getThirdView(final View hl) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View el = inflater.inflate(R.layout.img_grid_1, null);
        LinearLayout la = (LinearLayout) hl.findViewById(R.id.menu_arrange3);
        la.addView(el);
        return el;
    }

    public View InsertTitle() {
        // Inflates the header with two tabs, posts and cafes. Each click reloads the list for its
        // command and moves the highlight to the clicked tab.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View title = inflater.inflate(R.layout.nearby, null);
        LinearLayout id_nearby_post = (LinearLayout) title.findViewById(R.id.id_nearby_post);
        id_nearby_post.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while a request is running, so two lists cannot be mixed into
                // one scroller.
                if (bloading) return;
                Clear();
                list_type = 20;
                // Resetting last_index lets the guard in insertLayerList1 accept rows starting at
                // 0 again.
                last_index = -1;
                // The tab that was highlighted goes back to the normal colour before the clicked
                // tab takes the highlight.
                if (ll_linear != null) {
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkgreen));
                }
                ll_linear = (LinearLayout) v;
                ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                // do_server_action returns false when it cannot start a request, and the user sees
                // a short message instead.
                if (!do_server_action(list_type, null, null)) {
                    showMsg("process busy!");
                }
            }
        });
        // The cafe tab is the initial selection reference; no colour is applied to it here.
        ll_linear = (LinearLayout) title.findViewById(R.id.id_nearby_cafe);

        ll_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bloading) return;
                Clear();
                list_type = 31;
                last_index = -1;
                if (ll_linear != null) {
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkgreen));
                }
                ll_linear = (LinearLayout) v;
                ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                if (!do_server_action(list_type, null, null)) {
                    showMsg("process busy!");
                }
            }
        });

        return title;
    }

    /**
     * Adds one row of up to three tiles for items start, start+1 and start+2, and records the last
     * item placed in last_index. Each tile shows an image, a distance and optionally a rating, and
     * opens either a post or a venue when clicked.
     */
    void insertLayerList1(final JSONArray jsonArrayList, final int start) {
        // Rows already built are skipped: a start at or below last_index returns without adding
        // anything.
        if (start <= last_index) return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ll;
        // The row layout matches the number of items left. For 5 items and start 3, 5 > 5 is false
        // and 5 > 4 is true, so horiz_grid2 is used for items 3 and 4.
        if (jsonArrayList.length() > start + 2) {
            ll = inflater.inflate(R.layout.horiz_grid3, null);
        } else if (jsonArrayList.length() > start + 1) {
            ll = inflater.inflate(R.layout.horiz_grid2, null);
        } else {
            ll = inflater.inflate(R.layout.horiz_grid1, null);
        }
        try {
            Log.d("SC", jsonArrayList.getJSONObject(start).optString("url_link"));
            View el = getFirstView(ll);
            ImageView iv = el.findViewById(R.id.post_image);
            iv.setTag(jsonArrayList.getJSONObject(start));
            AQuery aq = new AQuery(el);
            // Loads the tile image with memory and file caching, a 200-pixel target width and a
            // fade-in.
            aq.id(R.id.post_image).progress(null).image(jsonArrayList.getJSONObject(start).optString("url_link"), true, true, 200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
            // Unlike the venue cards, the distance is printed exactly as received: 1.5 becomes
            // "1.50km".
            aq.id(R.id.id_away).text(String.format("%.2fkm", jsonArrayList.getJSONObject(start).getDouble("distance")));
            // The rating block is filled only when menu is 1 and is hidden otherwise. getInt,
            // getDouble and getString throw JSONException on a missing or mistyped field, which
            // ends the filling of this row.
            if (jsonArrayList.getJSONObject(start).getInt("menu") == 1) {
                aq.id(R.id.tv_total_rating).text(jsonArrayList.getJSONObject(start).getString("total_rating"));
                aq.id(R.id.tv_rating_value).text(String.format("%.2f", jsonArrayList.getJSONObject(start).getDouble("rating")));
                RatingBar ratingBar = (RatingBar) el.findViewById(R.id.ratingBar1);
                ratingBar.setRating((float) jsonArrayList.getJSONObject(start).getDouble("rating"));
            } else {
                el.findViewById(R.id.id_second_layer).setVisibility(View.GONE);
            }
            if (userid.length() > 0) {
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jo = (JSONObject) v.getTag();
                        // A positive post_ID opens PostActivity. Otherwise the item is treated as
                        // a venue and opens CafeActivity, with venue_type fixed to "restaurant".
                        if(jo.optInt("post_ID")>0) {
                            Intent intent = new Intent(context, PostActivity.class);
                            intent.putExtra("post_ID", jo.optInt("post_ID"));
                            intent.putExtra("userid", userid);
                            context.startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(context, CafeActivity.class);
                            intent.putExtra("lat", Double.valueOf(jo.optString("lat")));
                            intent.putExtra("lng", Double.valueOf(jo.optString("lng")));
                            intent.putExtra("name", jo.optString("name"));
                            intent.putExtra("url", jo.optString("url_link"));
                            intent.putExtra("locality", jo.optString("locality"));
                            intent.putExtra("city", jo.optString("city"));
                            intent.putExtra("venue_type", "restaurant");
                            intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));
                            intent.putExtra("venue_status", jo.optString("venue_status"));
                            intent.putExtra("slat", 0.0);
                            intent.putExtra("slng", 0.0);
                            intent.putExtra("userid", userid);
                            intent.putExtra("venueid", jo.optString("venueid"));
                            context.startActivity(intent);
                        }
                    }
                });
            }
            // last_index moves forward with each tile placed, so it always names the last item put
            // into this row.
            last_index = start;
            // The second tile is added only if an item exists after start.
            if (start + 1 < jsonArrayList.length()) {
                el = getSecondView(ll);
                iv = el.findViewById(R.id.post_image);
                aq = new AQuery(el);
                iv.setTag(jsonArrayList.getJSONObject(start + 1));
                last_index = start + 1;
                aq.id(R.id.post_image).progress(null).image(jsonArrayList.getJSONObject(last_index).optString("url_link"), true, true, 200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
                aq.id(R.id.id_away).text(String.format("%.2fkm", jsonArrayList.getJSONObject(last_index).getDouble("distance")));
                if (jsonArrayList.getJSONObject(last_index).getInt("menu") == 1) {
                    aq.id(R.id.tv_total_rating).text(jsonArrayList.getJSONObject(last_index).getString("total_rating"));
                    aq.id(R.id.tv_rating_value).text(String.format("%.2f", jsonArrayList.getJSONObject(last_index).getDouble("rating")));
                    RatingBar ratingBar = (RatingBar) el.findViewById(R.id.ratingBar1);
                    ratingBar.setRating((float) jsonArrayList.getJSONObject(last_index).getDouble("rating"));
                } else {
                    el.findViewById(R.id.id_second_layer).setVisibility(View.GONE);
                }
                if (userid.length() > 0) {
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject jo = (JSONObject) v.getTag();
                            if(jo.optInt("post_ID")>0) {
                                Intent intent = new Intent(context, PostActivity.class);
                                intent.putExtra("post_ID", jo.optInt("post_ID"));
                                intent.putExtra("userid", userid);
                                context.startActivity(intent);
                            }
                            else
                            {
                                Intent intent = new Intent(context, CafeActivity.class);
                                intent.putExtra("lat", Double.valueOf(jo.optString("lat")));
                                intent.putExtra("lng", Double.valueOf(jo.optString("lng")));
                                intent.putExtra("name", jo.optString("name"));
                                intent.putExtra("url", jo.optString("url_link"));
                                intent.putExtra("locality", jo.optString("locality"));
                                intent.putExtra("city", jo.optString("city"));
                                intent.putExtra("venue_type", "restaurant");
                                intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));
                                intent.putExtra("venue_status", jo.optString("venue_status"));
                                intent.putExtra("slat", 0.0);
                                intent.putExtra("slng", 0.0);
                                intent.putExtra("userid", userid);
                                intent.putExtra("venueid", jo.optString("venueid"));
                                context.startActivity(intent);
                            }
                        }
                    });
                }
            }
            // The third tile is added only if two items exist after start.
            if (start + 2 < jsonArrayList.length()) {
                el = getThirdView(ll);
                iv = el.findViewById(R.id.post_image);
                iv.setTag(jsonArrayList.getJSONObject(start + 2));
                aq = new AQuery(el);
                last_index = start + 2;
                aq.id(R.id.post_image).progress(null).image(jsonArrayList.getJSONObject(last_index).optString("url_link"), true, true, 200, 0, null, AQuery.FADE_IN, Float.MAX_VALUE);
                aq.id(R.id.id_away).text(String.format("%.2fkm", jsonArrayList.getJSONObject(last_index).getDouble("distance")));
                if (jsonArrayList.getJSONObject(last_index).getInt("menu") == 1) {
                    aq.id(R.id.tv_total_rating).text(jsonArrayList.getJSONObject(last_index).getString("total_rating"));
                    aq.id(R.id.tv_rating_value).text(String.format("%.2f", jsonArrayList.getJSONObject(last_index).getDouble("rating")));
                    RatingBar ratingBar = (RatingBar) el.findViewById(R.id.ratingBar1);
                    ratingBar.setRating((float) jsonArrayList.getJSONObject(last_index).getDouble("rating"));
                } else {
                    el.findViewById(R.id.id_second_layer).setVisibility(View.GONE);
                }
                if (userid.length() > 0) {
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject jo = (JSONObject) v.getTag();
                            if(jo.optInt("post_ID")>0) {
                                Intent intent = new Intent(context, PostActivity.class);
                                intent.putExtra("post_ID", jo.optInt("post_ID"));
                                intent.putExtra("userid", userid);
                                context.startActivity(intent);
                            }
                            else
                            {
                                Intent intent = new Intent(context, CafeActivity.class);
                                intent.putExtra("lat", Double.valueOf(jo.optString("lat")));
                                intent.putExtra("lng", Double.valueOf(jo.optString("lng")));
                                intent.putExtra("name", jo.optString("name"));
                                intent.putExtra("url", jo.optString("url_link"));
                                intent.putExtra("locality", jo.optString("locality"));
                                intent.putExtra("city", jo.optString("city"));
                                intent.putExtra("venue_type", "restaurant");
                                intent.putExtra("venue_status", jo.optString("venue_status"));
                                intent.putExtra("slat", 0.0);
                                intent.putExtra("slng", 0.0);
                                intent.putExtra("userid", userid);
                                intent.putExtra("venue_type_id", jo.optInt("venue_type_id"));
                                intent.putExtra("venueid", jo.optString("venueid"));
                                context.startActivity(intent);
                            }
                        }
                    });
                }
            }
        } catch (JSONException err) {

        }

        // The row is added even when a JSONException stopped it part way. In mode 2 with more than
        // two children, the row is inserted before the last child, so that child stays at the end.
        // For example, with 4 children the row goes in at index 3. Otherwise the row is appended.
        if (mode == 2) {
            if (rl.getChildCount() > 2)
                rl.addView(ll, rl.getChildCount() - 1);
            else
                rl.addView(ll, rl.getChildCount());
        } else {
            rl.addView(ll, rl.getChildCount());
        }
    }

    @Override
    protected void onPostAction(int command_type, final View ll, boolean success) {
        if (!get_profile) {
            get_profile = true;
            bfirst_loaded = false;
            // last_index still at -1 means no grid tile was placed. In that case the code requests
            // list 20 right away, with the cafe tab carrying the highlight colour.
            if (last_index == -1) {
                ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_nearby_post);
                if (ll_linear != null) {
                    ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkgreen));
                }
                ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_nearby_cafe);

                list_type = 20;
                ll_linear.setBackgroundColor(context.getResources().getColor(R.color.darkmidgreen));
                TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                if (!do_server_action(list_type, null, null)) {
                    showMsg("process busy!");
                }
            } else {
                // When tiles were placed, ll_linear now references the posts tab without any
                // colour change, list_type is cleared to 0 and the spinner is hidden.
                ll_linear = (LinearLayout) TitleView.findViewById(R.id.id_nearby_post);
                list_type = 0;
                last_index = -1;
                TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            }
        } else {
            // Resetting last_index before the base class runs lets the next load start its rows
            // from item 0.
            last_index = -1;
            TitleView.findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
            super.onPostAction(command_type, ll, success);
            // command_type is cleared only after the base class has finished handling the
            // completion.
            this.command_type = 0;
        }
    }

    @Override
    public void LocationChanged(Location location) {
        mCurrentLocation = location;
        if (!location_changed_loaded) {
            location_changed_loaded = true;
            bfirst_loaded = false;
            data_loaded = false;
            firstLoad();
        }
    }
}
