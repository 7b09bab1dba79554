/*
 * Loads a bitmap in the background, shrinks it to a target size and hands it to a Handler once the
 * task finishes. Subclasses supply the image source through decode and its rotation through
 * getImageOrientation. doInBackground runs loadResizedImage, which either reads a cached file
 * named in the database or decodes the source twice. The first decode reads only the bounds to
 * pick a sample size, and the second reads the pixels, which are then rotated, scaled and
 * centre-cropped. onPostExecute wraps the result in a Message tagged with msg_id and the id
 * string.
 */
package com.bravivex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

public abstract class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {

    private int mOutputWidth;

    private int mOutputHeight;

    /**
     * Both values are 0, so mScaleType equals CENTER_CROP and the crop branches of checkSize,
     * getScaleSize and scaleBitmap are the ones taken.
     */
    private int mScaleType = 0;
    private int CENTER_CROP = 0;

    private Handler mHandler = null;

    protected final String mUri;

    protected DatabaseHandler mOpenHelper = null;

    protected Context content;

    protected float aspect_ratio = 1;

    protected int msg_id = 911;

    protected boolean cached = false;
    protected View view = null;

    private String id;


    public LoadImageTask(Context mContext, boolean cached, String id, Handler handler, String uri, float Width, float Height, float aspect_ratio, int msg_id, View view) {
        super();

        this.id = id;
        this.cached = cached;
        this.mHandler = handler;
        this.mUri = uri;
        this.content = mContext;
        this.aspect_ratio = aspect_ratio;
        mOutputWidth = (int) Width;
        // The target height comes from Width divided by aspect_ratio, so Width 300 with
        // aspect_ratio 1.5 gives a 300 by 200 target; the int casts drop any fraction.
        mOutputHeight = (int) (Width / aspect_ratio);
        this.msg_id = msg_id;
        this.view = view;
        mOpenHelper = BravivexApplication.getHelper(mContext);

    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return loadResizedImage();
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        super.onPostExecute(bitmap);
        Message m;

        // The handler gets what set to msg_id. With a view, arg1 is 1 and obj is an ActifQueue
        // carrying the bitmap and view; otherwise arg1 stays 0 and obj is the bitmap, which is
        // null when decoding failed.
        m = new Message();
        m.what = msg_id;
        if (view != null) {
            ActifQueue tmp = new ActifQueue(msg_id, bitmap, view);
            m.arg1 = 1;
            m.obj = tmp;
        } else {
            m.obj = bitmap;
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        m.setData(bundle);
        mHandler.sendMessage(m);

    }

    /**
     * Implementations must decode with the given options; during the bounds pass only outWidth and
     * outHeight are read, and the returned bitmap is ignored.
     */
    protected abstract Bitmap decode(BitmapFactory.Options opts);

    /**
     * The value is used as degrees for Matrix.postRotate, and 0 leaves the bitmap as decoded.
     */
    protected abstract int getImageOrientation() throws IOException;

    private Bitmap loadResizedImage() {

        String filename = "";
        // Only cached tasks consult the database; otherwise filename stays empty and the full
        // decode path below runs.
        if (cached) {
            filename = mOpenHelper.get_link_file(mUri);
        }
        File dir_external = BravivexApplication.get_external_path();
        File file = new File(dir_external, filename);

        if ((filename.length() == 0) || (!file.exists())) {

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;

            decode(opts);

            int sampleSize = 1;

            // Searches for the first sample size at which the crop test fails, meaning both sides
            // must stay larger than the target. For 1000 by 800 into 200 by 200, sizes 1 to 3 keep
            // both sides above 200, while size 4 gives 250 by 200, so the loop stops at 4.
            while (true) {
                final boolean widthInBounds = opts.outWidth / sampleSize > mOutputWidth;
                final boolean heightInBounds = opts.outHeight / sampleSize > mOutputHeight;
                if (!checkSize(widthInBounds, heightInBounds)) {
                    break;
                }
                sampleSize++;
            }

            // Stepping back one keeps the decoded image larger than the target, so the example
            // decodes with 3 to about 333 by 266. The floor of 1 covers images that never exceeded
            // the target.
            --sampleSize;
            if (sampleSize < 1) {
                sampleSize = 1;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inTempStorage = new byte[32 * 1024];

            Bitmap bitmap = decode(options);
            if (bitmap == null) {
                return null;
            }

            // Rotation runs before scaling so getScaleSize works on the rotated width and height.
            bitmap = rotateImage(bitmap);
            bitmap = scaleBitmap(bitmap);

            if (cached) {
                mOpenHelper.save_link(id, mUri, bitmap);
            }

            return bitmap;

        } else {
            // A cached file is decoded as stored, without sampling, rotation or scaling, after its
            // link is recorded for this id.
            mOpenHelper.save_link(id, mUri);
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        }
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {

        int size[] = getScaleSize(bitmap.getWidth(), bitmap.getHeight());
        final Bitmap result = Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
        // createScaledBitmap can return the same instance when the size already matches, so the
        // source is recycled only when a new bitmap was made.
        if (result != bitmap) {
            bitmap.recycle();
            bitmap = result;
        }

        System.gc();

        // If this is request for CENTER_CROP type
        if (mScaleType == CENTER_CROP) {
            // Continuing the example, 333 by 266 scales to 250 by 200, so deltaX is 50 and the
            // crop starts at x 25, keeping a centred 200 by 200 region.
            final int deltaX = size[0] - mOutputWidth;
            final int deltaY = size[1] - mOutputHeight;
            final Bitmap result2 = Bitmap.createBitmap(bitmap, deltaX / 2, deltaY / 2, size[0] - deltaX, size[1] - deltaY);
            if (result2 != bitmap) {
                bitmap.recycle();
                bitmap = result2;
            }
        }

        return bitmap;
    }

    private int[] getScaleSize(int ratioWidth, int ratioHeight) {
        // Fit one side to the output size and scale the other to keep the aspect ratio
        int width;
        int height;

        final float wr = (float) ratioWidth / mOutputWidth;
        final float hr = (float) ratioHeight / mOutputHeight;
        float ratio;
        // In crop mode the side with the smaller ratio is matched so that the other side
        // overflows, and matchWidth true actually fixes the height. For 333 by 266 into 200 by
        // 200, wr is about 1.67 and hr about 1.33, so the height becomes 200 and the width
        // round(250.4) = 250.
        final boolean matchWidth = (mScaleType == CENTER_CROP) ? wr > hr : wr < hr;

        if (matchWidth) {
            ratio = (float) mOutputHeight / ratioHeight;
            width = Math.round(ratio * ratioWidth);
            height = mOutputHeight;
        } else {
            ratio = (float) mOutputWidth / ratioWidth;
            width = mOutputWidth;
            height = Math.round(ratio * ratioHeight);
        }

        final int[] size = {width, height};
        return size;
    }

    private boolean checkSize(final boolean widthInBounds, final boolean heightInBounds) {
        // Crop mode keeps raising the sample size only while both sides exceed the target; the
        // other mode continues while either side does.
        return mScaleType == CENTER_CROP ? widthInBounds && heightInBounds : widthInBounds || heightInBounds;
    }

    private Bitmap rotateImage(Bitmap bitmap) {

        if (bitmap == null) {
            return null;
        }

        try {
            int orientation = getImageOrientation();
            Log.d("WS", "orientation:" + String.valueOf(orientation));
            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap image = null;
                // The original is recycled after rotation, so only the returned bitmap may be
                // used. An IOException from getImageOrientation leaves the image unrotated.
                image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
                return image;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }
}
