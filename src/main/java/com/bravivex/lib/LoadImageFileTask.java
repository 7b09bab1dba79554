package com.bravivex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

// Loads the image of a link (http) or of a file, sized to the screen, and hands it to the handler as message msg_id
public class LoadImageFileTask extends LoadImageTask {

    public LoadImageFileTask(Context mContext, boolean cached, String id, Handler handler, String uri, float Width, float Height, float aspect_ratio, int msg_id, View view) {
        super(mContext, cached, id, handler, uri, Width, Height, aspect_ratio, msg_id, view);
    }

    @Override
    protected Bitmap decode(BitmapFactory.Options opts) {
        InputStream is = null;
        try {
            if (mUri.startsWith("http"))
                is = new URL(mUri).openStream();
            else
                is = new FileInputStream(mUri);
            return BitmapFactory.decodeStream(is, null, opts);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    protected int getImageOrientation() throws IOException {
        if (mUri.startsWith("http"))
            return 0;

        ExifInterface exif = new ExifInterface(mUri);
        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
