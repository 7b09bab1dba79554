/*
 * Builds a screen that shows a venue passed in as JSON, starts a venue search for it, and lets the
 * user drag and pinch-zoom two text frames over a 16:9 area. onCreate reads the "obj" extra, loads
 * the venue image and name, sizes the area, configures a ChooseVenue finder and attaches this
 * activity as the touch listener for both frames. onTouch moves whichever frame is touched and
 * feeds the shared ScaleGestureDetector, whose ScaleListener resizes the last frame touched
 * (activeView). Message 100 loads a background image from a tagged view's JSON, and the first
 * location fix runs one search.
 */
package com.ixremex.lib;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewEventActivity extends baseActivity  implements View.OnTouchListener {


	/**
	 * Base server URL handed to the ChooseVenue finder.
	 */
	private String nearby_svr = "https://www.server.example/";

	private String userid="";

    private ChooseVenue myFinderProfile;

    /**
     * Latch so onLocationChanged runs the location-based search at most once per activity
     * instance.
     */
    private boolean auto_search = false;

	/**
	 * Reused for both draggable frames, so after onCreate it refers to the speaker frame; onTouch
	 * uses the view it receives, not this field.
	 */
	private RelativeLayout dragView = null;
    /**
     * The frame that last got ACTION_DOWN; only it gets scale gestures, and ScaleListener scales
     * it.
     */
    private View activeView = null;

    /**
     * Offset between a frame's position and the raw finger position, taken at ACTION_DOWN so the
     * frame keeps its place relative to the finger while it moves.
     */
    float dX, dY;

	public CreateNewEventActivity() {
		super();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.new_venue_event_activity);
		this.activate_ads();

        Bundle extras=this.getIntent().getExtras();
		if(extras!=null) {
			String s=extras.getString("obj");
			if(s!=null) {
				try {
					// Any JSONException from parsing or from the later getString calls leaves the
					// screen without venue content, finder or drag setup.
					JSONObject jo=new JSONObject(s);

					this.actionBar.setSubtitle(jo.optString("name"));

                    AQuery aq=new AQuery(this);
                    try {

                        BitmapAjaxCallback callback = new BitmapAjaxCallback() {

                            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

                                if (bm != null) {
                                    // Only a successful download is shown, cropped to a circle; a
                                    // null bitmap leaves the view as it was.
                                    iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                                }

                            }
                        };

                        callback.url(jo.getString("url_link")).animation(AQuery.FADE_IN).ratio(1.0f);
                        aq.id(R.id.venue_image_profile).image(callback);
                        aq.id(R.id.id_venue_name).text(jo.optString("name"));
                    }
                    catch(JSONException e) {

                    }
                    int width = getResources().getDisplayMetrics().widthPixels;

                    RelativeLayout f =(RelativeLayout)this.findViewById(R.id.event_list_buttons4);
                    f.setTag(jo);

                    ViewGroup.LayoutParams lp=f.getLayoutParams();
                    // 16:9 frame: a 1080 px wide screen gives 1080 / 1.777778 = 607.49..., cast
                    // down to 607 px high.
                    lp.height = (int)(width/1.777778f);
                    lp.width = width;
                    f.requestLayout();
                    // The frame's position is the lower bound onTouch and ScaleListener use when
                    // pinning dragged frames.
                    startX = f.getX();
                    startY = f.getY();
					userid = extras.getString("userid","");

                    myFinderProfile = new ChooseVenue(this, this.findViewById(android.R.id.content),userid,nearby_svr);
                    myFinderProfile.site="apps";
                    // Static, so the app id is shared by every ChooseVenue; it falls back to
                    // "mymasjid" when the extra is absent.
                    ChooseVenue.APP_ID = extras.getString("APP_ID","mymasjid");
                    myFinderProfile.mHandler = mUpdateHandler;
                    SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    myFinderProfile.country_code = prefs.getString("countrycode","MY");
                    myFinderProfile.search_venue = true;
                    // The finder's fields are all set before firstLoad so the first load uses
                    // them.
                    myFinderProfile.list_type = 305;
                    myFinderProfile.firstLoad();

                    dragView = (RelativeLayout)findViewById(R.id.event_title_frame);
                    // Each frame carries its own ScalePoint as its tag, so each keeps its own zoom
                    // level.
                    ScalePoint scp = new ScalePoint();
                    dragView.setTag(scp);
                    Typeface tf = Typeface.createFromAsset(this.getResources().getAssets(),"Fonts/PTF55F.ttf");
                    AutoResizeTextView adt = (AutoResizeTextView)findViewById(R.id.event_title);
                    adt.setTypeface(tf);

                    dragView.setOnTouchListener(this);

                    dragView = (RelativeLayout)findViewById(R.id.speaker_frame);
                    scp = new ScalePoint();
                    dragView.setTag(scp);
                    tf = Typeface.createFromAsset(this.getResources().getAssets(),"Fonts/PTF55F.ttf");
                    adt = (AutoResizeTextView)findViewById(R.id.speaker_name);
                    adt.setTypeface(tf);

                    dragView.setOnTouchListener(this);
                    mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());


				} catch (JSONException e) {
					
				}
			}
		}


	}




    int lastAction;
    float startX;
    float startY;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int current_x, current_y;
        current_x = (int)event.getX();
        current_y = (int)event.getY();

        // The detector only sees events for the frame already active; a frame's first ACTION_DOWN
        // arrives before activeView is set to it, so that event is not fed in.
        if(view==activeView) {
            mScaleGestureDetector.onTouchEvent(event);
        }

        // If the touch x falls left of startX, the frame is put at startX with its y set to the
        // touch y, and current_x is raised to startX for the log.
        if(current_x < startX) {
            view.setX(startX);
            view.setY(current_y);
            current_x = (int)startX;
        }
        if(current_y < startY) {
            view.setY(startY);
            view.setX(current_x);
            current_y = (int)startY;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example: frame at x 100, finger at raw x 150 gives dX -50; when the finger moves
                // to 200 the frame goes to 150.
                dX = view.getX() - event.getRawX();
                dY = view.getY() - event.getRawY();
                lastAction = MotionEvent.ACTION_DOWN;
                activeView = view;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.i("COORDINATES","Touch coordinates : "+"x" + String.valueOf(current_x)+"y" + String.valueOf(current_y));
                view.setY(event.getRawY() + dY);
                view.setX(event.getRawX() + dX);
                lastAction = MotionEvent.ACTION_MOVE;
                break;
            case MotionEvent.ACTION_UP:
                Log.i("COORDINATES","XY:["+startX+","+startY+"] Up coordinates : "+"x" + String.valueOf(current_x)+"y" + String.valueOf(current_y));
                if(view.getLeft()<startX) {

                }
                float y12=view.getTop();
                int res= (y12<startY)?-1:((y12==startY)?0:1);
                break;
            default:
                // Other masked actions, such as a second finger going down, return false to signal
                // the event was not consumed.
                return false;
        }
        return true;

    }
    private class ScalePoint {
        public float mScaleFactor = 1.f;
        public ScalePoint() {
            mScaleFactor = 1.f;
        }
    }
	protected void activity_handleMessage(Message msg) {


		try {
            Log.i("act:",String.valueOf(msg.what)+" arg1:"+String.valueOf(msg.arg1)+" arg2:"+String.valueOf(msg.arg2));
            // msg.obj must be a View whose tag is a JSONObject, as the area frame is tagged in
            // onCreate; any failure is caught and its message logged.
            if(msg.what==100) {
                JSONObject v = (JSONObject)((View)msg.obj).getTag();

                AQuery aq=new AQuery(this);

                String s=v.optString("back_gnd_link");
                aq.id(R.id.backgnd_image).progress(null).
                        image(s, true, true, 200, 0, null, AQuery.FADE_IN, AQuery.RATIO_PRESERVE);


            }


		}
		catch(Exception e) {
			Log.d("error",e.getMessage());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Assign the new location
		this.mCurrentLocation = location;
		// The first non-null fix stops further updates, and the auto_search latch keeps the search
		// from running twice.
		if(this.mCurrentLocation!=null) {
			// stop location updates
			this.stopLocationUpdates();
			if(!this.auto_search) {
				this.auto_search = true;
				myFinderProfile.LocationChanged(this.mCurrentLocation);
				// The search text is cleared so do_search relies on the new location.
				myFinderProfile.searchtxt = "";
				myFinderProfile.do_search();
			}
		}


	}

    private ScaleGestureDetector mScaleGestureDetector;

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            ScalePoint scp = (ScalePoint) activeView.getTag();
            scp.mScaleFactor *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            scp.mScaleFactor = Math.max(0.1f, Math.min(scp.mScaleFactor, 10.0f));
            activeView.setScaleX(scp.mScaleFactor);
            activeView.setScaleY(scp.mScaleFactor);
            // A frame that scales past the start position has its left or top edge pinned back to
            // startX or startY.
            if(activeView.getLeft()<startX) {
               activeView.setLeft((int)startX);
            }
            if(activeView.getTop()<startY) {
                activeView.setTop((int)startY);
            }
            return true;
        }
    }
}
