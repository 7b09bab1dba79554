/*
 * Runs a clock-theme editor in which an OpenGL view drawn by GLClockDesign shows the dial, and
 * almost all work is routed through mUpdateHandler into activity_handleMessage, which switches on
 * msg.what. Code 330 carries a TextureObject whose id names a control; these branches change
 * renderer fields such as color_type, display_mode, the needle and label types and the colors, and
 * the seek bar then writes the alpha of whichever color color_type selects. A photo from the
 * gallery or camera is downscaled off the UI thread by LoadImageTask, cropped in
 * CropResizeActivity, and its PNG becomes the renderer's inner picture. "post" sets the renderer's
 * Snapshot flag, and cases 921 and 920 hide and restore layers, compose an 800x800 PNG sheet and
 * store the theme's settings as Pherialize text in DatabaseHandler meta data. Code 1000 loads a
 * stored design back into the renderer.
 */
package com.ixremex.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.core.content.FileProvider;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.pes.androidmaterialcolorpickerdialog.ColorPickerCallback;
import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextureObject;

import de.ailis.pherialize.MixedArray;
import de.ailis.pherialize.Pherialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Random;

/**
 * The activity is its own seek bar listener, registered in onCreate; only onProgressChanged does
 * any work, and the two tracking callbacks at the end are empty.
 */
public class ClockThemeDesignActivity extends simpleActivity implements SeekBar.OnSeekBarChangeListener{
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to tell gallery,
     * camera and crop results apart, so each must be distinct.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_CAMERA = 2;
    private static final int REQUEST_PICK_CROP_IMAGE = 3;
    protected Vibrator vb = null;
    public GLSurf mGLView = null;
    public GLClockDesign mRenderer = null;
    protected float aspect_ratio = 1.0f;
    /**
     * Absolute path of the temporary JPEG the camera writes into; createImageFile sets it,
     * onActivityResult reads it for REQUEST_PICK_CAMERA, and onSaveInstanceState carries it across
     * recreation.
     */
    String mCurrentPhotoPath;
    /**
     * Blocks a second save while one is pending: the "post" branch sets it and case 920 clears it
     * when a snapshot result arrives.
     */
    private boolean posting = false;
    /**
     * Taken from the launching intent, default true, and passed only to the GLClockDesign
     * constructor.
     */
    private boolean solat_time = true;
    private String userid = "";
    private String venueid = "";
    /**
     * When true the theme-name field is hidden, the stored design is loaded shortly after start,
     * and case 920 writes the theme straight into meta data instead of asking for confirmation and
     * a name.
     */
    private boolean direct_design = false;
    /**
     * Switches storage to the "clock_venue_design" key named by venueid, the venue_design_img.png
     * picture and a language preference suffixed with venueid; direct saves then go through
     * chkServer and end in case 164 instead of finishing in case 920.
     */
    private boolean venue_admin = false;
    protected ChkServer chkServer = null;
    /**
     * Theme PNG copied into the clock_theme folder by a direct save; case 164 uploads this file
     * and does nothing while it is null.
     */
    protected File save_file = null;
    /**
     * Read from preferences in onCreate and written into the direct-save record as "language".
     */
    protected String language = "";
    /**
     * Non-cancelable dialog opened by "post"; it is dismissed when the direct save completes, when
     * the confirm dialog opens, or in case 164.
     */
    private ProgressDialog pDialog = null;
    /**
     * Constructed together with the activity on the UI thread, so the no-argument Handler
     * constructor binds it to the main looper and activity_handleMessage always runs there; the
     * same handler is also given to the renderer, chkServer, both timers and LoadImageTask.
     */
    protected UpdateHandler mUpdateHandler = new UpdateHandler();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before any other setup so a camera result delivered right after recreation
        // finds the path.
        if (savedInstanceState != null)
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        vb =   (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        setContentView(R.layout.create_new_theme);
        activate_ads();

        // Without extras every flag keeps its field default: not direct, solat_time true, not
        // venue admin, empty ids, and language stays the empty string instead of "english".
        final Bundle b = getIntent().getExtras();
        if(b!=null)
        {
            direct_design = b.getBoolean("direct_design", false);
            solat_time = b.getBoolean("solat_time", true);
            userid = b.getString("userid","");
            venueid = b.getString("venueid","");
            venue_admin = b.getBoolean("venue_admin",false);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Venue admins read a per-venue language setting, e.g. venueid "12" reads
            // "language_12"; others read the shared "language" key, both defaulting to "english".
            if(venue_admin) {
                language = preferences.getString("language_" + venueid, "english");
            }
            else {
                language = preferences.getString("language", "english");
            }
            // Direct design saves without a theme name, so the name field is removed from the
            // layout; the "post" branch skips its empty-name check in this mode.
            if(direct_design)
            {
                final View tvComment = findViewById(R.id.comment_id);
                tvComment.setVisibility(View.GONE);
            }
        }

        // The renderer, GL view, seek bar listener and server helper are only created on devices
        // reporting OpenGL ES 2.0 or later; otherwise mRenderer and mGLView stay null, which
        // onPause, onResume and onProgressChanged check for.
        if (hasGLES20()) {
            {
                // Each session starts by deleting the non-direct picture and writing a blank
                // 400x400 inner_pic.png; a new ARGB_8888 bitmap is fully transparent, so the inner
                // picture begins empty.
                final File external_path = BravivexApplication.get_external_path();
                final File f = new File(external_path, "old_design_img.png");
                if ((f != null) && (f.exists())) {
                    f.delete();
                }
                final Bitmap bmp = Bitmap.createBitmap(400,400, Bitmap.Config.ARGB_8888);
                File file = new File(external_path, "inner_pic.png");

                if(file != null){
                    FileOutputStream fOut = null;
                    // Both write exceptions are swallowed; if the stream cannot be opened, any
                    // older inner_pic.png stays as it was.
                    try {
                        fOut = new FileOutputStream(file);
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        Log.d("save",file.getAbsolutePath());
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                }

                // The bitmap is only needed to produce the PNG, so its pixel memory is freed right
                // after writing.
                bmp.recycle();
            }

            // The renderer is stored on the GLSurf and also registered with setRenderer;
            // continuous mode keeps redrawing, so field changes made by this activity appear
            // without requesting a render.
            mGLView = new GLSurf(this);
            mRenderer = new GLClockDesign(this,solat_time,venue_admin);
            mRenderer.resize = true;
            mGLView.mRenderer = mRenderer;
            mGLView.setRenderer(mRenderer);
            mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            // The renderer's mMsgHandler is the same handler that activity_handleMessage serves.
            mRenderer.mMsgHandler = mUpdateHandler;

            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The new_clock layout holds the LinearLayout that receives the GL view, and the whole
            // inflated view is then placed in frame_container.
            final View designbrd = inflater.inflate(R.layout.new_clock, null);

            final LinearLayout mDesignbrd = (LinearLayout)designbrd.findViewById(R.id.opengl_clock_id);

            DisplayMetrics  metrics = getResources().getDisplayMetrics();
            aspect_ratio = 1.0f;
            RelativeLayout.LayoutParams params;
            // Height is width / aspect_ratio plus 15% of the width; with aspect_ratio 1 on a
            // 1080-pixel-wide screen the GL view is 1080 x (1080 + 162) = 1242 pixels.
            params = new RelativeLayout.LayoutParams(metrics.widthPixels, (int)(metrics.widthPixels/aspect_ratio + 0.15f*metrics.widthPixels));
            mDesignbrd.addView(mGLView,params);
            final FrameLayout viewgoup = (FrameLayout)this.findViewById(R.id.frame_container);
            viewgoup.addView(designbrd);
            final Random ran = new Random();
            final int ran_num = ran.nextInt(2);
            // chkServer shares mUpdateHandler; its save_signage_clock_theme call is made in case
            // 920 for venue admins.
            chkServer = new ChkServer(this,"https://www.clockserver.example/","apps");
            chkServer.mHandler = mUpdateHandler;

            // The seek bar is wired only after mRenderer exists, though onProgressChanged still
            // guards against a missing scene.
            final SeekBar mSeekBar = (SeekBar)findViewById(R.id.seekBar);
            mSeekBar.setOnSeekBarChangeListener(this);
            // CountDownTimer(200, 1000) has an empty onTick, and onFinish runs once on the UI
            // thread about 200 ms later, posting code 1000 so the stored design loads after
            // onCreate has returned and the GL view has been attached.
            if(direct_design)
            {
                new CountDownTimer(200, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        {
                            final Message msg = new Message();
                            msg.what = 1000;
                            mUpdateHandler.sendMessage(msg);
                        }
                    }
                }.start();
            }
        }
    }


    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // These returns happen before locking, so no unlock is needed; they cover a device without
        // ES 2.0 and a scene or texture list not yet built.
        if(mRenderer==null)
            return;
        if(mRenderer.sceneSprite==null)
            return;
        if(mRenderer.sceneSprite.texture_list==null)
            return;
        // The lock is held across the whole switch and released once after it, so no case may
        // return early.
        mRenderer._mutex.lock();
        switch(mRenderer.color_type)
        {
        case  0://border_circle
        {
            final float alpha = progress/100.0f;
            if(mRenderer.border_color!=null)
                mRenderer.border_color[3] = alpha;
        }
        break;
        case  1://inner_label_color
        {
            final float alpha = progress/100.0f;
            if(mRenderer.inner_label_color_color!=null)
                mRenderer.inner_label_color_color[3] = alpha;
        }
        break;
        case  2://black_circle
        {
            final float alpha = progress/100.0f;
            if(mRenderer.black_circle_color!=null)
                mRenderer.black_circle_color[3] = alpha;
        }
        break;

        case 3: //dhour
        {
            // Needle colors stay null until first chosen; the first alpha change copies the needle
            // texture's current RGBA into a new array so the needle keeps its hue and only alpha
            // changes. If the texture is missing nothing is written.
            if(mRenderer.hour_color==null)
            {
                final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("hour");
                if(t!=null)
                {
                    mRenderer.hour_color = new float[]{t.color[0],t.color[1],t.color[2],t.color[3]};
                }
            }
            final float alpha = progress/100.0f;
            if(mRenderer.hour_color!=null)
                mRenderer.hour_color[3] = alpha;
        }
        break;

        case 4: //dminute
        {
            if(mRenderer.minute_color==null)
            {
                final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("minute");
                if(t!=null)
                {
                    mRenderer.minute_color = new float[]{t.color[0],t.color[1],t.color[2],t.color[3]};
                }
            }
            final float alpha = progress/100.0f;
            if(mRenderer.minute_color!=null)
                mRenderer.minute_color[3] = alpha;
        }
        break;

        case 5: //dsecond
        {
            if(mRenderer.second_color==null)
            {
                final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("second");
                if(t!=null)
                {
                    mRenderer.second_color = new float[]{t.color[0],t.color[1],t.color[2],t.color[3]};
                }
            }
            final float alpha = progress/100.0f;
            if(mRenderer.second_color!=null)
                mRenderer.second_color[3] = alpha;
        }
        break;

        case 6: // inner_pic
        {
            // A missing inner picture color is created as opaque white, so this case always has an
            // array to write the alpha into.
            if(mRenderer.inner_pic_color == null)
            {
                mRenderer.inner_pic_color = new float[]{1.0f,1.0f,1.0f,1.0f};
            }
            final float alpha = progress/100.0f;
            if(mRenderer.inner_pic_color!=null)
                mRenderer.inner_pic_color[3] = alpha;
        }
        break;

        case  7: //backgnd_color
        {
            final float alpha = progress/100.0f;
            // The background has two colors and second_color_select, toggled by repeated taps on
            // "backgnd_color" in case 330, picks which one the slider edits.
            if(!mRenderer.second_color_select) {
                if (mRenderer.backgnd_color != null)
                    mRenderer.backgnd_color[3] = alpha;
            }
            else
            {
                if (mRenderer.backgnd_color2 != null)
                    mRenderer.backgnd_color2[3] = alpha;
            }
        }
        break;
        case  8: // fore_color
        {
            final float alpha = progress/100.0f;

            if(mRenderer.fore_color!=null)
                mRenderer.fore_color[3] = alpha;
        }
        break;
        case 9: //solat_time_color
        {
            final float alpha = progress/100.0f;

            if(mRenderer.solat_time_color!=null)
                mRenderer.solat_time_color[3] = alpha;
        }
        break;
        case  10: // solat_type_color
        {
            final float alpha = progress/100.0f;

            if(mRenderer.solat_type_color!=null)
                mRenderer.solat_type_color[3] = alpha;
        }
        break;

        }

        // Reached by every case, including color types with no branch, which leave the renderer
        // untouched.
        mRenderer._mutex.unlock();
    }


    /**
     * File.createTempFile inserts a unique part between "tempFileName" and ".jpg", so repeated
     * captures get different files; if getExternalFilesDir returns null, createTempFile falls back
     * to the default temporary directory.
     */
    private File createImageFile() throws IOException {
        final File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        final File image = File.createTempFile(
                "tempFileName",  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Saved before the camera is launched so onActivityResult can open the photo without
        // relying on the result intent.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    private void handleImage(final Uri selectedImage) {
        // Decoding runs on an AsyncTask; the downscaled bitmap comes back as message 912 on
        // mUpdateHandler.
        new LoadImageUriTask(selectedImage, mUpdateHandler).execute();
    }

    @Override
    public void onActivityResult(final int requestCode,
                                 final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Gallery and camera results both lead through handleImage and message 912 to
        // CropResizeActivity, whose result returns as REQUEST_PICK_CROP_IMAGE; a cancelled step
        // returns without any change.
        switch (requestCode) {
        case REQUEST_PICK_IMAGE:	// Pick Image
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            // Load and resize image
            handleImage(data.getData());

            break;
        case REQUEST_PICK_CAMERA:
            if(resultCode != Activity.RESULT_OK)
                return;

            // The camera writes to the file passed as EXTRA_OUTPUT, so the result intent is not
            // read and the saved path is turned into a file URI, which getImageOrientation can
            // read EXIF from by path.
            File cameraFile = new File(mCurrentPhotoPath);
            final Uri cameraUri = Uri.fromFile(cameraFile);
            handleImage(cameraUri);
            break;

        case REQUEST_PICK_CROP_IMAGE:
        {
            if(resultCode != Activity.RESULT_OK)
                return;

            final String filename;
            if (direct_design) {
                final File external_path = BravivexApplication.get_external_path();
                final File crop_file = new File(external_path, "event_backgnd_crop.png");
                filename = venue_admin? "venue_design_img.png":"new_design_img.png";
                try {
                    copy(crop_file, new File(external_path, filename));
                } catch (IOException e) {

                }
            } else {
                final File external_path = BravivexApplication.get_external_path();
                final File crop_file = new File(external_path, "event_backgnd_crop.png");
                filename = "old_design_img.png";
                try {
                    copy(crop_file, new File(external_path, "old_design_img.png"));
                } catch (IOException e) {
                }
            }
            // The file name change and both reload calls happen inside one locked section, so the
            // renderer's state changes as a single step.
            mRenderer._mutex.lock();
            mRenderer.inner_pic_file = filename;
            mRenderer.reload_textture();
            mRenderer.inner_pic();
            mRenderer._mutex.unlock();
        }
        break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView must be told of activity pause and resume to stop and restart its render
        // thread; the null checks cover devices without ES 2.0.
        if(mGLView!=null)
            mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mGLView!=null)
            mGLView.onResume();

    }

    /**
     * Copies the width x height region starting at (left, top) into a new ARGB bitmap of that size
     * and leaves the source intact; case 920 uses it to cut 400x400 quadrants, e.g. (400, 0, 400,
     * 400) is the top-right quadrant of an 800-pixel sheet. The caller recycles the result.
     */
    private Bitmap getBitmapAt(final Bitmap bmp, final int left, final int top, final int width, final int height)
    {
        final Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas can = new Canvas(dest);
        can.drawBitmap(bmp,new Rect(left,top,left+width,top+height),new Rect(0,0,width,height),null);
        return dest;
    }

    /**
     * Scales with separate x and y factors, so proportions change when the targets differ in
     * shape: 800x600 to 400x400 uses 0.5 and about 0.667.
     */
    public	Bitmap getResizedBitmap2(final Bitmap bm, final int newWidth, final int newHeight) {
        final int width = bm.getWidth();
        final int height = bm.getHeight();
        final Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale((float)newWidth / (float)width, (float)newHeight / (float)height);
        // recreate the new Bitmap
        final Bitmap resizedBitmap = Bitmap.createBitmap(
                bm,0,0, width, height, matrix,
                false);
        // The input is recycled here, so callers must not touch it after this call.
        bm.recycle();
        return resizedBitmap;
    }

    private	Bitmap resize_bitmap(final Bitmap bmp, final float ratio)
    {

        final Bitmap resize = this.getResizedBitmap2(bmp, (int) (bmp.getWidth() * ratio), (int) (bmp.getHeight() * ratio));
        return resize;

    }

    /**
     * Single dispatcher for all handler messages, always on the UI thread. Codes 912 and 1000 are
     * posted from this file; 164, 330, 920 and 921 are not. Any exception escaping a case is
     * caught at the bottom and only logged, so a failed step leaves the editor open.
     */
    protected void activity_handleMessage(final Message msg)
    {
        try {
            switch (msg.what) {

            // Acts only when arg1 is 1 and arg2 is 100, the value case 920 passes to
            // save_signage_clock_theme. It starts UploadService with the saved theme file, a query
            // built from venueid and userid and the server script path, then closes the editor
            // with RESULT_OK; venue-admin direct saves end here because case 920 does not finish
            // in that mode.
            case 164:
            {
                if (msg.arg1 == 1 && msg.arg2 == 100)
                {
                    if (this.save_file == null)
                        return;
                    // Empty venueid or userid still produce the keys, just with empty values.
                    final String querystr = "function_id=164&venueid="+venueid+"&userid="+userid+"&cmd_id=101";
                    final Intent it = new Intent(this, UploadService.class);
                    it.putExtra("querystr", querystr);
                    final String svc_url = "apps/sc_functions.php?";
                    it.putExtra("svr_url", svc_url);
                    it.putExtra("delete", false);
                    it.putExtra("title", "Signage clock theme");
                    it.putExtra("filename", this.save_file.getAbsolutePath());
                    Log.d("d", "saving...3.1");
                    this.startService(it);
                    if(pDialog!=null)
                        pDialog.dismiss();
                    // The original launching intent is returned as the result data.
                    setResult(Activity.RESULT_OK, this.getIntent());
                    finish();
                }
            }
            break;

            case 330:
            {
                // msg.obj must be a TextureObject; its id picks the action. Most branches choose
                // which color the slider and swatches edit by setting color_type, step
                // display_mode through 0, 1, 2 and back to 0, and set the seek bar to that color's
                // current alpha.
                final TextureObject txt = (TextureObject) msg.obj;
                Log.d("330",txt.id);
                if (txt.id.equals("zohor_color")) {
                    // The picker takes alpha, red, green and blue as 0..255 ints, e.g.
                    // solat_type_color {0.2, 0.4, 0.6, 1.0} opens as (255, 51, 102, 153); the
                    // array must already exist.
                    final ColorPicker cp = new ColorPicker(this, (int) (mRenderer.solat_type_color[3] * 255), (int) (mRenderer.solat_type_color[0] * 255), (int) (mRenderer.solat_type_color[1] * 255), (int) (mRenderer.solat_type_color[2] * 255));
                    cp.show();
                    cp.setCallback(new ColorPickerCallback() {
                        @Override
                        public void onColorChosen(@ColorInt int color) {
                            // The callback replaces the array with a new one in 0..1 form and
                            // selects color_type 10, so the slider then edits this color's alpha.
                            mRenderer.solat_type_color = new float[]{Color.red(color) / 255.0f, Color.green(color) / 255.0f, Color.blue(color) / 255.0f, Color.alpha(color) / 255.0f};
                            mRenderer.color_type = 10; // solat_type_color
                            cp.dismiss();
                        }
                    });
                }
                else
                if(txt.id.equals("zohor_label"))
                {
                    final ColorPicker cp = new ColorPicker(this,(int)(mRenderer.fore_color[3]*255),(int)(mRenderer.fore_color[0]*255),(int)(mRenderer.fore_color[1]*255),(int)(mRenderer.fore_color[2]*255));
                    cp.show();
                    cp.setCallback(new ColorPickerCallback() {
                        @Override
                        public void onColorChosen(@ColorInt int color) {
                            mRenderer.fore_color = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};
                            mRenderer.color_type = 8; // fore_color
                            cp.dismiss();
                        }
                    });
                }
                else
                if(txt.id.equals("solat_time_label"))
                {
                    final ColorPicker cp = new ColorPicker(this,(int)(mRenderer.solat_time_color[3]*255),(int)(mRenderer.solat_time_color[0]*255),(int)(mRenderer.solat_time_color[1]*255),(int)(mRenderer.solat_time_color[2]*255));
                    cp.show();
                    cp.setCallback(new ColorPickerCallback() {
                        @Override
                        public void onColorChosen(@ColorInt int color) {
                            mRenderer.solat_time_color = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};
                            mRenderer.color_type = 9;
                            cp.dismiss();
                        }
                    });
                }
                else
                if(txt.id.equals("backgnd_color"))
                {
                    // The first tap selects the background with its first color; further taps
                    // while color_type is 7 switch between backgnd_color and backgnd_color2 and
                    // move the slider to the newly selected color's alpha.
                    if(mRenderer.color_type == 7) {
                        mRenderer.second_color_select = !mRenderer.second_color_select;
                        if(!mRenderer.second_color_select) {
                            final int value = (int) (mRenderer.backgnd_color[3] * 100);
                            final SeekBar seek_bar = (SeekBar) findViewById(R.id.seekBar);
                            seek_bar.setProgress(value);
                        }
                        else
                        {
                            final int value = (int) (mRenderer.backgnd_color2[3] * 100);
                            final SeekBar seek_bar = (SeekBar) findViewById(R.id.seekBar);
                            seek_bar.setProgress(value);
                        }
                    }
                    else {
                        mRenderer.color_type = 7;
                        mRenderer.color_select = true;
                        mRenderer.second_color_select = false;
                        final int value = (int) (mRenderer.backgnd_color[3] * 100);
                        final SeekBar seek_bar = (SeekBar) findViewById(R.id.seekBar);
                        seek_bar.setProgress(value);
                    }
                }
                else
                if(txt.id.equals("dsecond"))
                {
                    // The slider reads the second-hand texture's own alpha because second_color
                    // may still be null; onProgressChanged copies the texture color on the first
                    // change.
                    mRenderer.color_type = 5;
                    mRenderer.display_mode++;
                    if (mRenderer.display_mode >= 3)
                        mRenderer.display_mode = 0;
                    final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("second");
                    if (t != null) {
                        if (t.color != null) {
                            final int value = (int) (t.color[3] * 100);
                            final SeekBar seek_bar = (SeekBar) findViewById(R.id.seekBar);
                            seek_bar.setProgress(value);
                        }
                    }
                }
                else
                if(txt.id.equals("dminute"))
                {
                    mRenderer.color_type = 4;
                    mRenderer.display_mode++;
                    if (mRenderer.display_mode >= 3)
                        mRenderer.display_mode = 0;
                    final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("minute");
                    if (t != null) {
                        if (t.color != null) {
                            final int value = (int) (t.color[3] * 100);
                            final SeekBar seek_bar = (SeekBar) findViewById(R.id.seekBar);
                            seek_bar.setProgress(value);
                        }
                    }
                }
                else
                if(txt.id.equals("dhour"))
                {
                    mRenderer.color_type = 3;
                    mRenderer.display_mode++;
                    if (mRenderer.display_mode >= 3)
                        mRenderer.display_mode = 0;
                    final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("hour");
                    if (t != null) {
                        if (t.color != null) {
                            final int value = (int) (t.color[3] * 100);
                            final SeekBar seek_bar = (SeekBar) findViewById(R.id.seekBar);
                            seek_bar.setProgress(value);
                        }
                    }
                }
                else if(txt.id.equals("black_circle"))
                {
                    // Outside direct design each tap toggles the circle, and selects it for
                    // coloring only when it becomes visible while the inner label is not selected;
                    // in direct design the circle is always forced hidden.
                    if(!direct_design) {
                        mRenderer.black_circle_visible = !mRenderer.black_circle_visible;
                        if ((mRenderer.black_circle_visible) && (!mRenderer.inner_label_select)) {
                            mRenderer.color_type = 2; // black_circle_color
                            mRenderer.display_mode++;
                            if (mRenderer.display_mode >= 3)
                                mRenderer.display_mode = 0;
                            final int value = (int) (mRenderer.black_circle_color[3] * 100);
                            final SeekBar seek_bar = (SeekBar) findViewById(R.id.seekBar);
                            seek_bar.setProgress(value);
                        }
                    }
                    else
                    {
                        mRenderer.black_circle_visible = false;
                    }
                }
                else if(txt.id.equals("round_rect"))
                {
                    // Corner radius used by getRoundedCornerBitmap for the inner picture; textures
                    // are rebuilt at once so the preview shows the new shape.
                    mRenderer.roundPx = 40.0f;
                    mRenderer.reload_textture();
                    mRenderer.inner_pic();

                }
                else if(txt.id.equals("round_circle"))
                {
                    // 200 is half the 400-pixel side the dial is scaled to in case 920.
                    mRenderer.roundPx = 200.0f;
                    mRenderer.reload_textture();
                    mRenderer.inner_pic();
                }
                else if(txt.id.equals("post")) {
                    // Outside direct design a non-empty theme name is required; returning here
                    // also skips the vibration at the end of case 330.
                    if(!direct_design) {
                        final EditText edText = (EditText) findViewById(R.id.comment_id);
                        if (edText.getText().toString().length() == 0) {
                            mRenderer.showMsg("Please enter Theme Name");
                            return;
                        }
                    }
                    // posting is checked and set while holding _mutex together with the resize and
                    // Snapshot flags; a second "post" before case 920 clears the flag only shows a
                    // message.
                    mRenderer._mutex.lock();
                    if (!posting) {
                        posting = true;

                        // The last two arguments make the dialog indeterminate and not cancelable,
                        // so it stays until the save path dismisses it.
                        pDialog = ProgressDialog.show(this, "Saving ...", "Please wait", true, false);


                        mRenderer.resize = true;
                        mRenderer.Snapshot = true;
                    } else
                        mRenderer.showMsg("Saving in progress...");
                    mRenderer._mutex.unlock();

                }
                else if(txt.id.equals("disp_mode"))
                {
                    // Resets label and color selection and returns the slider target to the border
                    // color.
                    mRenderer.inner_label_select = false;
                    mRenderer.color_select = false;
                    mRenderer.color_type = 0; //border_color
                    mRenderer.display_mode++;
                    if(mRenderer.display_mode >=3)
                        mRenderer.display_mode = 0;
                }
                else if(txt.id.equals("needle_handle"))
                {
                    // Cycles 0, 1, 2, 0; any other stored value maps to 0, so an out-of-range type
                    // loaded by case 1000 is reset on the next tap.
                    if(mRenderer.needle_type==0)
                        mRenderer.set_needle(1);
                    else if(mRenderer.needle_type == 1)
                        mRenderer.set_needle(2);
                    else
                        mRenderer.set_needle(0);
                }
                if (txt.id.equals("gallery")) {
                    final Intent it = new Intent(Intent.ACTION_PICK);
                            it.setType("image/*");
                    startActivityForResult(it, REQUEST_PICK_IMAGE);
                } else if(txt.id.equals("camera")) {
                    // If the temporary file cannot be created, the camera is not started and the
                    // tap only vibrates.
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        final Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            final Uri photoURI = FileProvider.getUriForFile(this,
                                    this.getResources().getString(R.string.file_provider),
                                    photoFile);
                            it.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        }else {
                            it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        }
                        startActivityForResult(it, REQUEST_PICK_CAMERA);
                    }
                }
                else
                if(txt.id.equals("border_circle")) {
                    // Selects the border as slider and swatch target; border_color must be
                    // non-null here.
                    mRenderer.color_type = 0; //border_color
                    mRenderer.display_mode++;
                    if(mRenderer.display_mode >=3)
                        mRenderer.display_mode = 0;
                    final int value = (int)(mRenderer.border_color[3]*100);
                    final SeekBar seek_bar = (SeekBar)findViewById(R.id.seekBar);
                    seek_bar.setProgress(value);

                }
                else if(txt.id.equals("inner_label_color"))
                {
                    // The first tap selects the inner label color and marks the label selected;
                    // later taps while it is selected only toggle color_select.
                    if(mRenderer.inner_label_select) {
                        mRenderer.color_select = !mRenderer.color_select;
                    }
                    else {
                        mRenderer.color_type = 1; // 1: inner label color
                        mRenderer.inner_label_select = !mRenderer.inner_label_select;
                        mRenderer.display_mode++;
                        if(mRenderer.display_mode >=3)
                            mRenderer.display_mode = 0;
                        final int value = (int)(mRenderer.inner_label_color_color[3]*100);
                        final SeekBar seek_bar = (SeekBar)findViewById(R.id.seekBar);
                        seek_bar.setProgress(value);
                    }
                }
                else if(txt.id.equals("inner_label_1"))
                {
                    // Buttons 1 to 5 map to label types 4, 0, 1, 2, 3; in case 920 types 0 to 3
                    // pick quadrants of the frame_label drawable, and 4 falls to the default
                    // branch that uses a quadrant of the renderer's generated texture.
                    mRenderer.set_inner_label(4);
                }
                else if(txt.id.equals("inner_label_2"))
                {
                    mRenderer.set_inner_label(0);
                }
                else if(txt.id.equals("inner_label_3"))
                {
                    mRenderer.set_inner_label(1);
                }
                else if(txt.id.equals("inner_label_4"))
                {
                    mRenderer.set_inner_label(2);
                }
                else if(txt.id.equals("inner_label_5"))
                {
                    mRenderer.set_inner_label(3);
                }
                else if(txt.id.equals("inner_pic_select"))
                {
                    // Slider and target for the inner picture's alpha; inner_pic_color must be
                    // non-null here.
                    final int value = (int)(mRenderer.inner_pic_color[3]*100);
                    final SeekBar seek_bar = (SeekBar)findViewById(R.id.seekBar);
                    seek_bar.setProgress(value);
                    mRenderer.color_type = 6; //inner pic
                }
                else
                {
                    // Swatches backgnd_0 to backgnd_7 recolor the element named by color_type,
                    // copying only RGB so the slider's alpha survives. Example: color_type 4 and
                    // backgnd_3 put backgnd_3's red, green and blue into minute_color. color_type
                    // 6, 8, 9 and 10 have no branch here, so swatches leave them unchanged.
                    for(int i=0;i<8;i++)
                    {
                        if(txt.id.equals("backgnd_"+i))
                        {
                            // The border is only recolored when the circle texture exists;
                            // border_color2 takes the swatch's color2, so a swatch sets both
                            // border colors at once.
                            if(mRenderer.color_type==0) {
                                final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("circle");
                                if (t != null) {
                                    if (mRenderer.border_color == null)
                                        mRenderer.border_color = new float[]{txt.color[0], txt.color[1], txt.color[2], txt.color[3]};
                                    mRenderer.border_color[0] = txt.color[0];
                                    mRenderer.border_color[1] = txt.color[1];
                                    mRenderer.border_color[2] = txt.color[2];

                                    // A missing array is first created from the swatch including
                                    // its alpha; after that only RGB is overwritten.
                                    if (mRenderer.border_color2 == null)
                                        mRenderer.border_color2 = new float[]{txt.color2[0], txt.color2[1], txt.color2[2], txt.color2[3]};
                                    mRenderer.border_color2[0] = txt.color2[0];
                                    mRenderer.border_color2[1] = txt.color2[1];
                                    mRenderer.border_color2[2] = txt.color2[2];
                                }
                            }
                            // After the inner label color is set, color2 on the inner_label
                            // texture is cleared.
                            if(mRenderer.color_type==1) {
                                final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("inner_label");
                                if (t != null) {
                                    if (mRenderer.inner_label_color_color == null)
                                        mRenderer.inner_label_color_color = new float[]{txt.color[0], txt.color[1], txt.color[2], txt.color[3]};
                                    mRenderer.inner_label_color_color[0] = txt.color[0];
                                    mRenderer.inner_label_color_color[1] = txt.color[1];
                                    mRenderer.inner_label_color_color[2] = txt.color[2];
                                    t.color2 = null;
                                }
                            }
                            if(mRenderer.color_type==2) { // black_circle_color change
                                final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("inner_label");
                                if (t != null) {
                                    if (mRenderer.black_circle_color == null)
                                        mRenderer.black_circle_color = new float[]{txt.color[0], txt.color[1], txt.color[2], txt.color[3]};
                                    mRenderer.black_circle_color[0] = txt.color[0];
                                    mRenderer.black_circle_color[1] = txt.color[1];
                                    mRenderer.black_circle_color[2] = txt.color[2];
                                }
                            }
                            // The needle branches need no texture lookup because they write only
                            // the renderer's arrays.
                            if(mRenderer.color_type==3) { // hour_color change
                                if (mRenderer.hour_color == null)
                                    mRenderer.hour_color = new float[]{txt.color[0], txt.color[1], txt.color[2], txt.color[3]};
                                mRenderer.hour_color[0] = txt.color[0];
                                mRenderer.hour_color[1] = txt.color[1];
                                mRenderer.hour_color[2] = txt.color[2];
                            }
                            if(mRenderer.color_type==4) { // minute_color change
                                if (mRenderer.minute_color == null)
                                    mRenderer.minute_color = new float[]{txt.color[0], txt.color[1], txt.color[2], txt.color[3]};
                                mRenderer.minute_color[0] = txt.color[0];
                                mRenderer.minute_color[1] = txt.color[1];
                                mRenderer.minute_color[2] = txt.color[2];
                            }
                            if(mRenderer.color_type==5) { // second_color change
                                if (mRenderer.second_color == null)
                                    mRenderer.second_color = new float[]{txt.color[0], txt.color[1], txt.color[2], txt.color[3]};
                                mRenderer.second_color[0] = txt.color[0];
                                mRenderer.second_color[1] = txt.color[1];
                                mRenderer.second_color[2] = txt.color[2];
                            }
                            // Writes into whichever background color second_color_select currently
                            // points to.
                            if(mRenderer.color_type==7) { // backgnd_color change
                                if (!mRenderer.second_color_select) {
                                    mRenderer.backgnd_color[0] = txt.color[0];
                                    mRenderer.backgnd_color[1] = txt.color[1];
                                    mRenderer.backgnd_color[2] = txt.color[2];
                                } else {
                                    mRenderer.backgnd_color2[0] = txt.color[0];
                                    mRenderer.backgnd_color2[1] = txt.color[1];
                                    mRenderer.backgnd_color2[2] = txt.color[2];
                                }
                            }
                            // Stops at the first matching swatch id.
                            break;
                        }
                    }
                }
                // Every case-330 message that gets this far vibrates for 150 ms.
                vb.vibrate(150);
            }
            break;

            case 912: // load image
            {

                // Receives the decoded photo from LoadImageTask, writes it to crop_img.png and
                // opens CropResizeActivity on that file. If decoding failed, the bitmap is null,
                // compress throws a NullPointerException, the outer catch prints it, and no crop
                // screen opens.
                final Bitmap bitmap = (Bitmap)msg.obj;

                try {
                    final File external_path = BravivexApplication.get_external_path();
                    final File f = new File(external_path, "crop_img.png");
                    FileOutputStream fOut = null;
                    try {
                        fOut = new FileOutputStream(f);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();

                        // The extras ask for a square crop (aspect_ratio 1.0) resized to 400x400,
                        // the size used for the inner picture elsewhere; the result arrives as
                        // REQUEST_PICK_CROP_IMAGE.
                        final Intent it = new Intent(this, CropResizeActivity.class);
                        it.putExtra("file", "crop_img.png");
                        it.putExtra("width_ratio", 0.80f);
                        it.putExtra("aspect_ratio", 1.0f);
                        it.putExtra("min_width_ratio", 1.0f);
                        it.putExtra("resize", true);
                        it.putExtra("resize_width", 400);
                        it.putExtra("resize_height", 400);
                        it.putExtra("crop_file", true);
                        it.putExtra("transparent_adjust", false);
                        startActivityForResult(it, REQUEST_PICK_CROP_IMAGE);

                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                    // The crop screen reads the PNG, not this bitmap, so its memory can be freed
                    // at once.
                    bitmap.recycle();
                }catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;

            case 1000:
            {
                // Restores a stored design: the shared theme_data entry, or the venue's entry for
                // venue admins. Fields are applied only when the unserialized array has "design"
                // set to true; missing keys keep the renderer's current values, and an empty
                // string skips straight to picking the inner picture.
                final DatabaseHandler helper = BravivexApplication.getHelper(this);
                String data_string = helper.get_meta_data("clock_theme_design", "theme_data");
                if (venue_admin) {
                    data_string = helper.get_meta_data("clock_venue_design", venueid);
                }

                if (data_string.length() > 0) {
                    Log.d("load",data_string);
                    // Pherialize reads the PHP serialize text written by case 920.
                    final MixedArray arr = Pherialize.unserialize(data_string).toArray();
                    if (arr != null) {
                        if (arr.containsKey("design")) {
                            if (arr.getBoolean("design")) {
                                if(arr.containsKey("needle_type")){
                                    mRenderer.needle_type = arr.getInt("needle_type");
                                }
                                if(arr.containsKey("hour_color"))
                                {
                                    // Colors are stored as #AARRGGBB and split into 0..1 floats,
                                    // e.g. "#80FF0000" gives {1.0, 0.0, 0.0, 128/255 = 0.502}. A
                                    // malformed string makes parseColor throw, and the outer catch
                                    // then skips the rest of this case, including the texture
                                    // reload.
                                    final int color = Color.parseColor(arr.getString("hour_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.hour_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("minute_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("minute_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.minute_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("second_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("second_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.second_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("roundPx"))
                                {
                                    mRenderer.roundPx = arr.getFloat("roundPx");
                                    Log.d("load","roundPx:"+mRenderer.roundPx);
                                }
                                if(arr.containsKey("inner_label_type")) {
                                    mRenderer.inner_label_type = arr.getInt("inner_label_type");
                                }
                                if(arr.containsKey("black_circle")) {
                                    mRenderer.black_circle_visible = arr.getBoolean("black_circle");
                                }
                                // Whatever the stored flag says, the circle starts hidden.
                                mRenderer.black_circle_visible = false; // remove black circle
                                if(arr.containsKey("black_circle_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("black_circle_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.black_circle_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("border_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("border_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.border_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("border_color2"))
                                {
                                    final int color = Color.parseColor(arr.getString("border_color2"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.border_color2 = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("inner_label_color_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("inner_label_color_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.inner_label_color_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("inner_pic_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("inner_pic_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.inner_pic_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("fore_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("fore_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.fore_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("solat_time_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("solat_time_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.solat_time_color = new float[]{red,green,blue,alpha};
                                }

                                if(arr.containsKey("backgnd_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("backgnd_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.backgnd_color = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("backgnd_color2"))
                                {
                                    final int color = Color.parseColor(arr.getString("backgnd_color2"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.backgnd_color2 = new float[]{red,green,blue,alpha};
                                }
                                if(arr.containsKey("solat_type_color"))
                                {
                                    final int color = Color.parseColor(arr.getString("solat_type_color"));
                                    final float red = (Color.red(color))/255.0f;
                                    final float green = (Color.green(color))/255.0f;
                                    final float blue = (Color.blue(color))/255.0f;
                                    final float alpha = (Color.alpha(color))/255.0f;
                                    mRenderer.solat_type_color = new float[]{red,green,blue,alpha};
                                }
                            }
                        }
                    }
                }
                Log.d("mode","needle_type:"+mRenderer.needle_type);
                Log.d("mode","inner_label_type:"+mRenderer.inner_label_type);
                Log.d("mode","roundPx:"+mRenderer.roundPx);
                // Prefers the stored design picture; if it is missing, a blank 400x400
                // inner_pic.png is written and used instead.
                String filename = venue_admin? "venue_design_img.png":"new_design_img.png";
                final File external_path = BravivexApplication.get_external_path();
                final File inner_pic_file = new File(external_path, filename);
                if (!inner_pic_file.exists()) {
                    // no saved design picture: fall back to a blank inner picture
                    filename = "inner_pic.png";
                    final Bitmap bmp = Bitmap.createBitmap(400,400, Bitmap.Config.ARGB_8888);
                    File file = new File(external_path, "inner_pic.png");

                    if(file != null){
                        FileOutputStream fOut = null;
                        try {
                            fOut = new FileOutputStream(file);
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                            Log.d("save",file.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                        }
                    }

                    bmp.recycle();
                }
                // The reload happens in one locked section; set_needle and set_inner_label are
                // called with the loaded types so the needle and label textures match the values
                // just read.
                mRenderer._mutex.lock();
                mRenderer.inner_pic_file = filename;
                mRenderer.reload_textture();
                mRenderer.inner_pic();
                mRenderer.set_needle(mRenderer.needle_type);
                mRenderer.set_inner_label(mRenderer.inner_label_type);

                mRenderer._mutex.unlock();
                Log.d("after","needle_type:"+mRenderer.needle_type);
                Log.d("after","inner_label_type:"+mRenderer.inner_label_type);
                Log.d("after","roundPx:"+mRenderer.roundPx);
            }
            break;

            case 921: // clock design image
            {
                // Outside direct design the received bitmap is kept as theme_image.png, which the
                // confirm dialog in case 920 copies into clock_theme. Case 921 then hides the
                // backdrop and the three needles and asks for another snapshot; case 920 makes the
                // same four textures visible again.
                Bitmap bitmap = (Bitmap)msg.obj;
                try {
                    if(!direct_design)
                    {
                        final File external_path = BravivexApplication.get_external_path();
                        final File f = new File(external_path, "theme_image.png");

                        if ((f != null) && (f.exists())) {
                            f.delete();
                        }
                        if(f != null){
                            FileOutputStream fOut = null;
                            try {
                                fOut = new FileOutputStream(f);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                                fOut.flush();
                                fOut.close();
                                Log.d("save",f.getAbsolutePath());
                            } catch (FileNotFoundException e) {
                            } catch (IOException e) {
                            }
                        }
                    }
                    // Recycled in both modes; in direct design the bitmap is not written anywhere.
                    bitmap.recycle();



                    // Each texture is hidden only if present, so a scene without needles still
                    // reaches the timer.
                    final TextureObject t1 = (TextureObject) mRenderer.sceneSprite.texture_list.get("design_backgnd");
                    if (t1 != null) {
                        t1.visible = false;
                    }
                    final TextureObject t2 = (TextureObject) mRenderer.sceneSprite.texture_list.get("hour");
                    if (t2 != null) {
                        t2.visible = false;
                    }
                    final TextureObject t3 = (TextureObject) mRenderer.sceneSprite.texture_list.get("minute");
                    if (t3 != null) {
                        t3.visible = false;
                    }
                    final TextureObject t4 = (TextureObject) mRenderer.sceneSprite.texture_list.get("second");
                    if (t4 != null) {
                        t4.visible = false;
                    }

                    // onFinish runs once about 200 ms later on the UI thread and requests a
                    // snapshot with resize false, taken after the hidden textures have left the
                    // picture.
                    new CountDownTimer(200, 250) {

                        public void onTick(long millisUntilFinished) {
                        }

                        public void onFinish() {
                            {
                                mRenderer.resize = false;
                                mRenderer.Snapshot = true;
                            }
                        }
                    }.start();


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            break;

            case 920: // snapshot result
            {
                // Composes the final 800x800 sheet: the 400x400 dial in the top-left corner, then
                // the tinted border and label layers over it, then the hour, minute and second
                // needle images copied to its right from a sprite sheet. The sheet goes to
                // clock_design_final.png and is then stored directly or, after confirmation, under
                // the entered theme name.
                Bitmap bitmap = (Bitmap)msg.obj;
                // Cleared before any file work, so "post" works again even if the steps below
                // throw.
                posting = false;

                final TextureObject backgnd_obj = (TextureObject) mRenderer.sceneSprite.texture_list.get("design_backgnd");
                if (backgnd_obj != null) {
                    backgnd_obj.visible = true;
                }
                final TextureObject hour_obj = (TextureObject) mRenderer.sceneSprite.texture_list.get("hour");
                if (hour_obj != null) {
                    hour_obj.visible = true;
                }
                final TextureObject minute_obj = (TextureObject) mRenderer.sceneSprite.texture_list.get("minute");
                if (minute_obj != null) {
                    minute_obj.visible = true;
                }
                final TextureObject second_obj = (TextureObject) mRenderer.sceneSprite.texture_list.get("second");
                if (second_obj != null) {
                    second_obj.visible = true;
                }

                // venue_admin takes precedence over direct_design: with direct false and venue
                // true the file is still venue_design_img.png.
                String inner_pic_filename = direct_design? "new_design_img.png":"old_design_img.png";
                inner_pic_filename = venue_admin? "venue_design_img.png":inner_pic_filename;
                Bitmap inner_bitmap = null;
                final File external_path = BravivexApplication.get_external_path();
                File inner_pic_file = new File(external_path, inner_pic_filename);
                boolean use_inner_pic = false;
                // Only when the preferred picture is absent is inner_pic.png tried; a file that
                // exists but fails to decode leaves the snapshot as the dial and use_inner_pic
                // false.
                if ((inner_pic_file != null) && (inner_pic_file.exists())) {
                    inner_bitmap = BitmapFactory.decodeFile(inner_pic_file.getAbsolutePath());
                    if (inner_bitmap != null) {
                        bitmap.recycle();
                        bitmap = inner_bitmap;
                        use_inner_pic = true;
                    }
                } else {
                    inner_pic_file = new File(external_path, "inner_pic.png");
                    if ((inner_pic_file != null) && (inner_pic_file.exists())) {
                        inner_bitmap = BitmapFactory.decodeFile(inner_pic_file.getAbsolutePath());
                        if (inner_bitmap != null) {
                            bitmap.recycle();
                            bitmap = inner_bitmap;
                            use_inner_pic = true;
                        }
                    }
                }


                try {
                    // createScaledBitmap may return the same object when the size already matches,
                    // so the source is recycled only when a new bitmap came back.
                    inner_bitmap = Bitmap.createScaledBitmap(bitmap,400,400,true);

                    if (inner_bitmap != bitmap) {
                        bitmap.recycle();
                        bitmap = inner_bitmap;
                    }

                    // The dial occupies 0..399 on both axes; needle images are laid along the top
                    // row starting at x = 401.
                    final Bitmap b = Bitmap.createBitmap(800,800, Bitmap.Config.ARGB_8888);
                    final Canvas c = new Canvas(b);

                    // Corners are rounded with roundPx, so 40 gives a rounded square and 200
                    // rounds the 400-pixel picture fully.
                    inner_bitmap = GLClockDesign.getRoundedCornerBitmap(bitmap, (int)mRenderer.roundPx);
                    if (inner_bitmap != null) {
                        // Only a picture from file takes the inner picture's alpha, e.g.
                        // inner_pic_color[3] = 0.5 gives paint alpha 127; a snapshot is drawn
                        // opaque.
                        if(use_inner_pic) {
                            final Paint paint = new Paint();
                            paint.setAlpha((int)(mRenderer.inner_pic_color[3]*255));
                            c.drawBitmap(inner_bitmap, 0f, 0f, paint);
                        }
                        else {
                            c.drawBitmap(inner_bitmap, 0f, 0f, null);
                        }
                        inner_bitmap.recycle();
                    }
                    // The border and label layers are drawn only over a picture from file; a
                    // snapshot already contains them.
                    if (use_inner_pic) {

                        // SRC_IN with a color filter keeps the image's alpha and takes the filter
                        // color, so every visible pixel of gen_texture's top-left quadrant becomes
                        // the border color; border_color {1, 0, 0, 0.5} gives Color.argb(127, 255,
                        // 0, 0).
                        final Bitmap temp = mRenderer.gen_texture();
                        final boolean inner_label_ontop = mRenderer.black_circle_visible;

                        final Paint paint = new Paint();

                        final Bitmap temp2 = getBitmapAt(temp, 0, 0, 400, 400);
                        int color = Color.argb((int)(mRenderer.border_color[3]*255), (int)(mRenderer.border_color[0]*255), (int)(mRenderer.border_color[1]*255), (int)(mRenderer.border_color[2]*255));
                        paint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN));
                        c.drawBitmap(temp2, 0f, 0f, paint);
                        temp2.recycle();

                        // The frame label sprite sheet is looked up by resource name at runtime.
                        final int res_id = getResources().getIdentifier("drawable/frame_label", null, getPackageName());
                        final Bitmap bmp = BitmapFactory.decodeResource(getResources(),res_id);

                        color = Color.argb((int)(mRenderer.inner_label_color_color[3]*255), (int)(mRenderer.inner_label_color_color[0]*255), (int)(mRenderer.inner_label_color_color[1]*255), (int)(mRenderer.inner_label_color_color[2]*255));
                        paint.setColorFilter(new PorterDuffColorFilter(color,PorterDuff.Mode.SRC_IN));
                        // Types 0 to 3 take the top-left, top-right, bottom-left and bottom-right
                        // quadrants of frame_label; each is tinted with the inner label color and
                        // drawn over the dial.
                        switch (mRenderer.inner_label_type) {
                        case 0:
                            final Bitmap temp4 = getBitmapAt(bmp, 0, 0, 400, 400);
                            c.drawBitmap(temp4, 0f, 0f, paint);
                            temp4.recycle();
                            break;
                        case 1:

                            final Bitmap temp3 = getBitmapAt(bmp, 400, 0, 400, 400);

                            c.drawBitmap(temp3, 0f, 0f, paint);
                            temp3.recycle();

                            break;

                        case 2:
                            final Bitmap temp5 = getBitmapAt(bmp, 0, 400, 400, 400);
                            c.drawBitmap(temp5, 0f, 0f, paint);
                            temp5.recycle();
                            break;

                        case 3:
                            final Bitmap temp1 = getBitmapAt(bmp, 400, 400, 400, 400);
                            c.drawBitmap(temp1, 0f, 0f, paint);
                            temp1.recycle();
                            break;
                        // Type 4 and any other value use the bottom-left quadrant of gen_texture
                        // instead of frame_label.
                        default:
                            final Bitmap temp0 = getBitmapAt(temp, 0, 400, 400, 400);
                            c.drawBitmap(temp0, 0f, 0f, paint);
                            temp0.recycle();
                            break;
                        }

                        bmp.recycle();
                        temp.recycle();
                    }

                    Log.d("draw","type:"+mRenderer.needle_type);
                    // drawable/images is the default sheet, and needle types 0, 1 and 2 switch to
                    // watch_style_1; the decoded resource is copied to a mutable ARGB_8888 bitmap.
                    int res_id = getResources().getIdentifier("drawable/images", null, getPackageName());
                    if(mRenderer.needle_type == 0 || mRenderer.needle_type == 1 || mRenderer.needle_type == 2)
                    {
                        res_id = getResources().getIdentifier("drawable/watch_style_1", null, getPackageName());
                    }
                    final Bitmap bmp = BitmapFactory.decodeResource(getResources(),res_id).copy(Bitmap.Config.ARGB_8888,true);

                    // needle images are laid out left to right beside the 400x400 dial
                    int draw_x = 400 + 1;
                    // Each needle's source rectangle comes from the texture's s_x..s_w and
                    // s_y..s_h fractions of the sheet size. On a 512-pixel-wide sheet with s_x 0.1
                    // and s_w 0.15, x is 51 and w is (int)76.8 - 51 = 25, so the needle lands at
                    // 401..426 and the next starts at 427.
                    final TextureObject t = (TextureObject)this.mRenderer.sceneSprite.texture_list.get("hour");
                    if(t!=null)
                    {
                        Log.d("draw","type1:"+mRenderer.needle_type);
                        final int x = (int)(t.s_x*bmp.getWidth());
                        final int y = (int)(t.s_y*bmp.getHeight());
                        final int w = (int)(t.s_w*bmp.getWidth())-x;
                        final int h = (int)(t.s_h*bmp.getHeight())-y;
                        c.drawBitmap(bmp,new Rect(x,y,x+w,y+h), new Rect(draw_x,1,draw_x+w,h+1),null);
                        Log.d("draw","x:"+x+" y:"+y+" w:"+w+" h:"+h);
                        draw_x = draw_x + w + 1;
                    }
                    final TextureObject t1 = (TextureObject)this.mRenderer.sceneSprite.texture_list.get("minute");
                    if(t1!=null)
                    {
                        Log.d("draw","type1:"+mRenderer.needle_type);
                        final int x1 = (int)(t1.s_x*bmp.getWidth());
                        final int y1 = (int)(t1.s_y*bmp.getHeight());
                        final int w1 = (int)(t1.s_w*bmp.getWidth())-x1;
                        final int h1 = (int)(t1.s_h*bmp.getHeight())-y1;
                        c.drawBitmap(bmp,new Rect(x1,y1,x1+w1,y1+h1), new Rect(draw_x,1,draw_x+w1,h1+1),null);
                        Log.d("draw","x:"+x1+" y:"+y1+" w:"+w1+" h:"+h1);
                        draw_x = draw_x + w1 + 1;
                    }

                    final TextureObject t2 = (TextureObject)this.mRenderer.sceneSprite.texture_list.get("second");
                    if(t2!=null)
                    {
                        Log.d("draw","type1:"+mRenderer.needle_type);
                        final int x2 = (int)(t2.s_x*bmp.getWidth());
                        final int y2 = (int)(t2.s_y*bmp.getHeight());
                        final int w2 = (int)(t2.s_w*bmp.getWidth())-x2;
                        final int h2 = (int)(t2.s_h*bmp.getHeight())-y2;
                        c.drawBitmap(bmp,new Rect(x2,y2,x2+w2,y2+h2), new Rect(draw_x,1,draw_x+w2,h2+1),null);
                        Log.d("draw","x:"+x2+" y:"+y2+" w:"+w2+" h:"+h2);
                    }

                    // The sheet and needle sources are freed only after all three needles are
                    // drawn.
                    bmp.recycle();
                    // The previous composite is deleted before writing; write errors are swallowed
                    // and the later copy then uses whatever file remains.
                    File design_file = new File(external_path, "clock_design_final.png");
                    if ((design_file != null) && (design_file.exists())) {
                        design_file.delete();
                    }
                    if(design_file != null){
                        FileOutputStream fOut = null;
                        try {
                            fOut = new FileOutputStream(design_file);
                            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                            fOut.flush();
                            fOut.close();
                            Log.d("save",design_file.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                        } catch (IOException e) {
                        }
                    }

                    // The composite is only needed as a file from here on.
                    b.recycle();

                    // Direct save: reuses the filename kept in the earlier record and deletes its
                    // old copy, so repeated saves keep one theme file; without an earlier record
                    // the name is the current time in milliseconds plus ".png".
                    if(direct_design) {
                        final File external_path2 = BravivexApplication.get_external_path();
                        final DatabaseHandler helper = BravivexApplication.getHelper(this);
                        String data_string = helper.get_meta_data("clock_theme", "theme_data");
                        if (venue_admin) {
                            data_string = helper.get_meta_data("clock_venue_design", venueid);
                        }
                        String filename = System.currentTimeMillis() + ".png";
                        if (data_string.length() > 0) {
                            final MixedArray arr = Pherialize.unserialize(data_string).toArray();
                            if (arr != null) {
                                if (arr.contains("design")) {
                                    if (arr.getBoolean("design")) {
                                        if (arr.containsKey("filename")) {
                                            filename = arr.getString("filename");
                                            File deletefile = new File(external_path2, "clock_theme" + "/" + filename);
                                            if ((deletefile != null) && (deletefile.exists())) {
                                                deletefile.delete();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        design_file = new File(external_path2, "clock_design_final.png");

                        try {
                            final MixedArray arr = new MixedArray();

                            // mkdir creates only the last component, so it relies on the external
                            // path already existing.
                            File clock_theme_path = new File(external_path2, "clock_theme");
                            if ((clock_theme_path == null) || (!clock_theme_path.exists())) {
                                if (clock_theme_path != null)
                                    clock_theme_path.mkdir();
                            }
                            final File target_file = new File(external_path2, "clock_theme" + "/" + filename);
                            // An IOException from the copy skips the rest of this try, so the
                            // metadata is not written, though the non-venue path below still
                            // finishes the activity.
                            copy(design_file, target_file);
                            save_file = target_file;
                            arr.put("filename", filename);
                            // For needle types 1 and 2 the record gives each needle's place in the
                            // sheet: x starts at 401 and advances by the width plus 1, and y is 1.
                            // Widths and heights come from the texture's s_width and s_height
                            // rather than the drawable's size.
                            if (mRenderer.needle_type == 1 || mRenderer.needle_type == 2){
                                final TextureObject hour_t = (TextureObject) this.mRenderer.sceneSprite.texture_list.get("hour");
                                int cur_x = 400 + 1;
                                int cur_y = 1;
                                if (hour_t != null) {
                                    Log.d("draw", "type1:" + mRenderer.needle_type);
                                    final int x = (int) (hour_t.s_width * hour_t.s_x);
                                    final int y = (int) (hour_t.s_height * hour_t.s_y);
                                    final int w = (int) (hour_t.s_width * hour_t.s_w) - x;
                                    final int h = (int) (hour_t.s_height * hour_t.s_h) - y;
                                    arr.put("hour_x", cur_x);
                                    arr.put("hour_y", cur_y);
                                    arr.put("hour_w", w);
                                    arr.put("hour_h", h);
                                    arr.put("hour_p", mRenderer.hour_pixels);
                                    Log.d("draw", "x:" + x + " y:" + y + " w:" + w + " h:" + h);
                                    cur_x = cur_x + w + 1;
                                }
                                final TextureObject minute_t = (TextureObject) this.mRenderer.sceneSprite.texture_list.get("minute");
                                if (minute_t != null) {
                                    Log.d("draw", "type1:" + mRenderer.needle_type);
                                    final int x = (int) (minute_t.s_width * minute_t.s_x);
                                    final int y = (int) (minute_t.s_height * minute_t.s_y);
                                    final int w = (int) (minute_t.s_width * minute_t.s_w) - x;
                                    final int h = (int) (minute_t.s_height * minute_t.s_h) - y;
                                    arr.put("minute_x", cur_x);
                                    arr.put("minute_y", cur_y);
                                    arr.put("minute_w", w);
                                    arr.put("minute_h", h);
                                    arr.put("minute_p", mRenderer.minute_pixels);
                                    Log.d("draw", "x:" + x + " y:" + y + " w:" + w + " h:" + h);
                                    cur_x = cur_x + w + 1;
                                }
                                final TextureObject second_t = (TextureObject) this.mRenderer.sceneSprite.texture_list.get("second");
                                if (second_t != null) {
                                    Log.d("draw", "type1:" + mRenderer.needle_type);
                                    final int x = (int) (second_t.s_width * second_t.s_x);
                                    final int y = (int) (second_t.s_height * second_t.s_y);
                                    final int w = (int) (second_t.s_width * second_t.s_w) - x;
                                    final int h = (int) (second_t.s_height * second_t.s_h) - y;
                                    arr.put("second_x", cur_x);
                                    arr.put("second_y", cur_y);
                                    arr.put("second_w", w);
                                    arr.put("second_h", h);
                                    arr.put("second_p", mRenderer.second_pixels);
                                    Log.d("draw", "x:" + x + " y:" + y + " w:" + w + " h:" + h);
                                }

                            }
                            // Colors are written as #AARRGGBB with alpha first, the form
                            // Color.parseColor reads in case 1000. Channels are truncated, so
                            // {1.0, 0.5, 0.0, 1.0} becomes "#FFFF7F00" and green reloads as
                            // 127/255 = 0.498.
                            if(mRenderer.hour_color!=null)
                                arr.put("hour_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.hour_color[3]*255),(int)(mRenderer.hour_color[0]*255),(int)(mRenderer.hour_color[1]*255),(int)(mRenderer.hour_color[2]*255)));
                            if(mRenderer.minute_color!=null)
                                arr.put("minute_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.minute_color[3]*255),(int)(mRenderer.minute_color[0]*255),(int)(mRenderer.minute_color[1]*255),(int)(mRenderer.minute_color[2]*255)));
                            if(mRenderer.second_color!=null)
                                arr.put("second_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.second_color[3]*255),(int)(mRenderer.second_color[0]*255),(int)(mRenderer.second_color[1]*255),(int)(mRenderer.second_color[2]*255)));

                            // The dial occupies the 400x400 square at the sheet's origin.
                            arr.put("source_x", 0);
                            arr.put("source_y", 0);
                            arr.put("source_w", 400);
                            arr.put("source_h", 400);
                            arr.put("needle_type", mRenderer.needle_type);
                            arr.put("design", true);
                            // Records whether the border and label layers were composited over a
                            // picture from file.
                            arr.put("inner_label_ontop", use_inner_pic);
                            arr.put("roundPx", mRenderer.roundPx);
                            arr.put("inner_label_type", mRenderer.inner_label_type);
                            arr.put("black_circle", mRenderer.black_circle_visible);
                            arr.put("black_circle_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.black_circle_color[3]*255),(int)(mRenderer.black_circle_color[0]*255),(int)(mRenderer.black_circle_color[1]*255),(int)(mRenderer.black_circle_color[2]*255)));
                            arr.put("border_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.border_color[3]*255),(int)(mRenderer.border_color[0]*255),(int)(mRenderer.border_color[1]*255),(int)(mRenderer.border_color[2]*255)));

                            arr.put("border_color2",String.format("#%02X%02X%02X%02X",(int)(mRenderer.border_color2[3]*255),(int)(mRenderer.border_color2[0]*255),(int)(mRenderer.border_color2[1]*255),(int)(mRenderer.border_color2[2]*255)));
                            arr.put("inner_label_color_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.inner_label_color_color[3]*255),(int)(mRenderer.inner_label_color_color[0]*255),(int)(mRenderer.inner_label_color_color[1]*255),(int)(mRenderer.inner_label_color_color[2]*255)));
                            arr.put("inner_pic_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.inner_pic_color[3]*255),(int)(mRenderer.inner_pic_color[0]*255),(int)(mRenderer.inner_pic_color[1]*255),(int)(mRenderer.inner_pic_color[2]*255)));

                            arr.put("backgnd_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.backgnd_color[3]*255),(int)(mRenderer.backgnd_color[0]*255),(int)(mRenderer.backgnd_color[1]*255),(int)(mRenderer.backgnd_color[2]*255)));
                            arr.put("backgnd_color2",String.format("#%02X%02X%02X%02X",(int)(mRenderer.backgnd_color2[3]*255),(int)(mRenderer.backgnd_color2[0]*255),(int)(mRenderer.backgnd_color2[1]*255),(int)(mRenderer.backgnd_color2[2]*255)));
                            arr.put("fore_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.fore_color[3]*255),(int)(mRenderer.fore_color[0]*255),(int)(mRenderer.fore_color[1]*255),(int)(mRenderer.fore_color[2]*255)));
                            arr.put("solat_time_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.solat_time_color[3]*255),(int)(mRenderer.solat_time_color[0]*255),(int)(mRenderer.solat_time_color[1]*255),(int)(mRenderer.solat_time_color[2]*255)));
                            arr.put("solat_type_color",String.format("#%02X%02X%02X%02X",(int)(mRenderer.solat_type_color[3]*255),(int)(mRenderer.solat_type_color[0]*255),(int)(mRenderer.solat_type_color[1]*255),(int)(mRenderer.solat_type_color[2]*255)));
                            arr.put("language", this.language);
                            // Non-venue saves write the same text under both "clock_theme" and
                            // "clock_theme_design"; case 1000 reads the latter. Venue saves store
                            // it under the venue id and pass it to chkServer with 100, the arg2
                            // value case 164 checks.
                            final String data = de.ailis.pherialize.Pherialize.serialize(arr);
                            if(!venue_admin) {

                                Log.d("serialize", data);
                                helper.save_meta_data("clock_theme", "theme_data", data);
                                helper.save_meta_data("clock_theme_design", "theme_data", data);
                            }
                            else
                            {
                                helper.save_meta_data("clock_venue_design",venueid, data);
                                chkServer.save_signage_clock_theme(venueid,100,data);
                            }
                        } catch (IOException e) {
                        }
                        // Only non-venue saves finish here; venue admins keep the progress dialog
                        // open until case 164.
                        if(!venue_admin) {
                            if(pDialog!=null)
                                pDialog.dismiss();
                            pDialog = null;
                            setResult(Activity.RESULT_OK, this.getIntent());
                            finish();
                        }
                    }
                    else {
                        if(pDialog!=null)
                            pDialog.dismiss();
                        pDialog = null;
                        // Outside direct design the user confirms before the theme is stored under
                        // its name. The dialog is shown after the progress dialog is dismissed,
                        // and declining leaves only clock_design_final.png and theme_image.png on
                        // disk.
                        new AlertDialog.Builder(this)
                                .setTitle("Are you sure?")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                        final EditText edText = (EditText) findViewById(R.id.comment_id);
                                        final String comment = edText.getText().toString();
                                        showMsg("Done" + comment);
                                        final File external_path = BravivexApplication.get_external_path();
                                        final DatabaseHandler helper = BravivexApplication.getHelper(ClockThemeDesignActivity.this);
                                        // Records in local_clock_theme are keyed by the entered
                                        // name, so saving with an existing name deletes that
                                        // record's files and then overwrites it.
                                        String data_string = helper.get_meta_data("local_clock_theme", comment);
                                        if (data_string.length() > 0) {
                                            final MixedArray arr = Pherialize.unserialize(data_string).toArray();
                                            if (arr != null) {
                                                if (arr.containsKey("filename")) {
                                                    final String filename = arr.getString("filename");

                                                    final File f = new File(external_path, "clock_theme" + "/" + filename);
                                                    if ((f != null) && (f.exists())) {
                                                        f.delete();
                                                    }
                                                }
                                                if (arr.containsKey("file")) {
                                                    final String filename = arr.getString("file");

                                                    final File f = new File(external_path, "clock_theme" + "/" + filename);
                                                    if ((f != null) && (f.exists())) {
                                                        f.delete();
                                                    }
                                                }
                                            }
                                        }
                                        // Both copies into clock_theme get millisecond-timestamp
                                        // names, kept as "filename" for the composite and "file"
                                        // for theme_image.png.
                                        final String filename = System.currentTimeMillis() + ".png";

                                        final File save_file = new File(external_path, "clock_design_final.png");

                                        try {
                                            final MixedArray arr = new MixedArray();

                                            File clock_theme_path = new File(external_path, "clock_theme");
                                            if ((clock_theme_path == null) || (!clock_theme_path.exists())) {
                                                if (clock_theme_path != null)
                                                    clock_theme_path.mkdir();
                                            }
                                            final File target_file = new File(external_path,  "clock_theme" + "/" + filename);
                                            copy(save_file, target_file);
                                            arr.put("filename", filename);

                                            // theme_image.png is the file case 921 writes outside
                                            // direct design.
                                            final File file2 = new File(external_path, "theme_image.png");

                                            final String file2_filename = System.currentTimeMillis() + ".png";
                                            final File target_file2 = new File(external_path,  "clock_theme" + "/" + file2_filename);

                                            copy(file2, target_file2);

                                        // Same needle placement data as the direct path, starting
                                        // at x 401 and y 1.
                                        if (mRenderer.needle_type == 1 || mRenderer.needle_type == 2) {
                                            final TextureObject t = (TextureObject) mRenderer.sceneSprite.texture_list.get("hour");
                                            int cur_x = 400 + 1;
                                            int cur_y = 1;
                                            if (t != null) {
                                                Log.d("draw", "type1:" + mRenderer.needle_type);
                                                final int x = (int) (t.s_width * t.s_x);
                                                final int y = (int) (t.s_height * t.s_y);
                                                final int w = (int) (t.s_width * t.s_w) - x;
                                                final int h = (int) (t.s_height * t.s_h) - y;
                                                arr.put("hour_x", cur_x);
                                                arr.put("hour_y", cur_y);
                                                arr.put("hour_w", w);
                                                arr.put("hour_h", h);
                                                arr.put("hour_p", mRenderer.hour_pixels);
                                                Log.d("draw", "x:" + x + " y:" + y + " w:" + w + " h:" + h);
                                                cur_x = cur_x + w + 1;
                                            }
                                            final TextureObject t1 = (TextureObject) mRenderer.sceneSprite.texture_list.get("minute");
                                            if (t1 != null) {
                                                Log.d("draw", "type1:" + mRenderer.needle_type);
                                                final int x = (int) (t1.s_width * t1.s_x);
                                                final int y = (int) (t1.s_height * t1.s_y);
                                                final int w = (int) (t1.s_width * t1.s_w) - x;
                                                final int h = (int) (t1.s_height * t1.s_h) - y;
                                                arr.put("minute_x", cur_x);
                                                arr.put("minute_y", cur_y);
                                                arr.put("minute_w", w);
                                                arr.put("minute_h", h);
                                                arr.put("minute_p", mRenderer.minute_pixels);
                                                Log.d("draw", "x:" + x + " y:" + y + " w:" + w + " h:" + h);
                                                cur_x = cur_x + w + 1;
                                            }
                                            final TextureObject t2 = (TextureObject) mRenderer.sceneSprite.texture_list.get("second");
                                            if (t2 != null) {
                                                Log.d("draw", "type1:" + mRenderer.needle_type);
                                                final int x = (int) (t2.s_width * t2.s_x);
                                                final int y = (int) (t2.s_height * t2.s_y);
                                                final int w = (int) (t2.s_width * t2.s_w) - x;
                                                final int h = (int) (t2.s_height * t2.s_h) - y;
                                                arr.put("second_x", cur_x);
                                                arr.put("second_y", cur_y);
                                                arr.put("second_w", w);
                                                arr.put("second_h", h);
                                                arr.put("second_p", mRenderer.second_pixels);
                                                Log.d("draw", "x:" + x + " y:" + y + " w:" + w + " h:" + h);
                                            }

                                        }
                                        if (mRenderer.hour_color != null)
                                            arr.put("hour_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.hour_color[3] * 255), (int) (mRenderer.hour_color[0] * 255), (int) (mRenderer.hour_color[1] * 255), (int) (mRenderer.hour_color[2] * 255)));
                                        if (mRenderer.minute_color != null)
                                            arr.put("minute_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.minute_color[3] * 255), (int) (mRenderer.minute_color[0] * 255), (int) (mRenderer.minute_color[1] * 255), (int) (mRenderer.minute_color[2] * 255)));
                                        if (mRenderer.second_color != null)
                                            arr.put("second_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.second_color[3] * 255), (int) (mRenderer.second_color[0] * 255), (int) (mRenderer.second_color[1] * 255), (int) (mRenderer.second_color[2] * 255)));

                                        // Unlike the direct record, this one has no "design",
                                        // "language", "inner_label_ontop" or fore, solat time and
                                        // solat type colors.
                                        arr.put("source_x", 0);
                                        arr.put("source_y", 0);
                                        arr.put("source_w", 400);
                                        arr.put("source_h", 400);
                                        arr.put("needle_type", mRenderer.needle_type);
                                        arr.put("roundPx", mRenderer.roundPx);
                                        arr.put("inner_label_type", mRenderer.inner_label_type);
                                        arr.put("black_circle", mRenderer.black_circle_visible);
                                            arr.put("black_circle_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.black_circle_color[3] * 255), (int) (mRenderer.black_circle_color[0] * 255), (int) (mRenderer.black_circle_color[1] * 255), (int) (mRenderer.black_circle_color[2] * 255)));
                                            arr.put("border_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.border_color[3] * 255), (int) (mRenderer.border_color[0] * 255), (int) (mRenderer.border_color[1] * 255), (int) (mRenderer.border_color[2] * 255)));

                                            arr.put("border_color2", String.format("#%02X%02X%02X%02X", (int) (mRenderer.border_color2[3] * 255), (int) (mRenderer.border_color2[0] * 255), (int) (mRenderer.border_color2[1] * 255), (int) (mRenderer.border_color2[2] * 255)));
                                            arr.put("inner_label_color_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.inner_label_color_color[3] * 255), (int) (mRenderer.inner_label_color_color[0] * 255), (int) (mRenderer.inner_label_color_color[1] * 255), (int) (mRenderer.inner_label_color_color[2] * 255)));
                                            arr.put("inner_pic_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.inner_pic_color[3] * 255), (int) (mRenderer.inner_pic_color[0] * 255), (int) (mRenderer.inner_pic_color[1] * 255), (int) (mRenderer.inner_pic_color[2] * 255)));

                                            arr.put("backgnd_color", String.format("#%02X%02X%02X%02X", (int) (mRenderer.backgnd_color[3] * 255), (int) (mRenderer.backgnd_color[0] * 255), (int) (mRenderer.backgnd_color[1] * 255), (int) (mRenderer.backgnd_color[2] * 255)));
                                            arr.put("backgnd_color2", String.format("#%02X%02X%02X%02X", (int) (mRenderer.backgnd_color2[3] * 255), (int) (mRenderer.backgnd_color2[0] * 255), (int) (mRenderer.backgnd_color2[1] * 255), (int) (mRenderer.backgnd_color2[2] * 255)));

                                            arr.put("file", file2_filename);
                                            final String data = de.ailis.pherialize.Pherialize.serialize(arr);
                                            Log.d("serialize", data);
                                            // An IOException from either copy skips this write, so
                                            // the named record is only saved when both files were
                                            // copied.
                                            helper.save_meta_data("local_clock_theme", comment, data);
                                        } catch (IOException e) {
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int whichButton) {
                                    }
                                })
                                .setIcon(R.drawable.ic_action_timeline_list_grid_list_icon)
                                .show();
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            break;
            }
        }
        catch(Exception ex)
        {
            Log.d("error", ex.getMessage());
        }
    }

    /**
     * Byte copy through a 1 KB buffer that creates or truncates the target. Nested finally blocks
     * close the output and then the input even when reading or writing throws, and the exception
     * still reaches the caller; a missing source throws before the target is opened.
     */
    public void copy(final File src, final File dst) throws IOException {
        final InputStream in = new FileInputStream(src);
        try {
            final OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                final byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu1) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.design_direct, menu1);
        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();
        // Home closes the editor without setting a result.
        if (itemId == android.R.id.home) {
            finish();
        }
        else if (itemId == R.id.clear_image)
        {
            // Deletes the picture used by the current mode, so the next composite in case 920
            // falls back to inner_pic.png.
            final File external_path = BravivexApplication.get_external_path();
            if(direct_design) {
                final String filename = venue_admin? "venue_design_img.png":"new_design_img.png";
                final File f = new File(external_path, filename);

                if ((f != null) && (f.exists())) {
                    f.delete();
                }
            }
            else {
                final File f = new File(external_path, "old_design_img.png");
                if ((f != null) && (f.exists())) {
                    f.delete();
                }
            }
            // Rewrites the blank transparent 400x400 inner_pic.png, the same as onCreate does.
            final Bitmap bmp = Bitmap.createBitmap(400,400, Bitmap.Config.ARGB_8888);
            File file = new File(external_path, "inner_pic.png");

            if(file != null){
                FileOutputStream fOut = null;
                try {
                    fOut = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    Log.d("save",file.getAbsolutePath());
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }

            bmp.recycle();
            // Appends a full-size texture for inner_pic.png to the renderer's bitmap_list without
            // taking _mutex.
            final BitmapTexture t = new BitmapTexture(null, "");
            t.x = 0.0f;
            t.y = 0.0f;
            t.h = 1.0f;
            t.w = 1.0f;
            t.s_x = 0;
            t.s_y = 0;
            t.s_w = 400;
            t.s_h = 400;
            // The texture's color is the same array object as mRenderer.inner_pic_color, so later
            // slider writes to inner_pic_color[3] change this texture's alpha directly.
            mRenderer.inner_pic_color = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            t.color = this.mRenderer.inner_pic_color;
            t.mode = 5;
            t.z_order = 0;
            t.visible = true;
            t.texture_index = 0;
            t.resource_file = false;
            t.filename = "inner_pic.png";
            t.ServiceID = "inner_pic";
            t.touch_filtered = false;
            mRenderer.bitmap_list.add(t);
        }
        else if (itemId == R.id.solat_time_backgnd)
        {
            // Same picker as the "zohor_color" branch of case 330, reached from the menu.
            final ColorPicker cp = new ColorPicker(this,(int)(mRenderer.solat_type_color[3]*255),(int)(mRenderer.solat_type_color[0]*255),(int)(mRenderer.solat_type_color[1]*255),(int)(mRenderer.solat_type_color[2]*255));
            cp.show();
            cp.setCallback(new ColorPickerCallback() {
                @Override
                public void onColorChosen(@ColorInt int color) {
                    mRenderer.solat_type_color = new float[]{Color.red(color)/255.0f,Color.green(color)/255.0f,Color.blue(color)/255.0f,Color.alpha(color)/255.0f};

                    mRenderer.color_type = 10; // solat_type_color
                    cp.dismiss();
                }
            });

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 means ES 2.0 and any
     * later version also passes.
     */
    private boolean hasGLES20() {
        final ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        final ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.reqGlEsVersion >= 0x20000;
    }

    /**
     * Forwards every message to the activity so all handling lives in one switch.
     */
    class UpdateHandler extends Handler{
        @Override
        public void handleMessage(final Message msg) {
            activity_handleMessage(msg);
        }
    }

    /**
     * Supplies the URI-specific parts of LoadImageTask: opening the image and finding its
     * orientation.
     */
    private class LoadImageUriTask extends LoadImageTask {
        private final Uri mUri;

        public LoadImageUriTask(final Uri uri, final Handler handler) {
            super(handler);
            mUri = uri;
        }

        @Override
        protected Bitmap decode(final BitmapFactory.Options options) {
            Bitmap result = null;

            try {
                // Non-http URIs, such as content and file URIs, go through the content resolver;
                // http and https ones go through URL.openStream.
                final InputStream input = (!mUri.getScheme().startsWith("http") && !mUri.getScheme().startsWith("https")) ?
                        getContentResolver().openInputStream(mUri) :
                            new URL(mUri.toString()).openStream();

                result = BitmapFactory.decodeStream(input, null, options);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            return result;
        }


        @Override
        protected int getImageOrientation() throws IOException  {
            Log.d("WS", "Get Image Orientation");
            int orientation = 0;

            // Check MediaStore for images.

            Cursor cursor = getContentResolver().query(mUri,
                    new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
                    null, null, null);

            // MediaStore's orientation column is used only when exactly one row comes back.
            if (cursor != null && cursor.getCount() == 1) {
                cursor.moveToFirst();
                orientation = cursor.getInt(0);
            } else {
                Log.d("WS", "not found in MediaStore:" + mUri.getPath());
                // Otherwise EXIF is read from the URI's path, which works for file URIs like the
                // camera's; an unreadable path throws IOException to the caller.
                final ExifInterface exif = new ExifInterface(mUri.getPath());

                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three rotate tags map to degrees; normal, flipped and transposed values
                // all give 0.
                switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                break;
                }
            }

            return orientation;
        }
    }

    /**
     * Downscales, rotates and crops a picture in the background to about the renderer's screen
     * width, then posts it to the UI thread as message 912; subclasses supply decode and
     * getImageOrientation.
     */
    private abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Target size in pixels, set in doInBackground and reshaped in loadResizedImage.
         */
        private int mOutputWidth;
        private int mOutputHeight;
        /**
         * mScaleType starts equal to CENTER_CROP, which makes checkSize and getScaleSize use their
         * cover-and-crop rules.
         */
        private int mScaleType = 0;
        private int CENTER_CROP = 0;
        private Handler mHandler = null;

        public LoadImageTask(final Handler handler) {
            mHandler = handler;
        }

        @Override
        protected Bitmap doInBackground(final Void... params) {
            // Width and height both start at the renderer's screen width; if the orientation
            // lookup fails, the target stays square.
            mOutputWidth = (int)mRenderer.mScreenWidth;
            mOutputHeight = (int)mRenderer.mScreenWidth;
            return loadResizedImage();
        }

        @Override
        protected void onPostExecute(final Bitmap bitmap) {
            super.onPostExecute(bitmap);
            final Message msg = new Message();
            msg.what = 912;
            msg.obj = bitmap;
            mHandler.sendMessage(msg);
        }

        /**
         * The first pass reads only the size. For a 4000x3000 photo on a 1080-pixel screen the
         * ratio is 0.75 and the target becomes 1080x810, or 1080x1440 when the photo is stored
         * rotated 90 or 270 degrees, matching its upright shape.
         */
        private Bitmap loadResizedImage() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            decode(options);

            // If the bounds pass fails, both sizes are 0 and the ratio is not a number.
            float ratio = (float)options.outHeight/(float)options.outWidth;
            Log.d("ratio", String.valueOf(ratio)+" w:"+options.outWidth+" h:"+options.outHeight);

            try {
                int imageOrientation = getImageOrientation();
                if((imageOrientation==90)||(imageOrientation==270) ) {
                    mOutputHeight = (int)(mOutputWidth/ratio);
                }
                else
                {
                    mOutputHeight = (int)(ratio*mOutputWidth);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Finds the largest subsample that keeps both sides above the target: the loop stops
            // at the first scale where one side no longer exceeds it and scale-- steps back. For
            // 4000x3000 against 1080x810, scale 3 gives 1333x1000, 4 gives 1000 wide, so the loop
            // ends at 4 and uses 3; an already small image ends at 0 and is raised to 1.
            int scale = 1;

            while (checkSize(options.outWidth / scale > mOutputWidth,
                    options.outHeight / scale > mOutputHeight)) {
                scale++;
            }
            scale--;
            if (scale < 1) {
                scale = 1;
            }

            // A fresh Options object is needed because the first one still has inJustDecodeBounds
            // set.
            options = new BitmapFactory.Options();
            options.inSampleSize = scale;
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, which a photo
            // does not need.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inTempStorage = new byte[32 * 1024];

            Bitmap sourceImage = decode(options);

            // A failed decode returns null, which reaches case 912 through onPostExecute.
            if (sourceImage == null) {
                return null;
            }

            // Rotation comes before scaling so the crop is taken from the upright image.
            sourceImage = rotateImage(sourceImage);
            sourceImage = scaleBitmap(sourceImage);

            return sourceImage;
        }

        /**
         * Scales so the image covers the target and then cuts out the centre.
         */
        private Bitmap scaleBitmap(Bitmap bitmap) {
            final int[] scaleSize = getScaleSize(bitmap.getWidth(), bitmap.getHeight());
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaleSize[0],
                    scaleSize[1], true);
            // createScaledBitmap may return its input unchanged, so the input is recycled only
            // when a new bitmap came back.
            if (scaledBitmap != bitmap) {
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
            System.gc();

            Bitmap finalBitmap = null;

            // Example: 1333x1000 into 1080x720 has width ratio 1.234 below height ratio 1.389, so
            // the width is matched to 1080 and the height becomes round(810.2) = 810; y = (810 -
            // 720) / 2 = 45 then cuts a centred 1080x720 window.
            if (mScaleType == CENTER_CROP) {
                int x = (scaleSize[0] - mOutputWidth) / 2;
                int y = (scaleSize[1] - mOutputHeight) / 2;
                int offset_width = mOutputWidth;
                int offset_height = mOutputHeight;

                finalBitmap = Bitmap.createBitmap(bitmap, x, y, offset_width,
                        offset_height);
                if (finalBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = finalBitmap;
                }
            }
            else {
                int x = (scaleSize[0] - mOutputWidth) / 2;
                int y = (scaleSize[1] - mOutputHeight) / 2;
                int offset_width = scaleSize[0];
                int offset_height = scaleSize[0] > scaleSize[1] ? scaleSize[1] : scaleSize[0];

                finalBitmap = Bitmap.createBitmap(bitmap, x, y, offset_width,
                        offset_height);

                if (finalBitmap != bitmap) {
                    bitmap.recycle();
                    bitmap = finalBitmap;
                }
            }
            return bitmap;
        }

        /**
         * In CENTER_CROP mode the side with the smaller ratio to the target is matched exactly and
         * the other is scaled in proportion, so the result covers the target and overflows on one
         * side.
         */
        private int[] getScaleSize(final int width, final int height) {
            final float widthRatio = (float) width / (float) mOutputWidth;
            final float heightRatio = (float) height / (float) mOutputHeight;
            boolean condition = (mScaleType == CENTER_CROP) ? (widthRatio > heightRatio) : (widthRatio < heightRatio);
            final float resultWidth = condition ? (float) mOutputHeight / (float) height
                    * (float) width : mOutputWidth;

            final float resultHeight = condition ? mOutputHeight
                    : (float) mOutputWidth / (float) width * (float) height;

            return new int[] {
                    Math.round(resultWidth), Math.round(resultHeight)
            };
        }

        protected abstract Bitmap decode(final BitmapFactory.Options options);

        protected abstract int getImageOrientation() throws IOException;

        /**
         * Crop mode continues while both sides are larger than the target; the other mode
         * continues while either is.
         */
        private boolean checkSize(final boolean widthGreater, final boolean heightGreater) {
            boolean result;

            if (mScaleType == CENTER_CROP) {
                result = widthGreater && heightGreater;
            }
            else {
                result = widthGreater || heightGreater;
            }

            return result;
        }

        /**
         * Rotation makes a filtered copy and recycles the source; an orientation of 0 or an
         * IOException returns the input unchanged.
         */
        private Bitmap rotateImage(final Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }

            Bitmap result = bitmap;

            try {
                int imageOrientation = getImageOrientation();


                Log.d("WS", "orientation:"+String.valueOf(imageOrientation));
                if (imageOrientation == 0) {
                    return result;
                }

                final Matrix matrix = new Matrix();
                matrix.postRotate(imageOrientation);

                // A 90 or 270 degree turn swaps width and height, e.g. 1500x2000 becomes
                // 2000x1500.
                result = Bitmap.createBitmap(result, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);

                bitmap.recycle();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            return result;
        }
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {

    }
}
