/*
 * Drives a signage preview screen. It reads the venue JSON and ids from the launching intent and
 * creates a SignageView (chkServer) for server calls. If the device supports OpenGL ES 2.0, it
 * also builds a GLSurf rendered by GLSignageCore and stacks a VideoView layer with it. Server
 * replies, file downloads, renderer events and internal requests all arrive as Messages on
 * mUpdateHandler and are dispatched by activity_handleMessage. Scroll text, background slices and
 * banner images are queued as BitmapTexture entries on mRenderer.bitmap_list while holding
 * mRenderer._mutex. Textures are later found, hidden or removed by the same ServiceID strings in
 * sceneSprite.texture_list, and most handlers expect the GL branch of onCreate to have run.
 */
package com.ixremex.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.OBase64;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;
import com.bravivex.lib.coreActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends coreActivity and overrides its activity_handleMessage hook. Every asynchronous result in
 * this screen is funnelled through that hook, which runs on the thread that owns mUpdateHandler.
 */
public class SignageConfigActivity extends coreActivity{
    /**
     * Venue data from the "json" extra. It stays an empty object when extras are absent or the
     * text fails to parse. onResume reads "name" and "scroll_text" from it.
     */
    protected	JSONObject 	json = new JSONObject();
    protected 	String 		userid = "";
    /**
     * Keys every per-venue preference and meta-data entry, such as "langdesc_"+venueid and
     * "solat_param_"+venueid. When it is empty, onCreate skips the venue profile request.
     */
    protected 	String 		venueid = "";

    /**
     * Server helper. Its handler and its fileAsync handler are both pointed at mUpdateHandler, so
     * its replies come back as messages handled in activity_handleMessage.
     */
    protected SignageView	chkServer = null;

    /**
     * Cached by onPrepareOptionsMenu so that the language popup listener can retitle the item
     * after a choice.
     */
    protected MenuItem		language = null;
    /**
     * Both the view and the renderer stay null when hasGLES20 returns false.
     */
    protected GLSurf mGLView = null;
    protected GLSignageCore mRenderer = null;
    /**
     * Inflated video layout. It holds the VideoView plus four margin views
     * (parent_top/left/bottom/right), which the two video_*_screen methods resize to frame the
     * video.
     */
    private 	View fullvideo = null;
    /**
     * banner_id and fader_id are the two ServiceIDs that getImgTask swaps between. With fading on,
     * a new banner is always queued under the key the current banner is not using.
     */
    private	String banner_id = "banner";
    private	String fader_id = "fade_banner";
    /**
     * When true, backgrounds and banners are scaled to exactly 1280x720 instead of to the screen
     * size.
     */
    private boolean hd_size_small = false;
    boolean fade_out_enabled = true;
    /**
     * The set_reduced_backgnd constructor sets this to false before testing it, so its file lookup
     * block runs on each construction.
     */
    private boolean back_init = false;
    /**
     * One-shot latch. The first banner loaded through message 407 in reduced mode also triggers a
     * random scroll text, and later banners do not.
     */
    private boolean mode_set = false;
    private boolean center_in_parent = false;

    /**
     * Created with the no-argument Handler constructor while the activity is being built, so it
     * binds to the main looper. As a result every message is handled on the UI thread.
     */
    protected UpdateHandler mUpdateHandler = new UpdateHandler();

    /**
     * Builds the screen and wires every message source (chkServer, its fileAsync, the renderer) to
     * mUpdateHandler. When GL ES 2.0 is present it also assembles the GL and video layers inside
     * the clock layout before the venue profile is requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.signage_activity);
        androidx.appcompat.widget.Toolbar toolbar = (androidx.appcompat.widget.Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // userid and venueid are read only after the json extra parses. A missing "json" extra
        // yields "", which makes the JSONObject constructor throw, so both ids then stay empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                json = new JSONObject(extras.getString("json", ""));
                userid = extras.getString("userid", "");
                venueid = extras.getString("venueid", "");
            } catch (JSONException e) {

            }
        }

        int tag_id = 0 + new Random().nextInt( 1 + 1 );
        String tmpurl = "https://www.signage-server.example/";

        // SignageView receives the content root view, which it uses to host the layer added later
        // by addLayerScrollView.
        chkServer = new SignageView(this, findViewById(android.R.id.content), userid, tmpurl);
        chkServer.mHandler = mUpdateHandler;
        chkServer.venueid = venueid;

        // The file-download helper reports through the same handler, so download completions are
        // processed in order with server replies.
        chkServer.fileAsync.mHandler = mUpdateHandler;


        if (hasGLES20()) {
            mGLView = new GLSurf(this);
            // Requests an RGBA 8-8-8-8 surface with a 16-bit depth buffer and no stencil. Together
            // with the TRANSLUCENT holder format, this lets transparent GL pixels show the views
            // underneath.
            mGLView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            mGLView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            mRenderer = new GLSignageCore(this, venueid);
            // init_done is set before the renderer is attached to the view, so it is already true
            // when the render thread starts.
            mRenderer.init_done = true;
            mGLView.mRenderer = mRenderer;
            mGLView.setRenderer(mRenderer);
            mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

            // Renderer events are delivered to the same handler as server replies.
            mRenderer.mMsgHandler	= mUpdateHandler;

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The GL view and then the video layout are added into the clock layout's
            // opengl_clock_id container, so both share one parent and their stacking is set later
            // by setZ and bringToFront.
            final View layout = inflater.inflate(R.layout.new_clock, null);
            LinearLayout clock_time = (LinearLayout) layout.findViewById(R.id.opengl_clock_id);
            RelativeLayout.LayoutParams layoutParamss = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            clock_time.addView(mGLView, layoutParamss);
            mGLView.setZOrderOnTop(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Elevation only exists from Lollipop onward. Earlier devices rely on
                // setZOrderOnTop alone to keep the GL surface above the video.
                mGLView.setZ( (float)10.0);
            }

            LayoutInflater mInflater = (LayoutInflater) this.getSystemService(this.LAYOUT_INFLATER_SERVICE);
            fullvideo = mInflater.inflate(R.layout.video_view_layout, null);
            VideoView videoView = (VideoView) fullvideo.findViewById(R.id.video_view);
            // The VideoView is shared through the renderer field, and every later video call in
            // this class goes through mRenderer.videoView.
            mRenderer.videoView = videoView;

            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            clock_time.addView(fullvideo, lParams);

            // Sizes the container to screen width by two thirds of it, using integer thirds. For
            // example, 1920 px gives a unit of 640 and a 1920x1280 box, and 1000 px gives 333, so
            // 999x666.
            final int x_size = getResources().getDisplayMetrics().widthPixels;
            final int unit_size = x_size / 3;
            RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(unit_size*3, unit_size*2);
            clock_time.setLayoutParams(vParams);

            chkServer.addLayerScrollView(layout);

        }

        // Resets chkServer's load state before the profile request. init_cmd is set to 6 just
        // before get_venue_profile runs.
        chkServer.bfirst_loaded = false;
        chkServer.init_cmd = 6;
        if (venueid.length() > 0)
            chkServer.get_venue_profile(venueid);
    }

    /**
     * reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower 16,
     * so 0x20000 means ES 2.0 and higher versions compare greater.
     */
    private boolean hasGLES20() {
        ActivityManager am = (ActivityManager)
                getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion >= 0x20000;
    }

    /**
     * mGLView is null on devices without GL ES 2.0, so only the base pause runs there.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The following call pauses the rendering thread.
        // If your OpenGL application is memory intensive,
        // you should consider de-allocating objects that
        // consume significant memory here.
        if (mGLView != null)
            mGLView.onPause();
    }

    /**
     * After the GL thread resumes, the renderer's textures are rebuilt and get_img is cleared. A
     * short timer then feeds venue data into the scene through mUpdateHandler.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The following call resumes a paused rendering thread.
        // If you de-allocated graphic objects for onPause()
        // this is a good place to re-allocate them.
        if (mGLView != null) {
            mGLView.onResume();
            Log.d("signage", "gen_imp_image");

            Log.d("signage","inti_texture");
            mRenderer.init_texture();

            mRenderer.get_img = 0;

            // The total time (200 ms) is shorter than the tick interval (1000 ms), so the timer
            // acts as a single 200 ms delay before onFinish.
            CountDownTimer countDowntime = new CountDownTimer(200, 1000) {
                public void onTick(long l) {
                }

                public void onFinish() {
                    // Messages are posted in this order: 409 with the venue's scroll_text (when
                    // present), 408 to run gen_Location under the mutex, then
                    // get_random_scroll_text, which may post a second 409. The handler processes
                    // them in posting order, so a random text, when one exists, is generated last.
                    mRenderer.venue_name = json.optString("name");
                    if (json.has("scroll_text")) {
                        try {
                            JSONObject jso = new JSONObject();
                            jso.put("mesg", json.optString("scroll_text"));
                            Message msg = new Message();
                            msg.what = 409;
                            msg.obj = jso;
                            mUpdateHandler.sendMessage(msg);
                        } catch (JSONException e) {

                        }
                    }

                    Message msg = new Message();
                    msg.what = 408;
                    mUpdateHandler.sendMessage(msg);

                    get_random_scroll_text(true);
                }
            };
            countDowntime.start();

        }

    }



    /**
     * Scales each axis on its own to exactly newWidth x newHeight, with filtering off. For
     * example, 3840x2160 to 1280x720 uses scale factors of 1/3 on both axes. The input bitmap is
     * recycled, so callers must use only the returned bitmap afterwards.
     */
    public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        Matrix matrix = new Matrix();
        float fScaleX = (float)newWidth/(float)width;
        float fScaleY = (float)newHeight/(float)height;

        matrix.postScale(fScaleX, fScaleY);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix , false);
        bm.recycle();
        return resizedBitmap;
    }


    /**
     * Collapses the four margin views to zero thickness so the centred VideoView gets the whole
     * frame. It then puts the GL layer above the video: z -1 for video and 1 for GL on Lollipop
     * and later, plus setZOrderOnTop and bringToFront.
     */
    void video_full_screen() {
        int x_size  = getResources().getDisplayMetrics().widthPixels ;
        int y_size = getResources().getDisplayMetrics().heightPixels ;

        Log.d("signage","screen:w:"+x_size+" h:"+y_size);

        RelativeLayout parent_top = (RelativeLayout) fullvideo.findViewById(R.id.parent_top);
        RelativeLayout parent_left = (RelativeLayout) fullvideo.findViewById(R.id.parent_left);
        RelativeLayout parent_bottom = (RelativeLayout) fullvideo.findViewById(R.id.parent_bottom);
        RelativeLayout parent_right = (RelativeLayout) fullvideo.findViewById(R.id.parent_right);

        RelativeLayout.LayoutParams layoutParams;

        // The top and bottom margins span the full screen width and the left and right margins
        // span the full height. Only their thickness changes between full and reduced layouts.
        layoutParams = (RelativeLayout.LayoutParams) parent_top.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.width = x_size;
        parent_top.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) parent_left.getLayoutParams();
        layoutParams.height = y_size;
        layoutParams.width = 0;
        parent_left.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) parent_bottom.getLayoutParams();
        layoutParams.height = 0;
        layoutParams.width = x_size;
        parent_bottom.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) parent_right.getLayoutParams();
        layoutParams.height = y_size;
        layoutParams.width = 0;
        parent_right.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) mRenderer.videoView.getLayoutParams();
        center_in_parent = true;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRenderer.videoView.setLayoutParams(layoutParams);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRenderer.videoView.setZ( (float)-1.0);
            mGLView.setZ( (float)1.0);
        }

        mGLView.setZOrderOnTop(true);
        mGLView.bringToFront();
    }

    /**
     * Sizes the margins from the renderer's content rectangle, whose fields are fractions of the
     * screen with content_y measured from the top. Example on 1920x1080 with x .1, y .05, w .8, h
     * .7: top 54, left 192, bottom (1-.75)*1080 = 270, right (1-.9)*1920 = 192.
     */
    void video_reduced_screen() {
        float x_size  = getResources().getDisplayMetrics().widthPixels ;
        float y_size = getResources().getDisplayMetrics().heightPixels ;

        Log.d("signage","screen:w:"+x_size+" h:"+y_size);

        RelativeLayout parent_top = (RelativeLayout) fullvideo.findViewById(R.id.parent_top);
        RelativeLayout parent_left = (RelativeLayout) fullvideo.findViewById(R.id.parent_left);
        RelativeLayout parent_bottom = (RelativeLayout) fullvideo.findViewById(R.id.parent_bottom);
        RelativeLayout parent_right = (RelativeLayout) fullvideo.findViewById(R.id.parent_right);

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = (RelativeLayout.LayoutParams) parent_top.getLayoutParams();
        layoutParams.height = (int)(mRenderer.content_y * y_size);
        layoutParams.width = (int)x_size;
        parent_top.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) parent_left.getLayoutParams();
        layoutParams.height = (int)y_size;
        layoutParams.width = (int)(mRenderer.content_x * x_size);
        parent_left.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) parent_bottom.getLayoutParams();
        layoutParams.height = (int)( ( 1.0f - (mRenderer.content_h + mRenderer.content_y) ) * y_size);
        layoutParams.width = (int)x_size;
        parent_bottom.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) parent_right.getLayoutParams();
        layoutParams.height = (int)y_size;
        layoutParams.width = (int)( ( 1.0f - (mRenderer.content_w + mRenderer.content_x) ) * x_size);
        parent_right.setLayoutParams(layoutParams);

        layoutParams = (RelativeLayout.LayoutParams) mRenderer.videoView.getLayoutParams();
        center_in_parent = true;
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mRenderer.videoView.setLayoutParams(layoutParams);

        // In reduced mode the video sits above the GL layer: video z 2 over GL z 1, video brought
        // to front, and GL no longer on top. This is the reverse of video_full_screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRenderer.videoView.setZ( (float)2.0);
            mGLView.setZ( (float)1.0);
        }

        mRenderer.videoView.bringToFront();

        mGLView.setZOrderOnTop(false);
    }

    /**
     * With brandom true, picks source 0 or 1 with equal odds, since nextInt(2) returns 0 or 1.
     * With false it always uses source 0. Text is not rendered here; it is posted as message 409
     * so generate_scroll_text runs later on the handler. An empty meta-data value posts nothing.
     */
    void get_random_scroll_text(boolean brandom) {
        int tag_id = 0 + new Random().nextInt( 1 + 1 );
        if (brandom == false)
            tag_id = 0;

        String 	strScroll = "";
        switch(tag_id) {
            case	1:
                // Source 1 is the stored venue profile JSON. It also refreshes venue_name and tags
                // scroll_type 1 before posting the profile's scroll_text.
                strScroll = mRenderer.mOpenHelper.get_meta_data("venue", "profile");
                if (strScroll.length() > 0) {
                    try {
                        JSONObject jso = new JSONObject(strScroll);
                        mRenderer.venue_name = jso.optString("name");
                        if (jso.has("scroll_text")) {
                            mRenderer.scroll_type = 1;
                            JSONObject jmesg = new JSONObject();
                            jmesg.put("mesg", jso.optString("scroll_text"));
                            Message msg = new Message();
                            msg.what = 409;
                            msg.obj = jmesg;
                            mUpdateHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {

                    }
                }
                break;
            case	0:
            default:
                // Source 0 is a meta-data string that is decoded with OBase64 and read as UTF-8
                // text, and scroll_type is set to 0.
                strScroll = mRenderer.mOpenHelper.get_meta_data("mutiara", "hadith");
                if (strScroll.length() > 0) {
                    byte[] data = OBase64.decode(strScroll, 0);
                    String text = "";
                    try {
                        text = new String(data, "UTF-8");

                        try {
                            mRenderer.scroll_type = 0;
                            JSONObject jso = new JSONObject();
                            jso.put("mesg", text);
                            Message msg = new Message();
                            msg.what = 409;
                            msg.obj = jso;
                            mUpdateHandler.sendMessage(msg);
                        } catch (JSONException e) {

                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                break;
        }

    }


    /**
     * Hides, without removing, the five background slices that set_reduced_backgnd creates. Keys
     * that are not in the texture list are skipped.
     */
    void hide_reduced_backgnd() {
        Log.d("signage", "hide_reduced_backgnd");
        TextureObject to;
        to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_top");
        if (to != null)
            to.visible = false;

        to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_side_1");
        if (to != null)
            to.visible = false;

        to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_side_2");
        if (to != null)
            to.visible = false;

        to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_bottom");
        if (to != null)
            to.visible = false;

        to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_content");
        if (to != null)
            to.visible = false;
    }

    /**
     * Holding the renderer mutex, removes every "line"+i texture below line_count and every
     * "seed"+i page below ioffset from both texture_list and file_list. It then drops the banner
     * and fader entries and zeroes the counters, so the next generate_scroll_text starts from an
     * empty set.
     */
    void clear_texture() {
        mRenderer._mutex.lock();
        TextureObject to;
        for(int i=0; i<mRenderer.line_count; i++) {
            to = (TextureObject)mRenderer.sceneSprite.texture_list.get("line"+i);
            if (to != null) {
                mRenderer.sceneSprite.texture_list.remove("line"+i);
                mRenderer.file_list.remove("line"+i);
            }
        }
        for(int i=0; i<mRenderer.ioffset; i++) {
            to = (TextureObject)mRenderer.sceneSprite.texture_list.get("seed"+i);
            if (to != null) {
                mRenderer.sceneSprite.texture_list.remove("seed"+i);
                mRenderer.file_list.remove("seed"+i);
                // texture_index is decremented once for each seed, banner or fader entry actually
                // found, so it stays in step with the removals.
                mRenderer.texture_index--;
            }
        }
        mRenderer.line_count = 0;
        mRenderer.ioffset = 0;

        mRenderer.start_animation = false;
        mRenderer.start_split = false;

        to = (TextureObject)mRenderer.sceneSprite.texture_list.get(mRenderer.banner_id);
        if (to != null) {
            mRenderer.sceneSprite.texture_list.remove(mRenderer.banner_id);
            mRenderer.file_list.remove(mRenderer.banner_id);
            mRenderer.texture_index--;
        }
        to = (TextureObject)mRenderer.sceneSprite.texture_list.get(mRenderer.fader_id);
        if (to != null) {
            mRenderer.sceneSprite.texture_list.remove(mRenderer.fader_id);
            mRenderer.file_list.remove(mRenderer.fader_id);
            mRenderer.texture_index--;
        }

        mRenderer._mutex.unlock();

    }

    /**
     * Request code 1200 matches both theme screens started from onOptionsItemSelected. The result
     * is only logged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1200) {
            Log.d("result","ok");
            if (resultCode == RESULT_OK) {
                Log.d("result","ok2");

            }
        }
    }


    /**
     * Renders mesg with a StaticLayout into a bitmap 900 px wide, with a height of at least 1080
     * px. If the text is taller, the bitmap is cut into 1080-px pages that break between lines.
     * Holding the mutex, it hides the previous lines, then queues one "seed"+page texture per page
     * and one "line"+i texture per layout line, pointing into its page through s_y. Finally it
     * sets ioffset, line2_count and start_split for the renderer.
     */
    void generate_scroll_text(JSONObject jso) {

        if (jso.has("mesg")) {

            // One page of rendered text. bmp is exactly 1080 px tall, yoffset is the layout y at
            // which the page starts, and end_offset is the layout y at which the next page begins,
            // or the full layout height on the last page.
            class BitmapSplit {
                Bitmap 	bmp;
                int 	yoffset;
                int 	end_offset;

                BitmapSplit(Bitmap b, int yoff) {
                    bmp = b;
                    yoffset = yoff;
                }
            }
            String mesg = jso.optString("mesg");


            // These values are shared with the renderer and fix each line's placement. x = 45/900
            // = 0.05 and w = (900 - 2*45)/900 = 0.9 of the width.
            mRenderer.mWidth = 900;
            mRenderer.xoffset = 45;
            mRenderer.mHeight = 600;
            TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            Typeface tf = Typeface.create("Arial", Typeface.BOLD);
            mTextPaint.setTypeface(tf);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            mTextPaint.setTextSize((int) 32);
            // Text wraps at 880 px, and the later translate(10, 0) centres that block in the
            // 900-px bitmap with 10-px side margins.
            final StaticLayout myStaticLayout = new StaticLayout(mesg, mTextPaint, (int) (mRenderer.mWidth - 20), Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
            int newHeight = myStaticLayout.getHeight();
            Log.d("height","h:"+newHeight);
            // Short text is padded to 1080 so that a single page has the same height as every
            // split page.
            if (newHeight < 1080)
                newHeight = 1080;
            ArrayList<BitmapSplit> bsplit_list = new  ArrayList<BitmapSplit>();

            final Bitmap bitmap = Bitmap.createBitmap((int)mRenderer.mWidth, newHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);


            canvas.save();
            canvas.translate(10, 0);
            myStaticLayout.draw(canvas);
            canvas.restore();
            Log.d("height","h:"+newHeight);
            if (newHeight > 1080) {
                // cut the rendered text into 1080-pixel pages, breaking between lines
                int yoffset = 0;
                int start_offset = 0;
                int isz = 1080;
                while(newHeight > 0) {
                    if (newHeight < isz) {
                        isz = newHeight;
                    }
                    Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, yoffset, (int)mRenderer.mWidth, isz);
                    // A short final slice is copied onto a blank 1080-px bitmap. This keeps every
                    // page the same height, which the seed textures' s_h of 1080 expects.
                    if (isz <  1080) {
                        Log.d("height", "readjust:" + yoffset + " newHeight:" + newHeight + " fix_height:"+isz);
                        Bitmap newBitmap = Bitmap.createBitmap((int)mRenderer.mWidth, 1080, Bitmap.Config.ARGB_8888);
                        Canvas tempCanvas = new Canvas(newBitmap);
                        tempCanvas.drawBitmap(cutBitmap, 0, 0, null);

                        cutBitmap.recycle();

                        cutBitmap = newBitmap;
                    }

                    BitmapSplit bsplit = new BitmapSplit(cutBitmap, yoffset);

                    // Defaults to the full layout height. When another page follows, the scan
                    // below overwrites it with the top of the first line that did not fit.
                    bsplit.end_offset = myStaticLayout.getHeight();
                    bsplit_list.add(bsplit);

                    if (newHeight <= 1080)
                        break;

                    Rect lineBounds = new Rect();
                    int ioff = start_offset;
                    int adjusted_last_bottom = 0;
                    // Scanning resumes at the first line not yet placed. Lines whose bottom lies
                    // within 1080 px of the page start are accepted, and the first one that does
                    // not fit becomes the next page's start.
                    for (int i = ioff; i < myStaticLayout.getLineCount(); i++) {
                        myStaticLayout.getLineBounds(i, lineBounds);
                        if (((lineBounds.top + lineBounds.height()) - yoffset) <= 1080) {
                            adjusted_last_bottom = lineBounds.top + lineBounds.height();
                            start_offset = i+1;
                        }
                        else {

                            int adjusted_top = lineBounds.top;
                            int new_h = adjusted_last_bottom - yoffset;
                            Log.d("height","readjust:"+yoffset+" newHeight:"+newHeight+" real_h:"+new_h);
                            // newHeight falls by the height actually consumed, which ends at the
                            // last accepted line's bottom, so the next page starts exactly at a
                            // line top.
                            newHeight -= new_h;
                            bsplit.end_offset = adjusted_top;
                            Log.d("height","readjust:"+adjusted_top+" newHeight:"+newHeight+" yoffset:"+adjusted_top);
                            yoffset = adjusted_top;
                            break;
                        }

                    }
                    Log.d("height","count:"+yoffset+" newHeight:"+newHeight);

                }

                // The full-height source is recycled only after every page has been copied out of
                // it.
                bitmap.recycle();
            }
            else {
                // For a single page, the uncut bitmap itself becomes the page, and its end covers
                // the whole layout.
                BitmapSplit split  = new 	BitmapSplit(bitmap, 0);
                split.yoffset = 0;
                split.end_offset = myStaticLayout.getHeight();;
                bsplit_list.add(split);
            }

            Log.d("trace","loc:2");

            // Everything from here on changes shared renderer state, so it runs under the mutex,
            // and the finally block releases it even if an exception escapes.
            mRenderer._mutex.lock();
            try {
            mRenderer.start_animation = false;
            Log.d("trace","loc:21");

            if (mRenderer.sceneSprite != null) {
                if (mRenderer.sceneSprite.texture_list != null) {
                    TextureObject to;
                    to = (TextureObject) mRenderer.sceneSprite.texture_list.get("next_hadith");

                    if (to != null) {
                        // Dims the next_hadith and bm_eng textures to 0.75 grey at 0.55 alpha and
                        // marks them touch_filtered, whenever they exist.
                        to.color = new float[]{0.75f, 0.75f, 0.75f, 0.55f};
                        to.color2 = null;
                        to.touch_filtered = true;
                        to.logged = false;
                    }
                    Log.d("trace","loc:22");
                    to = (TextureObject) mRenderer.sceneSprite.texture_list.get("bm_eng");

                    if (to != null) {
                        to.color = new float[]{0.75f, 0.75f, 0.75f, 0.55f};
                        to.color2 = null;
                        to.touch_filtered = true;
                    }

                    // line2_count still holds the line count from the previous call, so this hides
                    // exactly the old line textures before the count is reset below.
                    for (int i = 0; i < mRenderer.line2_count; i++) {
                        to = (TextureObject) mRenderer.sceneSprite.texture_list.get("line" + i);
                        if (to != null) {
                            to.visible = false;
                        }
                    }
                }
                Log.d("trace","loc:3");
                for (int i = 0; i < mRenderer.line_count; i++) {
                    mRenderer.tm.txtcollection.remove("line" + i);
                }
                Log.d("trace","loc:4");

            }
            Log.d("trace","loc:5");
            mRenderer.line2_count = 0;

            Log.d("trace","loc:6");
            int ioffset = 0;
            int end_offset = 0;
            BitmapSplit bsplit  = bsplit_list.get(ioffset);
            Log.d("height","count:"+ioffset+" end_offset:"+bsplit.end_offset);

            // Assigns each layout line to a page. When a line's bottom passes the current page's
            // end_offset, the page index advances, and if no page is left the loop stops with the
            // remaining lines unassigned. The local end_offset acts as a flag, where 0 means this
            // page's seed texture has not been queued yet.
            for (int i = 0; i < myStaticLayout.getLineCount(); i++) {
                Rect bounds = new Rect();
                myStaticLayout.getLineBounds(i, bounds);
                if ((bounds.top + bounds.height()) > bsplit.end_offset) {
                    ioffset++;
                    Log.d("height","count:"+ioffset+" end_offset:"+bsplit.end_offset);

                    if (ioffset >= bsplit_list.size()) {
                        break;
                    }
                    end_offset = 0;
                }

                // The y offset is 3 for the line that opened a page and 4 for the lines after it.
                // It is added to s_y below.
                float offset = 4;
                if (end_offset == 0) {
                    // The page texture carries the bitmap, is queued invisible at z 3 with 0.85
                    // alpha, and uses ServiceID "seed"+page. The line textures below carry no
                    // bitmap but use the same "quran_capture"+page filename.
                    BitmapTexture btexture = new BitmapTexture(null, "");
                    bsplit  = bsplit_list.get(ioffset);
                    btexture.bmp = bsplit.bmp;
                    btexture.y = 0;
                    btexture.x = 0;
                    btexture.w = 0;
                    btexture.h = 0;
                    btexture.mode = 5;
                    btexture.s_x = 0;
                    btexture.s_y = 0;
                    btexture.s_w = mRenderer.mWidth;
                    btexture.s_h = 1080;
                    btexture.z_order = 3;
                    btexture.color = new float[]{1.0f, 1.0f, 1.0f, 0.85f};
                    btexture.visible = false;
                    btexture.resource_file = false;
                    btexture.filename = "quran_capture" + ioffset + ".png";
                    btexture.ServiceID = "seed" + ioffset;
                    btexture.touch_filtered = false;
                    btexture.reinit = false;
                    mRenderer.bitmap_list.add(btexture);
                    offset = 3;
                    end_offset = 1;
                }
                Log.d("trace","loc:7");
                float len = myStaticLayout.getLineWidth(i);
                BitmapTexture btexture = new BitmapTexture(null, "");
                btexture.h = mRenderer.txt_h;
                // Lines stack downward from 0.75 in steps of txt_h, so line i sits at 0.75 -
                // i*txt_h whatever page it came from.
                btexture.y = 0.75f - i * btexture.h;
                btexture.x = mRenderer.xoffset / mRenderer.mWidth;
                btexture.w = (mRenderer.mWidth - (2 * (mRenderer.xoffset))) / mRenderer.mWidth;
                btexture.mode = 5;
                float new_y = bounds.top - bsplit.yoffset;
                Log.d("height","ioffset:"+ioffset+" rc.top:"+bounds.top+" yoffset:"+bsplit.yoffset+" effective:"+new_y);
                btexture.s_y = new_y + offset;
                btexture.s_x = 0;
                btexture.actual_len = len;
                btexture.s_w = mRenderer.mWidth;
                btexture.s_h = bounds.height();
                btexture.z_order = 5;
                btexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                btexture.visible = false;
                btexture.resource_file = false;
                btexture.filename = "quran_capture" + ioffset + ".png";
                btexture.ServiceID = "line" + i;
                btexture.touch_filtered = true;
                btexture.reinit = false;
                mRenderer.bitmap_list.add(btexture);
            }

            Log.d("trace","loc:8");

            // ioffset ends as the last page index used, or as the page count when lines ran out of
            // pages. clear_texture later uses it as its bound for seed textures.
            mRenderer.ioffset = ioffset;
            mRenderer.line2_count = myStaticLayout.getLineCount();
            mRenderer.start_split = true;
            } finally {
                mRenderer._mutex.unlock();
            }

        }
    }



    /**
     * Central dispatcher for every message posted to mUpdateHandler. It switches on msg.what, with
     * arg1 and obj carrying each case's parameters. Any exception, such as a null renderer on a
     * device without GL, is caught and logged, so a failing message never stops the handler.
     */
    @Override
    protected void activity_handleMessage(final Message msg) {
        try {
            Log.d("signage","activity_handleMessage:"+msg.what+" arg1:"+msg.arg1);
            switch(msg.what) {
                // Case 6 only logs the "backgnd" value of the payload.
                case	6:
                    {
                        JSONObject jso = (JSONObject)msg.obj;
                        if (jso.has("backgnd")) {
                            Log.d("signage","backgnd:"+jso.optString("backgnd"));

                        }

                    }
                    break;
                // For case 133, arg1 0 delivers the parameters for the prayer that chkServer.tag
                // points to (1..6). They trigger get_solat_files and are cached in meta data under
                // "solat_param_"+venueid and the prayer name. arg1 1 advances the chain.
                case    133:
                    switch(msg.arg1) {
                        case    0:
                            JSONObject param = (JSONObject)msg.obj;
                            Log.d("signage","tag:"+chkServer.tag+" param:"+param.toString());
                            switch(chkServer.tag) {
                                case	1:
                                    chkServer.get_solat_files(param, "Subuh");
                                    chkServer.mOpenHelper.save_meta_data("solat_param_"+venueid, "Subuh", param.toString());
                                    break;
                                case	2:
                                    chkServer.get_solat_files(param, "Zohor");
                                    chkServer.mOpenHelper.save_meta_data("solat_param_"+venueid, "Zohor", param.toString());
                                    break;
                                case	3:
                                    chkServer.get_solat_files(param, "Asar");
                                    chkServer.mOpenHelper.save_meta_data("solat_param_"+venueid, "Asar", param.toString());
                                    break;
                                case	4:
                                    chkServer.get_solat_files(param, "Maghrib");
                                    chkServer.mOpenHelper.save_meta_data("solat_param_"+venueid, "Maghrib", param.toString());
                                    break;
                                case	5:
                                    chkServer.get_solat_files(param, "Isyak");
                                    chkServer.mOpenHelper.save_meta_data("solat_param_"+venueid, "Isyak", param.toString());
                                    break;
                                case	6:
                                    chkServer.get_solat_files(param, "Jumaat");
                                    chkServer.mOpenHelper.save_meta_data("solat_param_"+venueid, "Jumaat", param.toString());
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Each arg1==1 reply moves tag one step and requests the next prayer: 1→2
                        // Zohor, 2→3 Asar, 3→4 Maghrib, 4→5 Isyak, 5→6 Jumaat. At tag 6 nothing
                        // more is requested, so the chain ends.
                        case    1:
                            if (chkServer.tag != 6) {
                                chkServer.tag++;
                                switch(chkServer.tag) {
                                    case	2:
                                        chkServer.get_solat_param(venueid, "Zohor", chkServer.tag);
                                        break;
                                    case	3:
                                        chkServer.get_solat_param(venueid, "Asar", chkServer.tag);
                                        break;
                                    case	4:
                                        chkServer.get_solat_param(venueid, "Maghrib", chkServer.tag);
                                        break;
                                    case	5:
                                        chkServer.get_solat_param(venueid, "Isyak", chkServer.tag);
                                        break;
                                    case	6:
                                        chkServer.get_solat_param(venueid, "Jumaat", chkServer.tag);
                                        break;
                                    case	1:
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // arg1 1 selects 12-hour display and any other value selects 24-hour. JakimIsyak
                // is cleared, and the choice is written with commit, which blocks until the
                // preference is stored.
                case		3004:
                    if (msg.arg1 == 1)
                        mRenderer.pref24hrFormat = false;
                    else
                        mRenderer.pref24hrFormat = true;

                    mRenderer.solatcalc.JakimIsyak = "";
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("pref24hrFormat", mRenderer.pref24hrFormat);
                    editor.commit();
                    break;
                case	3000:
                    if (msg.arg1 == 1)
                        mRenderer.ImsakEnabled = true;
                    else
                        mRenderer.ImsakEnabled = false;
                    break;
                case	3001:
                    if (msg.arg1 == 1)
                        mRenderer.dhuha_enabled = true;
                    else
                        mRenderer.dhuha_enabled = false;
                    break;
                // gen_Location runs under the mutex here, with the unlock in finally. Case 405
                // below calls it without taking the lock.
                case	408:
                    {
                        mRenderer._mutex.lock();
                        try {
                            mRenderer.gen_Location();
                        } finally {
                            mRenderer._mutex.unlock();
                        }
                    }
                    break;
                case	409:
                    {
                        JSONObject jso = (JSONObject)msg.obj;
                        if (jso != null) {
                            generate_scroll_text(jso);
                        }
                    }
                    break;
                // Case 410 hides the banner and stops any video, then loads the background with
                // arg1 as the mode. The setting_back_in_progress flag is set by the task's
                // constructor and cleared at the end of onPostExecute, so a second 410 during a
                // load is ignored.
                case	410:
                    {
                        TextureObject to = (TextureObject) mRenderer.sceneSprite.texture_list.get(mRenderer.banner_id);
                        if (to != null) {
                            to.setInvisible();
                        }
                        if (mRenderer.videoView.isPlaying()) {
                            mRenderer.videoView.stopPlayback();
                        }

                        if (mRenderer.setting_back_in_progress == false)
                            new set_reduced_backgnd(this, msg.arg1, false, null).execute();
                    }

                    break;
                case	405:
                    mRenderer.gen_Location();
                    break;
                // Case 404 stops video and, under the mutex, resets banner playback: duration 0,
                // index -1 so the next advance starts over, and query flag cleared. It also sets
                // display_content and hide_items; everything after that only logs.
                case	404:
                    if (mRenderer.videoView.isPlaying()) {
                        mRenderer.videoView.stopPlayback();
                    }
                    mRenderer._mutex.lock();
                    mRenderer.banner_duration = 0;
                    mRenderer.banner_index = -1;
                    mRenderer.display_content = true;
                    mRenderer.query_request_issued = false;
                    mRenderer._mutex.unlock();

                    mRenderer.hide_items = true;
                    if (mRenderer.content_type == 1)
                        Log.d("signage","video mode");
                    else
                        Log.d("signage","banner mode");
                    if (mRenderer.jarray != null) {
                        Log.d("signage","jarray != null");
                    }
                    break;
                // Case 407 shows the banner image in msg.obj ("file", "duration") and is skipped
                // in video mode (content_type 1). In reduced mode the banner loads only after the
                // background task finishes, through its mode 407 follow-up, so nothing loads if a
                // background load is already running. In full mode it loads at once.
                case	407:
                    if (mRenderer.content_type == 1)
                        break;

                    JSONObject	jso = (JSONObject)msg.obj;
                    if (mRenderer.videoView != null)
                        mRenderer.videoView.setVisibility(View.GONE);
                    TextureObject	to = (TextureObject) mRenderer.sceneSprite.texture_list.get(mRenderer.banner_id);
                    if (mRenderer.reduced_mode) {
                        video_reduced_screen();
                        if (mRenderer.setting_back_in_progress == false)
                            new set_reduced_backgnd(this, 407, false, jso).execute();
                    }
                    else {
                        video_full_screen();
                        hide_reduced_backgnd();
                        new getImgTask(jso.optString("file"), jso.optInt("duration"), 407).execute();
                    }
                    break;

            }
        }
        catch(Exception e) {
            Log.d("error", "activity_handleMessage", e);

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.signage_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Titles the language item from the per-venue description saved by show_lang_options, with
     * "English" as the default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        language = menu.findItem(R.id.id_language);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        language.setTitle("Language - " + sharedPref.getString("langdesc_"+venueid, "English"));
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the translation stored under the given key in jlang. A null jlang or a missing key
     * returns the key unchanged, so untranslated labels show their raw key.
     */
    public String get_language(JSONObject jlang, String WaktuTimeStr, boolean eng) {
        if (jlang != null && jlang.has(WaktuTimeStr))
            return jlang.optString(WaktuTimeStr);
        return WaktuTimeStr;
    }

    /**
     * Draws the upper-cased label centred in a 200-px-wide block at (xoffset, y). The font shrinks
     * from 56 in steps of 0.5 until the layout is at most 90 px tall, which takes at most 101
     * tries. If it never fits, the size 6 layout is drawn anyway. The returned JSON holds the
     * position, the layout height and width, and the caller's size argument, not the chosen font
     * size.
     */
    JSONObject draw_solat_type(String solatid, JSONObject jlang, Canvas newcanvas, Paint paint, int y, int size, int xoffset) {
        String text = get_language(jlang, solatid, true).toUpperCase();
        TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        StaticLayout myStaticLayout = null;
        // shrink the text until it fits within 90 pixels of height
        for (float fsize = 56; fsize >= 6; fsize -= 0.5f) {
            mTextPaint.setTextSize(fsize);
            mTextPaint.setShadowLayer(5, 2, 2, Color.rgb(15,15,15));
            myStaticLayout = new StaticLayout(text, mTextPaint, 200, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            if (myStaticLayout.getHeight() <= 90)
                break;
        }
        newcanvas.save();
        newcanvas.translate(xoffset, y);
        myStaticLayout.draw(newcanvas);
        newcanvas.restore();

        int h = myStaticLayout.getHeight();
        int w = myStaticLayout.getWidth();
        JSONObject jso = new JSONObject();
        try {
            jso.put("x", xoffset);
            jso.put("y", y);
            jso.put("h", h);
            jso.put("w", w);
            jso.put("size", size);
            Log.i(solatid, jso.toString());
        } catch (JSONException e) {

        }
        return jso;
    }

    /**
     * Each menu item's id is its array index, so the click listener can read the same entry back.
     * A pick stores the "lang" and "desc" values under per-venue keys, retitles the menu item,
     * rebuilds textures under the mutex and saves the choice to the server with code 3003.
     */
    void show_lang_options(final JSONArray jarray) {
        View anchor = findViewById(R.id.toolbar);
        PopupMenu popup = new PopupMenu(this, anchor);
        for (int i = 0; i < jarray.length(); i++) {
            try {
                popup.getMenu().add(0, i, 0, jarray.getJSONObject(i).getString("desc"));
            } catch (JSONException e) {

            }
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SignageConfigActivity.this).edit();
                    editor.putString("language_"+venueid, jarray.getJSONObject(item.getItemId()).getString("lang"));
                    editor.putString("langdesc_"+venueid, jarray.getJSONObject(item.getItemId()).getString("desc"));
                    editor.commit();
                    language.setTitle("Language - " + jarray.getJSONObject(item.getItemId()).getString("desc"));
                    mRenderer._mutex.lock();
                    mRenderer.init_texture();
                    mRenderer._mutex.unlock();
                    chkServer.save_signage_clock_theme(venueid, 3003, jarray.getJSONObject(item.getItemId()).getString("lang"));
                } catch (JSONException e) {

                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Both theme screens use request code 1200, which onActivityResult checks for. The signage
     * option screen is started by class name string without waiting for a result. Every item also
     * falls through to the base handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.clock_gallery) {
            Intent intent = new Intent(this, ClockThemeActivity.class);
            intent.putExtra("userid", userid);
            intent.putExtra("venueid", venueid);
            intent.putExtra("venue_admin", true);
            startActivityForResult(intent, 1200);
        }
        else if (id == R.id.clock_design) {
            Intent intent = new Intent(this, ClockThemeDesignActivity.class);
            intent.putExtra("direct_design", true);
            intent.putExtra("userid", userid);
            intent.putExtra("venueid", venueid);
            intent.putExtra("venue_admin", true);
            startActivityForResult(intent, 1200);
        }
        else if (id == R.id.id_language) {
            JSONArray jarray = BravivexApplication.getHelper(this).get_language_support();
            if (jarray != null) {
                show_lang_options(jarray);
            }
        }
        else if (id == R.id.id_signage_option) {
            Intent intent = new Intent().setClassName(this, "com.bravivex.actif.SignageOptionActivity");
            intent.putExtra("userid", userid);
            intent.putExtra("venueid", venueid);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards every message to activity_handleMessage, so senders only need a reference to this
     * handler.
     */
    @SuppressWarnings("unused")
    class UpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            activity_handleMessage(msg);
        }
    }

    /*

        Background

         */
    class set_reduced_backgnd extends AsyncTask<Void, Void, Bitmap> {
        protected Bitmap	bmp = null;
        protected JSONObject jso = null;
        /**
         * The content slice is built or shown only when this is false.
         */
        protected	boolean content_hide = true;
        protected int	mode = 0;
        protected	Context	context = null;

        /**
         * Loads a background image for the reduced layout. The constructor runs on the calling
         * thread: it chooses a meta-data file key by mode and decodes the file there.
         * doInBackground only resizes, and onPostExecute cuts the bitmap into top, side, bottom
         * and content slices and then runs the mode's follow-up. The constructor sets
         * setting_back_in_progress, and onPostExecute clears it last.
         */
        public	set_reduced_backgnd(Context c, int	m, boolean b, final JSONObject j) {
            mRenderer.setting_back_in_progress = true;
            content_hide = b;
            context = c;
            mode = m;
            jso	= j;
            Log.d("signage","set reduced_backgnd:2 mode:"+m);
            TextureObject to;
            back_init = false;
            // The constructor clears back_init on the line above this lookup, so the lookup result
            // does not change the outcome and the lookup block below runs on each construction.
            to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_seed");
            if (to == null) {
                back_init = false;
            }
            if (back_init == false) {
                back_init = true;
                File file;
                String axn = "";


                switch(m) {
                    // Modes 1 to 4 try a phase-specific key for the active prayer (_prior_solat,
                    // _during_azan, _iqamah, _solat) and fall back to its _backgnd key when that
                    // is empty. Modes 3 and 4 also stop any playing video first.
                    case	1:
                        axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_prior_solat");
                        if (axn.length() == 0)
                            axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_backgnd");
                        back_init = false;
                        break;
                    case	2:
                        axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_during_azan");
                        if (axn.length() == 0)
                            axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_backgnd");
                        back_init = false;
                        break;
                    case	3:
                        if (mRenderer.videoView.isPlaying())
                            mRenderer.videoView.stopPlayback();
                        axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_iqamah");
                        if (axn.length() == 0)
                            axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_backgnd");
                        back_init = false;
                        break;
                    case	4:
                        if (mRenderer.videoView.isPlaying())
                            mRenderer.videoView.stopPlayback();
                        axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_solat");
                        if (axn.length() == 0)
                            axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, mRenderer.ActiveAzanStr+"_backgnd");
                        back_init = false;
                        break;
                    case	5:
                        String actv = mRenderer.ActiveAzanStr;
                        if (actv.equals("Imsak"))
                            actv = "Subuh";
                        if (actv.equals("Syuruk"))
                            actv = "Zohor";
                        if (actv.equals("Dhuha"))
                            actv = "Zohor";

                        // Mode 5 acts only while display_content is false and no video plays.
                        // Otherwise axn stays empty, no bitmap loads, and onPostExecute re-shows
                        // the existing slices.
                        if (mRenderer.display_content == false && mRenderer.videoView.isPlaying() == false) {
                            File externalpath = BravivexApplication.get_external_path();
                            if (mRenderer.allow_backgnd_video) {
                                // getIdentifier returns 0 when no raw "backgnd" resource exists.
                                // In that case the mapped _backgnd image is used instead of video.
                                int video_id = context.getResources().getIdentifier("raw/" + "backgnd", null,
                                        context.getPackageName());
                                Log.d("signage","1.resource:"+video_id);

                                Uri video = Uri.parse("android.resource://"+context.getPackageName()+"/raw/"+video_id);
                                if (video_id > 0) {
                                    to = (TextureObject)mRenderer.sceneSprite.texture_list.get(mRenderer.banner_id);
                                    if (to != null) {
                                        to.setInvisible();
                                    }
                                    mRenderer.videoView.setVideoURI(video);
                                    mRenderer.videoView.start();
                                    // Replays the video from the start each time it ends, for as
                                    // long as display_content stays false.
                                    mRenderer.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            if (mRenderer.display_content == false) {
                                                mRenderer.videoView.seekTo(0);
                                                mRenderer.videoView.start();
                                            }

                                        }
                                    });

                                }
                                else {
                                    actv = mRenderer.ActiveAzanStr;
                                    if (actv.equals("Imsak"))
                                        actv = "Subuh";
                                    if (actv.equals("Syuruk"))
                                        actv = "Zohor";
                                    if (actv.equals("Dhuha"))
                                        actv = "Zohor";
                                    axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, actv+"_backgnd");
                                }
                            }
                            else {
                                actv = mRenderer.ActiveAzanStr;
                                if (actv.equals("Imsak"))
                                    actv = "Subuh";
                                if (actv.equals("Syuruk"))
                                    actv = "Zohor";
                                if (actv.equals("Dhuha"))
                                    actv = "Zohor";
                                axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, actv+"_backgnd");
                            }


                        }
                        back_init = false;
                        break;
                    case	0:

                    default:
                        // Modes 0, 401, 407 and any others use the active prayer's _backgnd image.
                        // Imsak is read as Subuh, and Syuruk or Dhuha as Zohor, so those times
                        // share another prayer's stored background.
                        String dactv = mRenderer.ActiveAzanStr;
                        if (dactv.equals("Imsak"))
                            dactv = "Subuh";
                        if (dactv.equals("Syuruk"))
                            dactv = "Zohor";
                        if (dactv.equals("Dhuha"))
                            dactv = "Zohor";
                        axn = mRenderer.mOpenHelper.get_meta_data("solat_file_"+venueid, dactv+"_backgnd");

                        break;
                }
                Log.d("signage", axn);
                if (axn.length() > 0) {
                    File file_path = BravivexApplication.get_external_path();
                    // The stored value is appended directly after "uploads" under the external
                    // path, with no separator added.
                    file = new File(file_path, "uploads"+axn);
                    if (file.exists()) {
                        Log.d("signage","exist:"+file.getAbsolutePath());
                        bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                        // A file that does not decode is deleted, so a later lookup reports it
                        // missing instead of failing to decode again.
                        if (bmp == null) {
                            file.delete();
                        }
                    }
                    else
                        Log.d("signage","not exist:"+file.getAbsolutePath());

                }
            }
            Log.d("signage","set reduced_backgnd:3 mode:"+m);

        }

        /**
         * With hd_size_small set, scales to exactly 1280x720. Otherwise it only shrinks images
         * wider than the screen, stretching them to screen size: for example, 3840x2160 on a
         * 1920x1080 screen becomes 1920x1080. A null bitmap passes through.
         */
        protected Bitmap doInBackground(Void... unused) {
            Log.d("signage","set reduced_backgnd:4 mode:"+mode);
            if (bmp != null) {
                if (hd_size_small)
                    bmp = getResizedBitmap2(bmp, 1280, 720);
                else if (mRenderer.mScreenWidth < bmp.getWidth()) {
                    bmp = getResizedBitmap2(bmp, (int)mRenderer.mScreenWidth, (int)mRenderer.mScreenHeight);
                }
            }
            Log.d("signage","set reduced_backgnd:5 mode:"+mode);

            return bmp;
        }

        /**
         * Source rectangles (s_*) are in bitmap pixels, while x, y, w and h are screen fractions
         * with y measured from the bottom. Each slice covers the part of the screen outside the
         * content rectangle with the matching part of the image. Example with a 1920x1080 image
         * and content .1/.05/.8/.7: top s_h 54 at y .95, side_1 s_w 192, bottom s_y 810 and s_h
         * 270, side_2 s_x 1728, content y .25.
         */
        protected void onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);
            Log.e("signage", "set reduced_backgnd:6 mode:"+mode);
            if (bmp != null) {
                Log.e("signage", "set reduced_backgnd:7 mode:"+mode);
                BitmapTexture 		btexture;
                TextureObject to;
                float bmp_w = (float)bmp.getWidth();
                float bmp_h = (float)bmp.getHeight();

                // The full image is queued once as an invisible "backgnd_seed" at z -2 carrying
                // the bitmap. The slices that follow have no bitmap but share the "backgnd"
                // filename.
                btexture = new BitmapTexture(null, "");
                btexture.bmp = bmp;
                btexture.reinit = false;
                btexture.s_x = 0;
                btexture.s_y = 0;
                btexture.s_w = bmp_w;
                btexture.s_h = bmp_h;
                btexture.x = 0;
                btexture.y = 0;
                btexture.w = 1;
                btexture.h = 1;
                btexture.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                btexture.mode = 5;
                btexture.texture_index = 0;
                btexture.resource_file = false;
                btexture.filename = "backgnd";
                mRenderer._mutex.lock();
                btexture.ServiceID = "backgnd_seed";
                btexture.z_order = -2;
                btexture.visible = false;
                mRenderer.bitmap_list.add(btexture);
                mRenderer._mutex.unlock();

                // A slice is queued only when its margin is non-zero. A zero margin hides any old
                // slice under that key, so a layout change does not leave a stale strip.
                if (mRenderer.content_y > 0) {
                    btexture = new BitmapTexture(null, "");
                    btexture.s_x = 0;
                    btexture.s_y = 0;
                    btexture.s_w = bmp_w;
                    btexture.s_h = bmp_h * mRenderer.content_y;
                    btexture.x = 0;
                    btexture.y = 1.0f - mRenderer.content_y;
                    btexture.w = 1;
                    btexture.h = mRenderer.content_y;
                    btexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    btexture.mode = 5;
                    btexture.texture_index = 0;
                    btexture.resource_file = false;
                    btexture.filename = "backgnd";
                    mRenderer._mutex.lock();
                    btexture.ServiceID = "backgnd_top";
                    btexture.z_order = -2;
                    btexture.visible = true;
                    mRenderer.bitmap_list.add(btexture);
                    mRenderer._mutex.unlock();
                }
                else {
                    to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_top");
                    if (to != null)
                        to.visible = false;
                }

                if (mRenderer.content_x > 0) {
                    btexture = new BitmapTexture(null, "");

                    btexture.s_x = 0;
                    btexture.s_y = 0;
                    btexture.s_w = bmp_w * mRenderer.content_x;
                    btexture.s_h = bmp_h;
                    btexture.x = 0;
                    btexture.y = 0;
                    btexture.w = mRenderer.content_x;
                    btexture.h = 1;
                    btexture.color = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                    btexture.mode = 5;
                    btexture.texture_index = 0;
                    btexture.resource_file = false;
                    btexture.filename = "backgnd";
                    mRenderer._mutex.lock();
                    btexture.ServiceID = "backgnd_side_1";
                    btexture.z_order = -2;
                    btexture.visible = true;
                    mRenderer.bitmap_list.add(btexture);
                    mRenderer._mutex.unlock();
                }
                else {
                    to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_side_1");
                    if (to != null)
                        to.visible = false;
                }

                if (mRenderer.content_y + mRenderer.content_h < 1.0f) {
                    btexture = new BitmapTexture(null, "");

                    btexture.s_x = 0;
                    btexture.s_y = (mRenderer.content_y + mRenderer.content_h)*bmp_h;
                    btexture.s_w = bmp_w;
                    btexture.s_h = (1.0f - (mRenderer.content_y + mRenderer.content_h))*bmp_h;
                    btexture.x = 0;
                    btexture.y = 0;
                    btexture.w = 1;
                    btexture.h = 1.0f - (mRenderer.content_y + mRenderer.content_h);
                    btexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    btexture.mode = 5;
                    btexture.texture_index = 0;
                    btexture.resource_file = false;
                    btexture.filename = "backgnd";
                    mRenderer._mutex.lock();
                    btexture.ServiceID = "backgnd_bottom";
                    btexture.z_order = -2;
                    btexture.visible = true;
                    mRenderer.bitmap_list.add(btexture);
                    mRenderer._mutex.unlock();
                }
                else {
                    to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_bottom");
                    if (to != null)
                        to.visible = false;
                }

                if (mRenderer.content_x + mRenderer.content_w < 1.0f) {
                    btexture = new BitmapTexture(null, "");

                    btexture.s_x = ( mRenderer.content_x + mRenderer.content_w)*bmp_w;
                    btexture.s_y = 0;
                    btexture.s_w = ( 1.0f - (mRenderer.content_x + mRenderer.content_w) )*bmp_w;
                    btexture.s_h = bmp_h;
                    btexture.x = mRenderer.content_x + mRenderer.content_w;
                    btexture.y = 0;
                    btexture.w = 1.0f - (mRenderer.content_x + mRenderer.content_w);
                    btexture.h = 1;
                    btexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    btexture.mode = 5;
                    btexture.texture_index = 0;
                    btexture.resource_file = false;
                    btexture.filename = "backgnd";
                    mRenderer._mutex.lock();
                    btexture.ServiceID = "backgnd_side_2";
                    btexture.z_order = -2;
                    btexture.visible = true;
                    mRenderer.bitmap_list.add(btexture);
                    mRenderer._mutex.unlock();
                }
                else {
                    to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_side_2");
                    if (to != null)
                        to.visible = false;
                }

                // The content slice fills the content rectangle itself, at y = 1 - (content_y +
                // content_h) because y here counts from the bottom.
                if (content_hide == false) {
                    to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_content");
                    if (to != null) {
                        to.setVisible();
                    }

                    btexture = new BitmapTexture(null, "");
                    btexture.s_x = mRenderer.content_x*bmp_w;
                    btexture.s_y = mRenderer.content_y*bmp_h;
                    btexture.s_w = mRenderer.content_w*bmp_w;
                    btexture.s_h = mRenderer.content_h*bmp_h;
                    btexture.x = mRenderer.content_x;
                    btexture.y = 1.0f - ( mRenderer.content_y +  mRenderer.content_h);
                    btexture.w = mRenderer.content_w;
                    btexture.h = mRenderer.content_h;
                    btexture.color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
                    btexture.mode = 5;
                    btexture.texture_index = 0;
                    btexture.resource_file = false;
                    btexture.filename = "backgnd";
                    mRenderer._mutex.lock();
                    btexture.ServiceID = "backgnd_content";
                    btexture.z_order = -2;
                    btexture.visible = true;
                    mRenderer.bitmap_list.add(btexture);
                    mRenderer._mutex.unlock();
                }
                else {
                    to = (TextureObject)mRenderer.sceneSprite.texture_list.get("backgnd_content");
                    if (to != null)
                        to.visible = false;
                }
            }
            else {
                // Without a new bitmap, the slices from an earlier load are made visible again.
                // The content slice follows content_hide.
                Log.e("signage","set reduced_backgnd:8 mode:"+mode);
                TextureObject to;
                to = (TextureObject) mRenderer.sceneSprite.texture_list.get("backgnd_top");
                if (to != null) {
                    to.visible = true;
                    Log.d("signage","set reduced_backgnd:8.1 mode:"+mode);
                }
                to = (TextureObject) mRenderer.sceneSprite.texture_list.get("backgnd_side_1");
                if (to != null) {
                    to.visible = true;
                    Log.d("signage","set reduced_backgnd:8.2 mode:"+mode);
                }
                to = (TextureObject) mRenderer.sceneSprite.texture_list.get("backgnd_side_2");
                if (to != null) {
                    to.visible = true;
                    Log.d("signage","set reduced_backgnd:8.3 mode:"+mode);
                }
                to = (TextureObject) mRenderer.sceneSprite.texture_list.get("backgnd_bottom");
                if (to != null) {
                    to.visible = true;
                    Log.d("signage","set reduced_backgnd:8.4 mode:"+mode);
                }
                to = (TextureObject) mRenderer.sceneSprite.texture_list.get("backgnd_content");
                if (to != null) {
                    if (content_hide ==  false)
                        to.visible = true;
                    else
                        to.visible = false;
                    Log.d("signage","set reduced_backgnd:8.5 mode:"+mode);
                }
            }

            // Follow-up once the background is in place. Modes 0 and 401 request a random scroll
            // text. Mode 407 starts loading the banner whose JSON came from message 407, which is
            // the only mode that uses jso.
            switch(mode) {
                case	0:
                case	401:

                    get_random_scroll_text(true);
                    break;
                case	407:
                    new getImgTask(jso.optString("file"), jso.optInt("duration"), 407).execute();

                    break;
                default:
                    break;
            }
            Log.d("signage","set reduced_backgnd:9 mode:"+mode);
            // Cleared last, so any 410 or 407 message arriving during the load is ignored until
            // every slice and the follow-up have been queued.
            mRenderer.setting_back_in_progress = false;
        }

    }

    /**
     * Loads one banner image and queues it as a full-screen texture. The constructor runs on the
     * calling thread: it resolves the file, converts a non-PNG image to a sibling PNG and decodes
     * it. doInBackground only downscales the result, and onPostExecute swaps the banner ids and
     * queues the texture.
     */
    class getImgTask extends AsyncTask<Void, Void, Bitmap> {
        protected	String filename = "";
        protected	int duration = 0;
        protected	boolean fade = false;
        protected	int id = 0;
        protected   Bitmap bmp = null;
        protected File file = null;

        public getImgTask(String f, int du, int i) {
            filename =  f;
            duration = du;
            id = i;

            Log.d("signage","getImgTask:start");

            File path = BravivexApplication.get_external_path();
            file = new File(path, filename);
            Log.d("signage","getImgTask load file"+file.getAbsolutePath());
            if (file.exists()) {
                Log.d("signage","getImgTask load file:"+file.getAbsolutePath()+" exist");
                // A non-PNG file is replaced by a sibling ".png", so "media/a.jpg" becomes
                // "media/a.png". An existing PNG is reused. Otherwise the original is decoded and
                // written as a PNG; the quality value 100 has no effect for lossless PNG. A name
                // without a dot is used as is.
                int pos = filename.lastIndexOf('.');
                if (pos >= 0) {
                    String exten = filename.substring(pos+1);
                    Log.d("signage", "exten:"+exten);
                    if (exten.equals("png") == false) {
                        filename = filename.substring(0,pos) +".png";

                        File file2 = new File(path, filename);
                        if (file2.exists()) {
                            file = file2;
                        }
                        else {
                            try {
                                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                                if (bmp != null) {
                                    FileOutputStream out = new FileOutputStream(file2);
                                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                    bmp.recycle();
                                    bmp = null;
                                    file = file2;

                                    Log.d("signage", "save to:" + file2.getAbsolutePath());
                                }
                            } catch (IOException e) {


                            }
                        }
                    }
                }
                // Decodes whichever file was settled on. When the file is missing, bmp stays null
                // and file.exists() decides the branch in onPostExecute.
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                Log.d("signage","getImgTask load file:"+file.getAbsolutePath()+" done");

            }
        }

        /**
         * Shrinks only images wider than the screen. With hd_size_small set, they become 1280x720.
         * In reduced mode they are sized to the content area: for example, 3840 wide on a
         * 1920x1080 screen with content .8 by .7 becomes 1536x756. Otherwise they become full
         * screen size.
         */
        protected Bitmap doInBackground(Void... unused) {
            if (bmp != null) {
                if (mRenderer.mScreenWidth < bmp.getWidth()) {
                    if (hd_size_small)
                        bmp = getResizedBitmap2(bmp, 1280, 720);
                    else {
                        if (mRenderer.reduced_mode)
                            bmp = getResizedBitmap2(bmp, (int)(mRenderer.mScreenWidth * mRenderer.content_w), (int)(mRenderer.mScreenHeight * mRenderer.content_h));
                        else
                            bmp = getResizedBitmap2(bmp, (int)mRenderer.mScreenWidth, (int)mRenderer.mScreenHeight);
                    }
                }
            }
            return bmp;
        }

        protected void  onPostExecute(Bitmap bmp) {
            super.onPostExecute(bmp);

            TextureObject 	to;

            if (file.exists()) {
                Log.d("signage","getImgTask:1");
                BitmapTexture btexture = new BitmapTexture(null, "");
                // duration is in seconds and the renderer's durations are in milliseconds, so 10
                // becomes 10000.
                mRenderer.temp_duration = duration*1000.0f;
                mRenderer.banner_duration = duration*1000.0f;

                // With fading on, the ids alternate on each load. If banner_id is "banner", the
                // new image goes under "fade_banner" and "banner" becomes the fader, and the next
                // load swaps them back. With fading off, both ids stay fixed.
                if (fade_out_enabled) {
                    if (banner_id.equals("banner") == false) {
                        banner_id = "banner";
                        fader_id = "fade_banner";
                    }
                    else {
                        banner_id = "fade_banner";
                        fader_id = "banner";
                    }
                }
                else {
                    banner_id = "banner";
                    fader_id = "fade_banner";
                }

                if (bmp != null) {
                    Log.d("signage","getImgTask: != null");

                    btexture.bmp = bmp;
                    btexture.reinit = false;
                    btexture.s_x = 0;
                    btexture.s_y = 0;
                    btexture.s_w = bmp.getWidth();
                    btexture.s_h = bmp.getHeight();
                    btexture.filename = banner_id;
                }
                else {
                    Log.d("signage","getImgTask:=null");
                    btexture.filename = filename;
                }
                btexture.x = -1;
                btexture.y = 0;
                btexture.w = 1;
                btexture.h = 1;
                btexture.color	= new float[] {1.0f, 1.0f, 1.0f, 1.0f};
                btexture.mode = 5;
                btexture.texture_index = 0;
                btexture.resource_file = false;

                Log.d("signage","getImgTask file:"+filename);
                mRenderer._mutex.lock();
                // Both renderer ids are blanked while the new texture is queued. Any old texture
                // still under the new key is hidden first.
                mRenderer.fader_id = "";
                mRenderer.banner_id = "";
                btexture.ServiceID = banner_id;

                to = (TextureObject)mRenderer.sceneSprite.texture_list.get(banner_id);
                if (to != null)
                    to.visible =  false;
                btexture.z_order = -1;
                btexture.visible = true;
                btexture.with_filter = false;
                mRenderer.bitmap_list.add(btexture);

                mRenderer._mutex.unlock();
                Log.d("signage","getImgTask done index:"+mRenderer.banner_index);

                // Only message-407 loads publish the new ids to the renderer and mark the banner
                // started. In reduced mode the first such load also requests a random scroll text,
                // guarded by mode_set.
                if (id == 407) {
                    mRenderer.banner_started = true;
                    mRenderer._mutex.lock();
                    mRenderer.banner_id = banner_id;
                    mRenderer.fader_id = fader_id;
                    mRenderer._mutex.unlock();
                    if (mRenderer.reduced_mode && mode_set == false) {
                        mode_set = true;
                        get_random_scroll_text(true);
                    }
                }

            }
            else {
                // For a missing 407 file, the banner index advances, a new query is allowed and
                // temp_duration is cut to 1 ms, so the renderer can move on to the next banner.
                if (id == 407) {
                    mRenderer.banner_index++;
                    mRenderer.query_request_issued = false;
                    mRenderer.temp_duration = 1.0f;
                }
            }


        }
    }

}
