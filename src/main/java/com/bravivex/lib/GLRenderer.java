/*
 * Renders a 2D OpenGL ES 2.0 scene for a GLSurfaceView. Bitmaps are uploaded into a fixed pool of
 * 18 texture names and drawn through a scene object with two shader programs, and touches are
 * hit-tested and reported to a Handler. Callers queue BitmapTexture entries in bitmap_list;
 * onDrawFrame drains that queue on a timer, keeps the newest entry per ServiceID, runs SetupBitmap
 * on each and records it in file_list, and onSurfaceCreated replays flagged file_list entries
 * after the GL context is rebuilt. Free and blocked texture slots live in the reserve and banned
 * arrays under _texture_mutex, while the queues, the per-frame update, scene drawing and touch
 * scanning share _mutex. onSurfaceCreated must run before onSurfaceChanged because it creates
 * sceneSprite and sets up tm, and mMsgHandler must be set before any message is posted.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class GLRenderer implements GLSurfaceView.Renderer {

    static final String tag = "glRenderer";

    /**
     * Timestamp of the previous frame in milliseconds, used for the elapsed time passed to
     * child_update and the scene; the constructors set it 100 ms ahead, so onDrawFrame returns at
     * once during roughly the first 100 ms.
     */
    private long mLastTime;
    public Context mContext;
    /**
     * When false, a second finger going down never starts ZOOM, so only dragging is reported.
     */
    public boolean action_pointer = true ;
    /**
     * Time of the last accepted touch hit; onDrawFrame clears button_clicked once
     * click_button_wait milliseconds have passed since it.
     */
    private long mClickTime = 0;
    /**
     * Time of the last queue drain in onDrawFrame; together with waiting_time it sets the earliest
     * moment the next drain may run.
     */
    private long mlastbmp_setup = 0;

    /**
     * Uniform scale handed to sceneSprite and read by Sprite when a Sprite is built;
     * onSurfaceChanged resets it to 1.
     */
    float ssu = 1f;
    float density = 1f;
    private long last_surface_changed = 0L;

    /**
     * Orthographic projection, camera view and their product; all three are rebuilt in
     * onSurfaceChanged, and only the product is passed to the draw calls.
     */
    private final float[] mtrxProjection = new float[16];
    private final float[] mtrxView = new float[16];
    private final float[] mtrxProjectionAndView = new float[16];

    /**
     * Defaults until onSurfaceCreated loads the display metrics, which onSurfaceChanged then
     * replaces with the real surface size.
     */
    public float mScreenWidth = 1280;
    public float mScreenHeight = 768;

    public SceneSprite sceneSprite = null;
    /**
     * Next unused slot in texturenames, which is also the texture unit number used with
     * GL_TEXTURE0 + slot; slots below it are in use, reserved or banned, and onSurfaceCreated
     * resets it to 0.
     */
    public int texture_index = 0;

    /**
     * GL texture names, all generated together in onSurfaceCreated; a slot index selects both the
     * name and the texture unit.
     */
    int[] texturenames = new int[18];
    /**
     * Stack of freed slots filled by save_textureid and taken by get_textureid;
     * reserve_texture_index holds its count.
     */
    int[] reserve_textures = new int[18];
    /**
     * Slots recorded by banned_textureid that get_textureid refuses to hand out;
     * banned_texture_index holds its count.
     */
    int[] banned_textures = new int[18];
    int banned_texture_index = 0;
    int reserve_texture_index = 0;

    /**
     * Pending entries waiting for upload; written and drained under _mutex and emptied by
     * onDrawFrame.
     */
    public ArrayList<BitmapTexture> bitmap_list = new ArrayList<BitmapTexture>();
    /**
     * Entries already set up, keyed by ServiceID; mode 5 setup searches it for a shared file,
     * touch handling mirrors display_mode into it, and onSurfaceCreated replays and clears it.
     */
    public Map file_list = Collections.synchronizedMap(new HashMap());

    /**
     * Fair lock, so the longest-waiting thread gets it next; it is also handed to tm in
     * onSurfaceCreated, so text changes serialize with queueing, updates and drawing here.
     */
    public final Lock _mutex = new ReentrantLock(true);
    /**
     * Guards the reserve and banned slot arrays and their counts.
     */
    public final Lock _texture_mutex = new ReentrantLock(true);

    /**
     * Set once file_list had entries to replay or init_texture has run, so init_texture only runs
     * on a surface creation that finds it false and file_list empty.
     */
    protected boolean initialized = false;

    public TextManager tm = null;
    /**
     * When true onSurfaceCreated skips uploading the ptserif_0 drawable into the next slot.
     */
    public boolean text_overriden = false;
    /**
     * Last texture object hit by a touch; its display_mode is advanced on each hit.
     */
    public TextureObject temp_bitmaptexture = null;
    public TextObject temp_text = null;
    /**
     * Touch debounce: while true no new hit is accepted and no miss message is posted; onDrawFrame
     * resets it after click_button_wait.
     */
    private boolean button_clicked = false;

    /**
     * Receives every PostMessage; it must be assigned before touches are processed or a snapshot
     * is taken, since each post goes straight to sendMessage.
     */
    public Handler mMsgHandler = null;
    public boolean disp_mode = false;
    /**
     * True only when the latest onSurfaceCreated built tm itself rather than reusing it.
     */
    public boolean tm_created = false;

    public GLRenderer(Context conText) {
        super();
        mContext = conText;
        // Starting 100 ms in the future makes onDrawFrame skip its first frames, and
        // mlastbmp_setup makes the first queue drain wait waiting_time (1500 ms) from here.
        mLastTime = System.currentTimeMillis() + 100;
        mlastbmp_setup = System.currentTimeMillis() ;
    }

    /**
     * Same start-up timing as the other constructor, and also fixes whether onSurfaceCreated skips
     * the text bitmap and the base images drawable.
     */
    public GLRenderer(Context conText, boolean text_overriden, boolean image_overridden) {
        super();
        mContext = conText;
        mLastTime = System.currentTimeMillis() + 100;
        this.text_overriden = text_overriden;
        this.image_overridden = image_overridden;
        mlastbmp_setup = System.currentTimeMillis() ;
    }


    /**
     * Called from onSurfaceCreated only while initialized is false and nothing was replayed; an
     * ArrayIndexOutOfBoundsException thrown inside it is swallowed.
     */
    protected abstract void init_texture();

    /**
     * Called by refresh_param and onResume before reset_param.
     */
    protected abstract void reloadsettings() ;
    /**
     * onResume calls this even before the scene exists, while refresh_param calls it only when
     * sceneSprite and its texture list are present.
     */
    protected abstract void reset_param() ;

    /**
     * Runs every frame under _mutex after queued bitmaps are set up and before drawing; times are
     * milliseconds, and a NullPointerException from it is swallowed.
     */
    protected abstract void child_update(long gameTime, long elapsedGameTime);

    /**
     * Drag hook: receives the movement since the previous move event in raw view pixels, with y
     * growing downward.
     */
    protected void displacement(float x, float y) {
    }

    /**
     * Called when a finger lifts, with the gesture mode (DRAG or ZOOM) that is ending.
     */
    protected void mode_none(int mode) {
    }

    /**
     * Zoom hook: the first argument is the current finger distance over the distance when ZOOM
     * began, e.g. 150 px now against 100 px at start gives 1.5, followed by the raw positions of
     * both pointers.
     */
    protected void zoom(float zoom, float oldx0, float oldy0, float oldx1, float oldy1) {
    }

    /**
     * Hook run at the end of onSurfaceChanged, after the viewport, matrices and screen sizes are
     * updated.
     */
    protected void surface_changed(){

    }

    /**
     * Shows a long toast at the center of the screen with its default offsets halved; Toast needs
     * a thread with a Looper, so this belongs on the UI thread.
     */
    public void showMsg(String msg){
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(mContext, msg, duration);
        toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, toast.getXOffset()/2,toast.getYOffset()/2);
        toast.show();

    }

    /**
     * Marks a slot so get_textureid will not hand it out again; unlike save_textureid it deletes
     * nothing on the GL side.
     */
    public void banned_textureid(int textureid){
        _texture_mutex.lock() ;

        Log.d(tag,"save_textureid:"+textureid+" latest textureid:"+ texture_index);
        boolean found = false ;
        for (int i=0;i<banned_texture_index;i++){
            if(textureid == banned_textures[i]) {
                found = true ;
                break;
            }
        }

        // Only slots already handed out (below texture_index) are recorded, and an id already on
        // the list is not added twice.
        if (!found && textureid < texture_index) {
            banned_textures[banned_texture_index]=textureid;
            Log.d(tag,"save text:"+textureid+" index:"+ banned_texture_index);
            banned_texture_index++;
        }

        _texture_mutex.unlock() ;
    }

    /**
     * Copies the recWidth by recHeight rectangle starting at (x, y) from bmp into a new ARGB_8888
     * bitmap; with a null or recycled source, or if drawing throws, the caller gets a transparent
     * bitmap of that size.
     */
    public Bitmap getBitmapAt( Bitmap bmp, int x, int y, int recWidth,int recHeight) {
        Bitmap outputBitmap = Bitmap.createBitmap(recWidth,recHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outputBitmap);
        if (bmp != null){
            try {
                if (!bmp.isRecycled()){
                    Rect inRect = new Rect(x,y,x+recWidth,y+recHeight);
                    Rect outRect = new Rect(0,0,recWidth,recHeight);
                    canvas.drawBitmap(bmp, inRect, outRect, null);
                }
            }catch (Exception e) {
            }
        }

        return outputBitmap;
    }

    /**
     * Returns bm itself when the size already matches; otherwise returns a new scaled bitmap and
     * recycles bm, so the caller must drop its reference, e.g. 400 by 400 to 150 by 150 scales
     * both axes by 0.375.
     */
    public Bitmap getResizedBitmap2(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        if (newWidth == width && newHeight == height) {
            return bm;
        }

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);
        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
                matrix, false);

        bm.recycle() ;

        return resizedBitmap;

    }

    /**
     * Draws bm into a new filtered, anti-aliased bitmap of the target size and leaves bm
     * untouched; because the two ratios are independent, the vertical translation works out to
     * zero and the image fills the target.
     */
    public static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight) {

        int width = bm.getWidth();
        int height = bm.getHeight();

        Bitmap scaledBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float ratioX = newWidth / (float) width;
        float ratioY = newHeight / (float) height;

        Matrix scaleMatrix = new Matrix();

        scaleMatrix.setScale(ratioX, ratioY);
        scaleMatrix.postTranslate(0, (newHeight - (height * ratioY)) / 2);

        Canvas canvas = new Canvas(scaledBitmap);

        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        canvas.drawBitmap(bm, scaleMatrix, paint);

        return scaledBitmap ;

    }

    /**
     * Decodes the watch_style_1 drawable, crops the 400 by 400 square starting at (0, 400) and
     * scales it to 150 by 150; on KitKat and older the decode is downsampled toward 800 by 800 to
     * save memory, on newer versions the full bitmap is copied into a mutable ARGB_8888 one.
     */
    public Bitmap get_circle_3d() {

        int resID = mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
        Bitmap bmp ;
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), resID, opt);
            opt.inSampleSize = calculateInSampleSize(opt, 800, 800);
            opt.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeResource(mContext.getResources(), resID, opt);
        }else {
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), resID);
            bmp = b.copy(Bitmap.Config.ARGB_8888, true) ;
        }
        int offset = 400;
        Bitmap out = getBitmapAt(bmp, 0, offset, 400, 400);
        // The crop was drawn into a new bitmap, so the decoded source can be released at once.
        bmp.recycle() ;
        int s_width = 150 ;
        int s_height = 150 ;
        // 400 differs from 150, so getResizedBitmap2 builds a new bitmap here and recycles out
        // itself.
        Bitmap out1 = getResizedBitmap2(out, s_width, s_height) ;

        out.recycle() ;

        return out1;

    }

    /**
     * Same decode and 400 by 400 crop as get_circle_3d but without the final scaling; the caller
     * owns and must recycle the result.
     */
    public Bitmap get_large_circle_3d() {

        int resID = mContext.getResources().getIdentifier("drawable/watch_style_1", null, mContext.getPackageName());
        Bitmap bmp ;
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.KITKAT) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), resID, opt);
            opt.inSampleSize = calculateInSampleSize(opt, 800, 800);
            opt.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeResource(mContext.getResources(), resID, opt);
        }else {
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), resID);
            bmp = b.copy(Bitmap.Config.ARGB_8888, true) ;
        }
        int offset = 400;
        Bitmap out = getBitmapAt(bmp, 0, offset, 400, 400);
        bmp.recycle() ;

        return out;

    }

    /**
     * Reads outWidth and outHeight from a bounds-only decode and returns 1 when both fit;
     * otherwise divides the shorter side by its requested size and rounds, e.g. 1600 by 1200
     * against 800 by 800 gives round(1.5) = 2, and 1000 by 900 gives round(1.125) = 1.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Returns a slot to the reserve stack and deletes its GL texture; the name stays in
     * texturenames, and a later glBindTexture on that name creates a fresh texture object under
     * it.
     */
    public void save_textureid(int textureid){
        _texture_mutex.lock() ;

        Log.d(tag,"save_textureid:"+textureid+" latest textureid:"+ texture_index);
        boolean found = false ;
        for (int i=0;i<reserve_texture_index;i++){
            if(textureid == reserve_textures[i]) {
                found = true ;
                break;
            }
        }

        // Only slots already handed out (below texture_index) and not yet reserved are added, so
        // repeated errors on one slot store it once.
        if (!found && textureid < texture_index) {
            reserve_textures[reserve_texture_index]=textureid;
            // The third argument is an offset into texturenames, so exactly the texture at this
            // slot is deleted.
            GLES20.glDeleteTextures(1, texturenames,textureid);
            Log.d(tag,"save and deleted texture:"+textureid+" index:"+ reserve_texture_index);
            reserve_texture_index++;
        }
        _texture_mutex.unlock() ;
    }

    /**
     * Builds a file-backed entry with no bitmap of its own and texture_index 0, so SetupBitmap
     * chooses the slot; the entry waits in bitmap_list until the next timed drain in onDrawFrame.
     */
    public void create_texture_unit(String tagid,String filename,boolean visible,boolean touch_filtered,int amode,int s_x,int s_y,int s_w,int s_h,int z_order,float[] color,float[] color2) {
        BitmapTexture btx= new BitmapTexture(null,"") ;
        btx.s_x = s_x ;
        btx.s_y = s_y ;
        btx.s_w = s_w ;
        btx.s_h = s_h ;
        btx.color = color ;
        btx.color2 = color2 ;
        btx.resource_file = false ;
        btx.filename = filename ;
        btx.ServiceID = tagid ;
        btx.touch_filtered = touch_filtered;
        btx.mode = amode ;
        btx.visible = visible ;
        btx.texture_index = 0 ;
        btx.z_order = z_order ;

        _mutex.lock() ;
        bitmap_list.add(btx) ;
        _mutex.unlock() ;
    }

    /**
     * Takes a reusable slot from the top of the reserve stack, skipping banned ones, and returns
     * -1 when none fits; the chosen position is filled with the last stack entry, e.g. reserve [3,
     * 5], banned [5], texture_index 6: 5 is skipped, 3 is returned and the stack becomes [5].
     */
    private int get_textureid(){
        int textureid = -1 ;
        _texture_mutex.lock() ;
        int index = reserve_texture_index ;
        while (reserve_texture_index > 0 && index > 0) {
            index--;
            // A reserved slot at or above texture_index ends the search with no result.
            if ( reserve_textures[index] >= texture_index)
                break;
            textureid = reserve_textures[index];
            for(int k=banned_texture_index;k>0;k--){
                if(banned_textures[k-1] < texture_index && textureid == banned_textures[k-1]){
                    textureid = -1 ;
                    break ;
                }
            }
            // Requiring a value above zero means slot 0 is never handed back out, and a banned
            // candidate (-1) moves the scan to the next lower entry.
            if(textureid > 0) {
                reserve_textures[index] = reserve_textures[reserve_texture_index - 1];
                reserve_texture_index--;
                break;
            }
        }

        _texture_mutex.unlock() ;

        Log.d(tag,"get saved texture:"+textureid+" latest textureid:"+ texture_index);

        return textureid ;

    }

    /**
     * Quad of 100 by 100 units times ssu centered on the origin, with top at +50 and bottom at -50
     * (y up), placed by translation, scale and a rotation angle in radians.
     */
    class Sprite {
        RectF base = new RectF(-50 * ssu, 50 * ssu, 50 * ssu, -50 * ssu);
        PointF translation = new PointF(50 * ssu, 50 * ssu);
        float scale = 1, angle = 0;

        public Sprite() {
        }

        public void translate(float deltax, float deltay) {
            translation.x += deltax;
            translation.y += deltay;
        }

        public void scale(float deltas) {
            scale += deltas;
        }

        public void rotate(float deltaa) {
            angle += deltaa;
        }

        /**
         * Scales the four corners, rotates them about the origin and then translates them,
         * returning x, y, z for top-left, bottom-left, bottom-right and top-right; with angle 0,
         * scale 1 and ssu 1 the top-left corner comes out at (0, 100).
         */
        public float[] getTransformedVertices() {
            float l = base.left * scale;
            float r = base.right * scale;
            float b = base.bottom * scale;
            float t = base.top * scale;
            PointF p1 = new PointF(l, t);
            PointF p2 = new PointF(l, b);
            PointF p3 = new PointF(r, b);
            PointF p4 = new PointF(r, t);
            // The PointFs above start unrotated and are overwritten by the rotated values below.
            float rl = (float) Math.sin(angle);
            float rc = (float) Math.cos(angle);
            p1.x = l * rc - t * rl;
            p1.y = l * rl + t * rc;
            p2.x = l * rc - b * rl;
            p2.y = l * rl + b * rc;
            p3.x = r * rc - b * rl;
            p3.y = r * rl + b * rc;
            p4.x = r * rc - t * rl;
            p4.y = r * rl + t * rc;
            p1.x += translation.x;
            p1.y += translation.y;
            p2.x += translation.x;
            p2.y += translation.y;
            p3.x += translation.x;
            p3.y += translation.y;
            p4.x += translation.x;
            p4.y += translation.y;
            return new float[]{p1.x, p1.y, 0f, p2.x, p2.y, 0f, p3.x, p3.y, 0f, p4.x, p4.y, 0f};
        }

    }

    /**
     * When true onSurfaceCreated does not upload the images drawable into slot 0.
     */
    public boolean image_overridden = false ;
    /**
     * Logs the reserve stack and every scene texture with its slot at error level; called after GL
     * errors and whenever texture_index grows, and it needs sceneSprite to exist.
     */
    public void listAll(){
        Log.e(tag,"listall:reserve_texture_index:"+ reserve_texture_index + "total:" + texture_index);
        for (int i=0 ; i<reserve_texture_index ; i++)
            Log.e(tag,"listall:reserve_texture_id:"+ reserve_textures[i] + "total:" + texture_index);
        Iterator iterator = sceneSprite.texture_list.keySet().iterator();
        TextureObject tx ;
        while(iterator.hasNext()){
            String key = (String)iterator.next();
            tx = (TextureObject)sceneSprite.texture_list.get(key);
            Log.e(tag,"listall:id:"+ tx.id + " texture:"+tx.texturenr);
        }
    }

    /**
     * Same listing at debug level under the caller's log tag, which hides the class field of the
     * same name here.
     */
    public void listAll(String tag){
        Log.d(tag,"listall:reserve_texture_index:"+ reserve_texture_index + "total:" + texture_index);
        for (int i=0 ; i<reserve_texture_index ; i++)
            Log.d(tag,"listall:reserve_texture_id:"+ reserve_textures[i] + "total:" + texture_index);
        Iterator iterator = sceneSprite.texture_list.keySet().iterator();
        TextureObject tx ;
        while(iterator.hasNext()){
            String key = (String)iterator.next();
            tx = (TextureObject)sceneSprite.texture_list.get(key);
            Log.d(tag,"listall:id:"+ tx.id + " texture:"+tx.texturenr);
        }
    }
    /**
     * Set whenever a GL error is seen; nothing in this class clears it.
     */
    public boolean need_restart = false ;
    /**
     * glGetError returns one pending error per call until it yields 0, so the loop empties the
     * whole queue; each error marks need_restart and moves the given slot to the reserve, and the
     * result tells the caller whether any error occurred.
     */
    protected boolean checkGlError(String op, int texturenr,String id) {
        int error;
        boolean err = false ;
        while ((error = GLES20.glGetError()) != 0) {
            Log.e(tag, op + ": glError " + error + " texturern:" + texturenr + " id:" + id+ " total:" + texture_index);
            need_restart = true ;
            save_textureid(texturenr);
            listAll();
            err = true ;
        }

        return err ;

    }

    /**
     * Uploads or maps one entry on the GL thread and registers its texture rectangle with
     * sceneSprite. A non-null bm in mode 0 or 1 goes straight into a slot (mode 0 also saves it as
     * PNG), mode 5 loads a file or drawable or shares the slot of another entry with the same
     * file, mode 3 maps against a fixed 800 by 600 frame on slot 0, and mode 4 maps the whole
     * texture. A newly taken slot advances texture_index at the end, and the entry's plugin is
     * notified once. Callers hold _mutex because file_list and sceneSprite are read.
     */
    public void SetupBitmap(BitmapTexture btx) {

        Bitmap bmp = null;
        boolean new_texture = true;
        // decides whether texture_index advances after this setup
        boolean count_texture = false;

        if (btx.bm != null) {

            // Mode 0 writes bm as a full-quality PNG into the external directory and stores its
            // absolute path in the default SharedPreferences under ServiceID; an IOException is
            // ignored and the upload below still runs.
            if (btx.mode == 0) {

                File myDir = BravivexApplication.get_external_path();

                File file = new File(myDir, btx.filename );
                try {

                    FileOutputStream fos = new FileOutputStream(file);
                    btx.bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                    fos.close();

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putString(btx.ServiceID, file.getAbsolutePath());
                    edit.commit();

                } catch (IOException e) {
                }

            }


            // Modes below 2 upload bm directly; a slot above 0 is overwritten in place, otherwise
            // the next fresh slot at texture_index is taken and new_texture stays true so the mode
            // 0 and 1 branches below can advance texture_index.
            if (btx.mode < 2) {

                if (btx.texture_index > 0 ){

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + btx.texture_index);
                    // checkGlError has already moved the slot to the reserve, and the activation
                    // is tried once more.
                    if(checkGlError("glActiveTexture:1", btx.texture_index,btx.ServiceID)) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + btx.texture_index);
                        checkGlError("glActiveTexture:1.1", btx.texture_index,btx.ServiceID);
                    }
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[btx.texture_index]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, btx.bm, 0);
                    new_texture = false;
                } else {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture_index);
                    if(checkGlError("glActiveTexture:2", texture_index,btx.ServiceID)) {
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture_index);
                        checkGlError("glActiveTexture:2.1", texture_index,btx.ServiceID);
                    }
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[texture_index]);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, btx.bm, 0);
                    btx.texture_index = texture_index ;
                }
            }
        } else {
            new_texture = true ;
        }

        // Mode 5 first looks for a different ServiceID that loaded the same filename and owns real
        // pixels, so one GL texture can serve several entries.
        if (btx.mode == 5) {
            Iterator iterator = file_list.keySet().iterator();
            boolean found = false ;
            BitmapTexture found_btx = null ;
            while(iterator.hasNext()){
                String aid = (String)iterator.next();
                found_btx = (BitmapTexture)file_list.get(aid);

                if(found_btx != null && btx.filename.equals(found_btx.filename) && !btx.ServiceID.equals(found_btx.ServiceID) && found_btx.real_file == true){
                    found = true ;
                    break;

                }
            }

            if(found){
                // With reload set, the file or drawable (or the buffered btx.bmp) is decoded again
                // and uploaded into the shared slot, which changes the picture for every entry
                // using it.
                if (btx.reload == true) {
                    if (btx.bmp == null) {
                        if (btx.resource_file) {
                            int resID = mContext.getResources().getIdentifier("drawable/" + btx.filename, null, mContext.getPackageName());
                            if (resID > 0) bmp = BitmapFactory.decodeResource(mContext.getResources(), resID);
                        } else {
                            File myDir = BravivexApplication.get_external_path();
                            File file = new File(myDir, btx.filename);
                            if (file.exists()) {
                                Log.i(tag, "setup:bmp " + file.getAbsolutePath());
                                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                            }
                        }
                    }
                    else {
                        Log.e(tag, "setup:bmp reload buffer");
                        bmp = btx.bmp;
                        btx.bmp = null;
                    }

                    if (bmp != null) {
                        if (found_btx.texture_index > 0 || found_btx.forced_texture == true) {
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + found_btx.texture_index);
                            if (checkGlError("glActiveTexture:10", found_btx.texture_index,found_btx.ServiceID)) {
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + found_btx.texture_index);
                                checkGlError("glActiveTexture:10", found_btx.texture_index,found_btx.ServiceID);
                            }
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[found_btx.texture_index]);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
                        }
                        // GLUtils.texImage2D copies the pixels into GL, so the bitmap is no longer
                        // needed after the upload.
                        bmp.recycle();
                    }

                    // Cleared so a later setup of this entry does not upload again unless reload
                    // is set anew.
                    btx.reload = false;
                }

                // share the texture of the already loaded entry with the same file
                btx.real_file = false;
                // Zero sub-rectangle sizes fall back to the owner's, and real_file false keeps
                // later mode 5 searches from treating this borrower as a pixel owner.
                if(btx.s_h == 0) btx.s_h = found_btx.s_h ;
                if(btx.s_w == 0) btx.s_w = found_btx.s_w ;

                btx.s_width = found_btx.s_width;
                btx.s_height = found_btx.s_height;
                btx.texture_index = found_btx.texture_index;
                btx.resource_file = found_btx.resource_file ;

                // Texture coordinates are the sub-rectangle divided by the source size, e.g. s_y
                // 150 and s_h 300 in a 600-high source give v from 0.25 to 0.75.
                sceneSprite.PrepareDraw(btx.texture_index, btx, btx.s_x / btx.s_width, btx.s_y / btx.s_height,
                        (btx.s_x + btx.s_w) / btx.s_width, (btx.s_y + btx.s_h) / btx.s_height);
                // The slot belongs to the owner, so texture_index is not advanced for this entry.
                new_texture = false;
            } else {
                // A resource entry whose filename ends in .png is looked up as a file in the
                // external directory instead.
                if (btx.resource_file) {
                    int index = btx.filename.lastIndexOf('.');
                    if (index >= 0) {
                        String tail = btx.filename.substring(index + 1);
                        if (tail.equals("png")) {
                            btx.resource_file = false;
                        }
                    }
                }

                // Drawable path: decodes the drawable named by filename unless a bitmap was
                // supplied; the slot drops to 0 unless forced, then takes the scene's existing
                // slot for this ServiceID if there is one.
                if (btx.resource_file) {
                    if (btx.bmp == null){
                        int resID = mContext.getResources().getIdentifier("drawable/" + btx.filename, null, mContext.getPackageName());
                        bmp = BitmapFactory.decodeResource(mContext.getResources(), resID);
                    }else
                        bmp = btx.bmp ;

                    if(!btx.forced_texture)
                        btx.texture_index = 0;

                    if (sceneSprite != null) {
                        TextureObject tmp = (TextureObject) sceneSprite.texture_list.get(btx.ServiceID);
                        if (tmp != null) {
                            btx.texture_index = tmp.texturenr ;
                        }
                    }

                } else {

                    // File path: decodes the file from the external directory, reusing the scene's
                    // slot only with replace_texture; an OutOfMemoryError leaves bmp null, so
                    // nothing is uploaded.
                    if (btx.bmp == null) {
                        File myDir = BravivexApplication.get_external_path();
                        File file = new File(myDir, btx.filename);
                        if (file.exists()) {
                            try {
                                bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                                if (!btx.forced_texture)
                                    btx.texture_index = 0;
                                if (sceneSprite != null) {
                                    TextureObject tmp = (TextureObject) sceneSprite.texture_list.get(btx.ServiceID);
                                    if (tmp != null) {
                                        if (btx.replace_texture) {
                                            btx.texture_index = tmp.texturenr;
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                Log.e(tag, "setup:bmp " + e.getMessage());
                            }
                        } else {
                            // The file is missing, so the drawable named by filename without its
                            // extension is tried, e.g. bg.png becomes drawable/bg, and the entry
                            // is switched to a resource.
                            int index = btx.filename.lastIndexOf('.');
                            if (index >= 0) {
                                String tmp = btx.filename.substring(0, index);
                                int resID = mContext.getResources().getIdentifier("drawable/" + tmp, null, mContext.getPackageName());
                                if (resID > 0) {
                                    bmp = BitmapFactory.decodeResource(mContext.getResources(), resID);
                                    btx.resource_file = true;

                                    if(!btx.forced_texture)
                                        btx.texture_index = 0;

                                    if (sceneSprite != null) {
                                        // With replace_texture an explicit texturenr above zero
                                        // wins over the slot the scene already has for this
                                        // ServiceID.
                                        if (btx.texturenr > 0 && btx.replace_texture) {
                                            btx.texture_index = btx.texturenr;
                                        } else {
                                            TextureObject tx = (TextureObject) sceneSprite.texture_list.get(btx.ServiceID);
                                            if (tx != null) {
                                                if (btx.replace_texture) {
                                                    btx.texture_index = tx.texturenr;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Takes over the supplied bitmap and clears the field, since the bitmap is
                        // recycled after upload.
                        bmp = btx.bmp;
                        btx.bmp = null ;

                        if(!btx.forced_texture)
                            btx.texture_index = 0;
                        if (sceneSprite != null) {
                            if (btx.texturenr > 0 && btx.replace_texture) {
                                btx.texture_index = btx.texturenr;
                            } else {
                                TextureObject tx = (TextureObject) sceneSprite.texture_list.get(btx.ServiceID);
                                if (tx != null) {
                                    if (btx.replace_texture) {
                                        btx.texture_index = tx.texturenr;
                                    }
                                }
                            }
                        }
                    }

                }
                if (bmp != null) {
                    // A known or forced slot is overwritten in place; if activating its unit
                    // raises a GL error the code falls through to taking a different slot below.
                    if (btx.texture_index > 0 || btx.forced_texture == true) {
                        Log.i(tag, "setup:bmp replace or force texture:" + btx.ServiceID);
                        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + btx.texture_index);
                        if (!checkGlError("glActiveTexture:3", btx.texture_index,btx.ServiceID)) {
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[btx.texture_index]);
                            // Without with_filter, edge clamping is set, which ES 2.0 requires for
                            // non-power-of-two textures; with it the default repeat wrap stays.
                            if (!btx.with_filter) {
                                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                            }
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

                            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
                            checkGlError("texImage2D", btx.texture_index,btx.ServiceID);
                            new_texture = false;
                            // Moves texture_index past a reused or forced slot so it is not handed
                            // out as fresh, e.g. slot 7 with texture_index 5 gives 8.
                            if(texture_index <= btx.texture_index)
                                texture_index = btx.texture_index + 1;
                        }else {
                            new_texture = true;
                        }

                    }
                    // A reserved slot from get_textureid is preferred; with none (-1) the fresh
                    // slot at texture_index is used, and texture_index is advanced later through
                    // count_texture.
                    if (new_texture) {
                        Log.i(tag, "setup:bmp new texture:" + btx.ServiceID);
                        int i = get_textureid();
                        Log.i(tag, "setup:bmp release textureid:" + i);
                        if (i < 0) {
                            Log.i(tag, "setup:bmp new texture:" + texture_index);
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture_index);
                            if (checkGlError("glActiveTexture:5", texture_index,btx.ServiceID)) {
                                get_textureid();
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + texture_index);
                                if (checkGlError("glActiveTexture:5.1", texture_index,btx.ServiceID)) {
                                    get_textureid();
                                }

                            }
                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[texture_index]);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

                            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
                            checkGlError("texImage2D", btx.texture_index,btx.ServiceID);
                            btx.texture_index = texture_index;
                        } else {
                            Log.i(tag, "setup:bmp reuse texture:" + i);
                            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                            // On an error the slot is already back in the reserve, so another
                            // reserved slot is taken and activation retried, at most twice more.
                            if (checkGlError("glActiveTexture:6", i,btx.ServiceID)) {
                                i = get_textureid();
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                                if (checkGlError("glActiveTexture:6.1", i, btx.ServiceID)) {
                                    i = get_textureid();
                                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                                }
                            }

                            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[i]);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

                            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
                            btx.texture_index = i;
                            new_texture = false;
                        }
                    }

                    // The full bitmap size becomes the reference for texture coordinates; with a
                    // sub-rectangle set only that part is mapped.
                    btx.s_width = bmp.getWidth();
                    btx.s_height = bmp.getHeight();
                    if (btx.s_w != 0 && btx.s_h != 0) {
                        sceneSprite.PrepareDraw(btx.texture_index, btx, btx.s_x / bmp.getWidth(), btx.s_y / bmp.getHeight(),
                                (btx.s_x + btx.s_w) / bmp.getWidth(), (btx.s_y + btx.s_h) / bmp.getHeight());
                    } else {
                        btx.s_w = bmp.getWidth();
                        btx.s_h = bmp.getHeight();

                        float s_ratio = 0;
                        float d_ratio = 0;

                        s_ratio = mScreenWidth / mScreenHeight;
                        d_ratio = btx.s_w / btx.s_h;

                        if (s_ratio > d_ratio && btx.s_h > btx.s_height) {
                            btx.s_h = btx.s_w / s_ratio;
                            if (btx.s_h < btx.s_height)
                                btx.s_y = (btx.s_height - btx.s_h) / 2;
                        }

                        // With s_x and s_y at 0 and s_w, s_h equal to the bitmap size, the mapped
                        // area runs from 0,0 to 1,1, the whole texture.
                        sceneSprite.PrepareDraw(btx.texture_index, btx, btx.s_x / bmp.getWidth(), btx.s_y / bmp.getHeight(),
                                (btx.s_w) / bmp.getWidth(), (btx.s_h) / bmp.getHeight());
                    }

                    // Marks this entry as owning real pixels so mode 5 entries with the same
                    // filename can share its slot.
                    btx.real_file = true;
                    bmp.recycle();


                } else {
                    // No bitmap could be obtained; the entry is logged but gets no texture or draw
                    // rectangle.
                    Log.d("glRenderer", "texture:" + btx.texture_index);
                }
            }
        }

        // Mode 3 uploads nothing and maps against a fixed 800 by 600 frame on slot 0, e.g. s_y 150
        // and s_h 300 give v from 0.25 to 0.75.
        if (btx.mode == 3) {
            btx.s_width = 800;
            btx.s_height = 600;
            sceneSprite.PrepareDraw(0, btx, btx.s_x / btx.s_width, btx.s_y / btx.s_height,
                    (btx.s_x + btx.s_w) / btx.s_width, (btx.s_y + btx.s_h) / btx.s_height);
        } else  if (btx.mode == 0) {
            if (btx.bm != null) {
                btx.s_width = btx.bm.getWidth();
                btx.s_height = btx.bm.getHeight();
                if (btx.s_w != 0 && btx.s_h != 0) {
                    // The uploaded bitmap is the picture itself, so the whole texture (0 to 1) is
                    // mapped when a sub-rectangle size is set.
                    sceneSprite.PrepareDraw(btx.texture_index, btx, 0f, 0f,
                            1f, 1f);
                } else {
                    btx.s_w = btx.bm.getWidth();
                    btx.s_h = btx.bm.getHeight();

                    float s_ratio = 0;
                    float d_ratio = 0;

                    s_ratio = mScreenWidth / mScreenHeight;
                    d_ratio = btx.s_w / btx.s_h;

                    if (s_ratio > d_ratio && btx.s_h > btx.s_height) {
                        btx.s_h = btx.s_w / s_ratio;
                        if (btx.s_h < btx.s_height)
                            btx.s_y = (btx.s_height - btx.s_h) / 2;
                    }

                    sceneSprite.PrepareDraw(btx.texture_index, btx, btx.s_x / btx.bm.getWidth(), btx.s_y / btx.bm.getHeight(),
                            btx.s_w / btx.bm.getWidth(), btx.s_h / btx.bm.getHeight());
                }

                // texture_index advances only if a fresh slot was taken above, and bm is cleared
                // even when it was already null.
                btx.bm.recycle();
                count_texture = new_texture ;
            }btx.bm = null ;
        } else  if (btx.mode == 1) {
            // Mode 1 handles its bitmap like mode 0 but without saving a PNG.
            if (btx.bm != null) {
                btx.s_width = btx.bm.getWidth();
                btx.s_height = btx.bm.getHeight();
                if (btx.s_w != 0 && btx.s_h != 0) {
                    sceneSprite.PrepareDraw(btx.texture_index, btx, 0f, 0f,
                            1f, 1f);
                } else {
                    btx.s_w = btx.bm.getWidth();
                    btx.s_h = btx.bm.getHeight();

                    float s_ratio = 0;
                    float d_ratio = 0;

                    s_ratio = mScreenWidth / mScreenHeight;
                    d_ratio = btx.s_w / btx.s_h;

                    if (s_ratio > d_ratio && btx.s_h > btx.s_height) {
                        btx.s_h = btx.s_w / s_ratio;
                        if (btx.s_h < btx.s_height)
                            btx.s_y = (btx.s_height - btx.s_h) / 2;
                    }

                    sceneSprite.PrepareDraw(btx.texture_index, btx, btx.s_x / btx.bm.getWidth(), btx.s_y / btx.bm.getHeight(),
                            btx.s_w / btx.bm.getWidth(), btx.s_h / btx.bm.getHeight());
                }

                btx.bm.recycle();
                count_texture = new_texture ;
            }btx.bm = null ;
        }else if (btx.mode == 4) {
            // Mode 4 maps the whole texture of its current slot and uploads nothing.
            sceneSprite.PrepareDraw(btx.texture_index, btx, 0f, 0f,
            1f, 1f);
        } else {
            // Mode 5 and any other mode count the slot when a fresh one was taken in the file
            // branch.
            count_texture = new_texture ;
        }
        // Advancing here keeps the next fresh slot past the one just filled.
        if(count_texture == true){
            texture_index++;
            Log.d(tag, "texture_index: image_overridden:" + texture_index  + " id:" + btx.ServiceID);
            listAll();

        }
        // The plugin hears once that setup finished; clearing the reference keeps a later setup of
        // this entry from notifying it again.
        if(btx.corePlugin !=null){
            btx.corePlugin.onSettingParameterWhenDone();
            btx.corePlugin = null;
        }

    }

    /**
     * Converts dp to pixels, truncating, e.g. 10 dp at density 2.625 gives 26 px.
     */
    private int dpToPx(int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return (int)(dp * density);
    }

    /**
     * Called on the GL thread whenever the EGL context is created or recreated; all GL objects are
     * gone then, so sizes, scene, texture names, base textures, shaders and queued entries are
     * rebuilt here.
     */
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        // Display metrics are provisional; onSurfaceChanged replaces them with the actual surface
        // size.
        mScreenWidth  = mContext.getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;

        density = mContext.getResources().getDisplayMetrics().density ;

        Log.d(tag, "dp2px:"+ mContext.getResources().getDisplayMetrics().density);

        Log.d(tag, "onSurfaceCreated: w:" + mScreenWidth + " h:" + mScreenHeight);
        // A new scene replaces the old one on every creation.
        sceneSprite = new SceneSprite();

        sceneSprite.mScreenWidth = mScreenWidth;
        sceneSprite.mScreenHeight = mScreenHeight;
        sceneSprite.setUniformscale(ssu);

        tm_created = false ;

        InputStream iStr = mContext.getResources().openRawResource(com.bravivex.lib.R.raw.ptserif);

        // tm survives surface re-creation; only the first creation constructs it from the font
        // stream.
        if(tm == null){
            tm = new TextManager(true, iStr);
            tm_created = true;
        }
        tm._mutex = _mutex ;
        tm.mScreenWidth = mScreenWidth;
        tm.mScreenHeight = mScreenHeight;

        // With both base textures loaded, the images drawable takes slot 0 and the ptserif_0
        // bitmap slot 1.
        tm.setTextureID(1) ;
        texture_reinit = true ;
        if(save_text_textureid == true){
            Log.d(tag,"save text texture") ;
        }

        tm.setUniformscale(1f);

        int[] maxTextureSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        Log.d(tag, "onSurfaceCreated: max:" + maxTextureSize[0] + " size:" + maxTextureSize[0] * maxTextureSize[0]);

        // All 18 names are created at once; any slot index used later has to fall inside this
        // array.
        GLES20.glGenTextures(texturenames.length, texturenames, 0);

        int resID = mContext.getResources().getIdentifier("drawable/" + "images", null, mContext.getPackageName());
        Log.d(tag, "onSurfaceCreated: id:" + resID + " image_overridden:" + image_overridden);

        // Slots from the previous context are gone, so numbering restarts at 0.
        texture_index = 0 ;
        if (!image_overridden) {
            if (resID > 0) {
                Bitmap mBitmap = BitmapFactory.decodeResource(mContext.getResources(), resID);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0) ;
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[texture_index]);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
                mBitmap.recycle();
                texture_index++;
                Log.d(tag, "texture_index: image_overridden:" + texture_index);
            }
        }

        if(!text_overriden){
            resID = mContext.getResources().getIdentifier("drawable/" + "ptserif_0", null, mContext.getPackageName());
            Bitmap mBitmap = BitmapFactory.decodeResource(mContext.getResources(), resID);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0+texture_index) ;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texturenames[texture_index]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            mBitmap.recycle();
            texture_index++ ;
            Log.d(tag, "texture_index: text_overriden:"+ texture_index);
        }

        // Blending with GL_ONE and GL_ONE_MINUS_SRC_ALPHA expects premultiplied colors, which
        // matches Android bitmaps uploaded through GLUtils and the text shader's output.
        GLES20.glClearColor(0f, 0f, 0f, 0.0f);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Image shader: transforms positions by uMVPMatrix and samples the texture unchanged.
        int vs_Image = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;"
                        + "attribute vec4 vPosition;"
                        + "attribute vec2 a_texCoord;"
                        + "varying vec2 v_texCoord;"
                        + "void main() {"
                        + "  gl_Position = uMVPMatrix * vPosition;"
                        + "  v_texCoord = a_texCoord;"
                        + "}");
        int fs_Image = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER, ""
                + "precision mediump float;"
                + "varying vec2 v_texCoord;"
                + "uniform sampler2D s_texture;"
                + "void main() {"
                + "  gl_FragColor = texture2D( s_texture, v_texCoord );"
                + "}");
        riGraphicTools.sp_Image = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(riGraphicTools.sp_Image, vs_Image);           // add the vertex shader to program
        GLES20.glAttachShader(riGraphicTools.sp_Image, fs_Image);           // add the fragment shader to program
        GLES20.glLinkProgram(riGraphicTools.sp_Image);

        // Text shader: tints each texel by the vertex color, then multiplies rgb by alpha for
        // premultiplied blending, e.g. color (1, 0, 0, 0.5) on an opaque white texel gives (0.5,
        // 0, 0, 0.5).
        int vs_Text = riGraphicTools.loadShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;"
                        + "attribute vec4 vPosition;"
                        + "attribute vec4 a_Color;"
                        + "attribute vec2 a_texCoord;"
                        + "varying vec4 v_Color;"
                        + "varying vec2 v_texCoord;"
                        + "void main() {"
                        + "  gl_Position = uMVPMatrix * vPosition;"
                        + "  v_texCoord = a_texCoord;"
                        + "  v_Color = a_Color;"
                        + "}");
        int fs_Text = riGraphicTools.loadShader(GLES20.GL_FRAGMENT_SHADER, ""
                + "precision mediump float;"
                + "varying vec4 v_Color;"
                + "varying vec2 v_texCoord;"
                + "uniform sampler2D s_texture;"
                + "void main() {"
                + "  gl_FragColor = texture2D( s_texture, v_texCoord ) * v_Color;"
                + "  gl_FragColor.rgb *= v_Color.a;"

                + "}");
        riGraphicTools.sp_Text = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(riGraphicTools.sp_Text, vs_Text);           // add the vertex shader to program
        GLES20.glAttachShader(riGraphicTools.sp_Text, fs_Text);           // add the fragment shader to program
        GLES20.glLinkProgram(riGraphicTools.sp_Text);

        // The image program is active when drawing starts.
        GLES20.glUseProgram(riGraphicTools.sp_Image);

        // Replays set-up entries flagged reinit into the upload queue so their textures come back
        // in the new context; a null ServiceID becomes key_ plus a running count, e.g. key_0, and
        // an id already queued is not added twice.
        _mutex.lock() ;
        int count = 0 ;

        Iterator iterator = file_list.keySet().iterator();
        BitmapTexture btx ;
        while(iterator.hasNext()){
            // Any entry at all counts as initialized, so init_texture is skipped when there is
            // something to replay.
            initialized = true ;
            String key = (String)iterator.next();
            btx = (BitmapTexture)file_list.get(key);
            if(btx == null)
                continue ;

            if(btx.reinit) {
                if(btx.ServiceID == null)
                    btx.ServiceID = "key_" + String.valueOf(count) ;
                Log.d(tag,"reinit:"+ btx.ServiceID);
                boolean found = false;
                // Slots 3 and up are dropped so SetupBitmap picks a fresh slot; slots 0 to 2 are
                // kept.
                if(btx.texture_index >= 3) btx.texture_index = 0 ;
                for (int i = 0; i < bitmap_list.size(); i++) {
                    BitmapTexture btx1 = bitmap_list.get(i);
                    if (btx.ServiceID.equals(btx1.ServiceID)) {
                        Log.d(tag, "found: same-id:" + btx.ServiceID);
                        found = true;
                        break;
                    }
                }

                count++ ;

                if (!found) {
                    bitmap_list.add(btx);
                }
            }
        }
        // Entries not flagged reinit are dropped here; the next drain repopulates file_list from
        // the queue.
        file_list.clear() ;
        _mutex.unlock() ;

        // Runs init_texture only when nothing was initialized or replayed, so it happens on the
        // first creation with an empty file_list.
        if(!initialized) {
            initialized = true;
            try {
                init_texture();
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
        }

    }

    /**
     * Only logs; GL textures and queued entries are left alone.
     */
    public void onPause() {
            Log.d(tag, "Pause deleteTextures");
    }

    public final int NONE = 0;
    public final int DRAG = 1;
    public final int ZOOM = 2;
    /**
     * Debounce time in milliseconds after a touch hit before another hit or miss is reported.
     */
    public long click_button_wait = 300 ;

    /**
     * Chooses message 921 instead of 920 when a snapshot is posted.
     */
    public boolean resize = false ;
    public int mode = NONE;
    protected boolean texture_reinit = false ;

    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * Midpoint of the two fingers, recorded when ZOOM begins.
     */
    PointF mid = new PointF();
    /**
     * Finger distance when ZOOM began; zoom ratios are measured against it.
     */
    float oldDist = 1f;
    /**
     * Distance between pointers 0 and 1, e.g. (0, 0) and (30, 40) give 50; with one pointer it
     * returns 0.
     */
    private float spacing(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return 0;
    }
    /**
     * Averages the first two pointers, so the event needs at least two.
     */
    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Sets the viewport and builds a pixel-space projection with the origin at the bottom left,
     * then updates the scene and tm sizes; sceneSprite and tm must already exist from
     * onSurfaceCreated.
     */
    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {

        last_surface_changed = System.currentTimeMillis();

        Log.d(tag,"onSurfaceChanged: resume: w:"+width+" h:"+height);
        mScreenWidth = width;
        mScreenHeight = height;
        GLES20.glViewport(0, 0, (int) mScreenWidth, (int) mScreenHeight);
        for (int i = 0; i < 16; i++) {
            mtrxProjection[i] = 0.0f;
            mtrxView[i] = 0.0f;
            mtrxProjectionAndView[i] = 0.0f;
        }
        // x runs 0 to width and y 0 to height (y up), so on a 1080-wide surface x 540 lands at the
        // center; the depth range is 0 to 50.
        android.opengl.Matrix.orthoM(mtrxProjection, 0, 0, mScreenWidth, 0.0f, mScreenHeight, 0, 50);
        // The eye sits at z 1 looking at the origin with y up, so geometry at z 0 is one unit
        // ahead, inside the 0 to 50 range.
        android.opengl.Matrix.setLookAtM(mtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0.0f, 0f, 1.0f, 0.0f);
        android.opengl.Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
        ssu = 1f ;

        sceneSprite.mScreenWidth = mScreenWidth;
        sceneSprite.mScreenHeight = mScreenHeight;
        sceneSprite.setUniformscale(ssu);

        tm.mScreenWidth = mScreenWidth ;
        tm.mScreenHeight = mScreenHeight ;

        surface_changed() ;
    }
    /**
     * Tracks drag and pinch gestures in raw view coordinates, then hit-tests visible touchable
     * textures and, if none was hit, texts; a hit posts 330 or 331 with the target, a miss posts
     * 332, and button_clicked keeps further hits out until the debounce time passes.
     */
    public void processTouchEvent(MotionEvent event) {

        float x = event.getX();
        // Hit-testing uses GL orientation, so y is flipped, e.g. a touch at y 100 on a 1920-high
        // surface becomes 1820.
        float y = mScreenHeight - event.getY();

        if (sceneSprite == null)
            return ;

        if (sceneSprite.texture_list == null)
            return ;

        // Masking strips the pointer index bits so secondary pointer events match their cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                start.set(event.getX(), event.getY());
                if(mode != DRAG)
                    Log.d(tag, "mode=DRAG");
                mode = DRAG;

                break;
            // Lifting any finger ends the current gesture and reports the mode that ended.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:

                if(mode != NONE){
                    Log.d(tag, "mode=NONE");
                    if (mode == ZOOM) {
                        oldDist = spacing(event);
                    }
                    mode_none(mode);
                    mode = NONE;
                }
                break;
            // ZOOM starts only when the two fingers are more than 10 px apart, to ignore
            // near-coincident touches.
            case MotionEvent.ACTION_POINTER_DOWN:
                if(action_pointer) {
                    oldDist = spacing(event);
                    Log.d(tag, "oldDist=" + oldDist);
                    if (oldDist > 10f) {
                        if(mode != ZOOM)
                            Log.d(tag, "mode=ZOOM");

                        mode = ZOOM;
                        midPoint(mid, event);
                    }
                }
                break;
            // Drag deltas are incremental because start is reset after each move, while zoom
            // ratios stay relative to the distance when the pinch began.
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    displacement(event.getX()-start.x,event.getY()-start.y);
                    Log.d(tag, "displacement w:" + String.valueOf(event.getX()-start.x) + " h:" + String.valueOf(event.getY()-start.y));
                    start.set(event.getX(), event.getY());
                } else if (mode == ZOOM) {
                    float newDist = spacing(event);
                    Log.d(tag, "ZOOM newDist=" + newDist +" oldDist:"+ oldDist);
                    if (newDist > 10f)
                        zoom(newDist/oldDist, event.getX(0),event.getY(0),event.getX(1),event.getY(1));
                }
                break;
        }

        // Texture hit-test over the scene's texture list under _mutex; entries not touch_filtered
        // or invisible are skipped.
        _mutex.lock() ;
        for (String key : (Set<String>) sceneSprite.texture_list.keySet()) {
            TextureObject tx = (TextureObject) sceneSprite.texture_list.get(key);
            if(!tx.touch_filtered || !tx.visible)
                continue ;

            float cos = (float) Math.cos(tx.angle);
            float sin = (float) Math.sin(tx.angle);

            // Texture positions and sizes are used as screen pixels here, whereas the text loop
            // below scales its values by the screen size.
            float deltaX = tx.x  ;
            float deltaX1 = deltaX + tx.w  ;
            float deltaY = tx.y  ;
            float deltaY1 = deltaY + tx.h ;

            // Rotation pivot given as a fraction of the screen, e.g. o_x 0.5 on a 1080-wide
            // surface is x 540.
            float xp = tx.o_x*mScreenWidth ;
            float yp = tx.o_y*mScreenHeight ;

            // corners rotated around the pivot (xp, yp)
            float fx1 = (deltaX-xp)*cos - (deltaY1-yp)*sin + xp ;
            float fy1 = (deltaX-xp)*sin + (deltaY1-yp)*cos + yp;
            float fx2 = (deltaX-xp)*cos - (deltaY-yp)*sin + xp ;
            float fy2 = (deltaX-xp)*sin + (deltaY-yp)*cos + yp ;
            float fx3 = (deltaX1-xp)*cos - (deltaY-yp)*sin + xp ;
            float fy3 = (deltaX1-xp)*sin + (deltaY-yp)*cos + yp ;
            float fx4 = (deltaX1-xp)*cos - (deltaY1-yp)*sin + xp ;
            float fy4 = (deltaX1-xp)*sin + (deltaY1-yp)*cos + yp ;

            // max_x and max_y become the largest corner values (not below 0), and the chains below
            // leave fx4 and fy4 as the smallest corner values capped at the screen size, forming
            // the bounding box of the rotated rectangle.
            float maxx = mScreenWidth ;
            float maxy = mScreenHeight ;

            float max_x = 0 ;
            float max_y = 0 ;
            if (fx1>max_x)max_x=fx1;
            if (fx2>max_x)max_x=fx2;
            if (fx3>max_x)max_x=fx3;
            if (fx4>max_x)max_x=fx4;

            if (fx1>maxx)fx1=maxx;
            if (fx2>fx1)fx2=fx1;
            if (fx3>fx2)fx3=fx2;
            if (fx4>fx3)fx4=fx3;

            if (fy1>max_y)max_y=fy1;
            if (fy2>max_y)max_y=fy2;
            if (fy3>max_y)max_y=fy3;
            if (fy4>max_y)max_y=fy4;

            if (fy1>maxy)fy1=maxy;
            if (fy2>fy1)fy2=fy1;
            if (fy3>fy2)fy3=fy2;
            if (fy4>fy3)fy4=fy3;

            // The touch must lie strictly inside that box, e.g. an unrotated x 100, w 200, y 50, h
            // 100 accepts x in 100..300 and y in 50..150; while button_clicked is set no further
            // hit is taken.
            if (x > fx4 && x < max_x && y > fy4 && y < max_y && !button_clicked) {
                Log.d("touched", tx.id);
                button_clicked = true;
                mClickTime = System.currentTimeMillis();

                temp_bitmaptexture = tx ;
                // display_mode cycles from 0 to max_mode - 1, e.g. with max_mode 4 the value 3
                // wraps to 0.
                temp_bitmaptexture.display_mode++ ;
                if (temp_bitmaptexture.display_mode >= temp_bitmaptexture.max_mode)
                    temp_bitmaptexture.display_mode = 0 ;

                // Mirrors the new mode into the set-up entry so a replay after surface re-creation
                // keeps it.
                BitmapTexture btx = (BitmapTexture) file_list.get(temp_bitmaptexture.id);
                if (btx != null)
                    btx.display_mode = temp_bitmaptexture.display_mode ;

                TextureObject tx1 ;
                // Modes 1 and 3 look up the id with _pre_notify, other modes the id with _notify;
                // if that companion exists it is posted instead of the touched texture.
                if(temp_bitmaptexture.display_mode == 1 || temp_bitmaptexture.display_mode == 3)
                    tx1 = (TextureObject) sceneSprite.texture_list.get(tx.id + "_pre_notify");
                else
                    tx1 = (TextureObject) sceneSprite.texture_list.get(tx.id + "_notify");

                if (tx1 != null) {
                    Log.d(tag, "touched:"+ tx1.id);
                    PostMessage(330, tx1);
                    // The companion's display mode and color are copied into its set-up entry as
                    // well.
                    btx = (BitmapTexture) file_list.get(tx1.id);
                    if (btx != null) {
                        btx.display_mode = tx1.display_mode ;
                        btx.color = tx1.color ;
                    }
                }

                if(tx1 == null) {
                    PostMessage(330, tx);
                }

            }
        }
        _mutex.unlock();

        // Texts are tested only when no texture was hit, with the same bounding-box test on
        // coordinates stored as screen fractions; a ConcurrentModificationException ends the scan
        // quietly.
        if(!button_clicked) {

            _mutex.lock();
            try {
                for (String key : (Set<String>) tm.txtcollection.keySet()) {
                    TextObject curr = (TextObject) tm.txtcollection.get(key);
                    if (curr.text != null && curr.touch_filtered && curr.visible) {
                        float cos = (float) Math.cos(curr.angle);
                        float sin = (float) Math.sin(curr.angle);
                        float deltaX = curr.x * mScreenWidth;
                        float deltaX1 = deltaX + curr.w * mScreenWidth;
                        float deltaY = curr.y * mScreenHeight;
                        float deltaY1 = deltaY + curr.h * mScreenHeight;

                        float xp = curr.o_x * mScreenWidth;
                        float yp = curr.o_y * mScreenHeight;

                        float fx1 = (deltaX - xp) * cos - (deltaY1 - yp) * sin + xp;                //Top left  (V1)
                        float fy1 = (deltaX - xp) * sin + (deltaY1 - yp) * cos + yp;

                        float fx2 = (deltaX - xp) * cos - (deltaY - yp) * sin + xp;                 //Bottom left (V2)
                        float fy2 = (deltaX - xp) * sin + (deltaY - yp) * cos + yp;

                        float fx3 = (deltaX1 - xp) * cos - (deltaY - yp) * sin + xp;                //Bottom right(V3)
                        float fy3 = (deltaX1 - xp) * sin + (deltaY - yp) * cos + yp;

                        float fx4 = (deltaX1 - xp) * cos - (deltaY1 - yp) * sin + xp;               //Top right   (V4)
                        float fy4 = (deltaX1 - xp) * sin + (deltaY1 - yp) * cos + yp;

                        float maxx = mScreenWidth;
                        float maxy = mScreenHeight;

                        float max_x = 0;
                        float max_y = 0;
                        if (fx1 > max_x) max_x = fx1;
                        if (fx2 > max_x) max_x = fx2;
                        if (fx3 > max_x) max_x = fx3;
                        if (fx4 > max_x) max_x = fx4;

                        if (fx1 > maxx) fx1 = maxx;
                        if (fx2 > fx1) fx2 = fx1;
                        if (fx3 > fx2) fx3 = fx2;
                        if (fx4 > fx3) fx4 = fx3;

                        if (fy1 > max_y) max_y = fy1;
                        if (fy2 > max_y) max_y = fy2;
                        if (fy3 > max_y) max_y = fy3;
                        if (fy4 > max_y) max_y = fy4;

                        if (fy1 > maxy) fy1 = maxy;
                        if (fy2 > fy1) fy2 = fy1;
                        if (fy3 > fy2) fy3 = fy2;
                        if (fy4 > fy3) fy4 = fy3;

                        if (x > fx4 && x < max_x && y > fy4 && y < max_y) {
                            if (!button_clicked) {
                                Log.d("touched", key);
                                button_clicked = true;
                                mClickTime = System.currentTimeMillis();
                                temp_text = curr;
                                temp_text.key = key;
                                PostMessage(331, temp_text);
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException ex) {
            }
            _mutex.unlock();

        }
        // A touch that hit nothing, with no debounce active, posts 332 without an object.
        if (!button_clicked)
            PostMessage(332);
    }

    /**
     * Sends a bare message code; the Handler delivers it on its own looper's thread.
     */
    public void PostMessage(int message){
        Message msg = new Message();
        msg.what = message ;
        mMsgHandler.sendMessage(msg) ;
    }

    public void PostMessage(int message,Object obj){
        Message msg = new Message();
        msg.what = message ;
        msg.obj = obj ;
        mMsgHandler.sendMessage(msg) ;
    }

    /**
     * Like the two-argument form, with the extra value carried in arg1.
     */
    public void PostMessage(int message,Object obj,int mode){

        Message msg = new Message();
        msg.what = message ;
        msg.obj = obj ;
        msg.arg1 = mode ;
        mMsgHandler.sendMessage(msg) ;

    }

    /**
     * Reloads settings always, but resets parameters only once the scene and its texture list
     * exist.
     */
    public void refresh_param() {
        reloadsettings();

        if (sceneSprite == null)
            return;

        if (sceneSprite.texture_list == null)
            return;

        reset_param();

    }

    /**
     * Restarting the frame clock keeps the first elapsed time after a pause from covering the
     * whole pause.
     */
    public void onResume() {
        mLastTime = System.currentTimeMillis();
        reloadsettings();
        reset_param();
    }

    /**
     * Per frame: skips while the start-up delay runs, clears the screen, ends the touch debounce
     * when due, drains the upload queue on its timer, runs child_update, draws the scene then the
     * Draw hook, and takes a pending snapshot.
     */
    @Override
    public void onDrawFrame(GL10 unused) {

        long currTime = System.currentTimeMillis();

        // Returns without drawing while the clock is still before mLastTime, which covers the
        // first 100 ms after construction.
        if(mLastTime > currTime)
            return ;

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        long delta = currTime - mLastTime;

        if(button_clicked)
            if((currTime-mClickTime) > click_button_wait)
                button_clicked = false ;

        if(bitmap_list.size()>0) {

            _mutex.lock() ;

            boolean next = false ;
            // The first drain waits 1500 ms after construction and later ones at least 1000 ms
            // after the previous drain, e.g. built at 0 and queued at 200 gives a setup at the
            // first frame after 1500.
            if(currTime < (mlastbmp_setup+waiting_time))
                next = false ;
            else
                next = true ;

            if(sceneSprite != null && next ==true) {
                mlastbmp_setup = currTime ;
                waiting_time = 1000 ;
                // Once a drain is allowed, every queued entry is set up within this frame.
                while (bitmap_list.size() > 0) {

                    sceneSprite.mScreenHeight = mScreenHeight;
                    BitmapTexture btx = bitmap_list.get(0);
                    if (btx != null) {
                        if(btx.ServiceID != null) {

                            // keep only the latest queued entry for the same id
                            for (int j = 1; j < bitmap_list.size(); j++) {
                                // Later entries with the same ServiceID replace the first one and
                                // leave the queue, e.g. [A1, B, A2] processes A2 and, after the
                                // head is removed, leaves [B].
                                BitmapTexture btx1 = bitmap_list.get(j);
                                if (btx1.ServiceID.equals(btx.ServiceID)) {
                                    btx = btx1;
                                    bitmap_list.remove(j);
                                    j--;
                                }
                            }

                            // An id seen before inherits its old slot, except that modes 1 and 5
                            // on slots 0 to 2 get 0 so SetupBitmap takes a different slot; the old
                            // entry is then replaced in file_list.
                            BitmapTexture found = (BitmapTexture) file_list.get(btx.ServiceID);
                            if(found == null){
                                SetupBitmap(btx);
                                file_list.put(btx.ServiceID, btx);
                            }else {
                                btx.texture_index = found.texture_index ;
                                if(btx.texture_index <= 2 && (btx.mode==1||btx.mode==5))
                                    btx.texture_index = 0 ;
                                SetupBitmap(btx);
                                file_list.remove(found.ServiceID);
                                file_list.put(btx.ServiceID, btx);
                            }
                        }
                    }
                    // The head is removed whether or not it was set up, so null entries or entries
                    // without a ServiceID are dropped.
                    bitmap_list.remove(0);
                }
            }
            _mutex.unlock() ;
        }

        _mutex.lock() ;
        try {
            child_update(currTime, delta);
        }
        catch (NullPointerException ex){

        }
        _mutex.unlock() ;

        if(sceneSprite != null) {

            // Screen sizes are refreshed on the scene and tm each frame before drawing.
            sceneSprite.mScreenWidth = mScreenWidth ;
            tm.mScreenHeight = mScreenHeight ;

            _mutex.lock() ;
            try {
                // The scene is drawn under _mutex with the combined matrix; a
                // ConcurrentModificationException is logged and a NullPointerException ignored, so
                // a bad frame does not stop rendering.
                sceneSprite.Draw(mtrxProjectionAndView, currTime, delta, false, tm);
            }
            catch (ConcurrentModificationException ex){
                Log.e(tag,"err 1:"+ex.getMessage()) ;
            }
            catch (NullPointerException ex){

            }
            _mutex.unlock() ;
            try {
                // The subclass Draw runs after the scene, outside _mutex, so it draws on top and
                // must do its own locking if it needs any.
                Draw(mtrxProjectionAndView, currTime, delta);
            }
            catch (ConcurrentModificationException ex){
                Log.e(tag,"err: 2:"+ex.getMessage()) ;
            }
        }
        // A requested snapshot is read back after this frame's drawing and posted as a bitmap with
        // code 921 or 920 depending on resize; clearing the flag takes exactly one capture per
        // request.
        if(Snapshot == true) {
            Bitmap snapshotBitmap = takeScreenshot(unused);
            if(resize == true)
                PostMessage(921,snapshotBitmap);
            else
                PostMessage(920,snapshotBitmap);
            Snapshot = false ;
        }

        // Stored for the next frame's elapsed time.
        mLastTime = currTime;
    }
    /**
     * First drain delay in milliseconds; onDrawFrame lowers it to 1000 after the first drain.
     */
    private long waiting_time = 1500 ;

    /**
     * Subclass drawing hook, called each frame after the scene with the combined matrix and times
     * in milliseconds; empty by default.
     */
    public void Draw(float[] m, long gameTime, long elapsedGameTime){

    }

    /**
     * Set from outside to request one capture at the end of the next frame.
     */
    public boolean Snapshot = false ;
    /**
     * Only causes a log line in onSurfaceCreated.
     */
    public boolean save_text_textureid = false ;
    /**
     * Reads the whole surface into an ARGB_8888 bitmap; it must run on the GL thread with the
     * context current, and it allocates two w times h int buffers, about 8.3 MB each for 1080 by
     * 1920.
     */
    protected Bitmap takeScreenshot(GL10 gl) {
        int w = (int)mScreenWidth;
        int h = (int)mScreenHeight;

        IntBuffer intBuffer = IntBuffer.allocate(w * h);
        IntBuffer intBuffer1 = IntBuffer.allocate(w * h);

        // glReadPixels fills from the bottom row up, so the rows are reversed below to match
        // bitmap order.
        gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, intBuffer);
        // flip the rows, GL reads bottom-up
        int offset1, offset2;
        for (int i = 0; i < h; i++) {
            for (int j = 0; j < w; j++) {
                offset1 = i * w + j;
                // Row i moves to row h - i - 1, e.g. with h 4 row 0 goes to row 3.
                offset2 = (h - i - 1) * w + j;
                intBuffer1.put(offset2,intBuffer.get(offset1));
            }
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.copyPixelsFromBuffer(intBuffer1) ;
        return bmp;
    }
}
