/*
 * Builds and lays out a user-profile screen on top of GLRenderer. init_texture reads the current
 * user's profile values and image links from DatabaseHandler metadata, copies any cached
 * background or profile image into the external directory, and queues BitmapTexture entries in
 * bitmap_list and TextObjects in tm, each tagged with a ServiceID or text key. child_update, which
 * receives a current time and an elapsed value, looks those entries up again by the same keys in
 * sceneSprite.texture_list and tm, recomputes their pixel rectangles from mScreenWidth and
 * mScreenHeight, and writes the current counters into the text. menu_mode, follow_visible, the
 * counters and set_progress_mode are the state other code can change between child_update calls.
 */
package com.ixremex.lib;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ServiceID strings given in init_texture and the ones looked up in child_update must match
 * exactly, because a failed lookup returns null and child_update then skips the whole block for
 * that element without any error.
 */
public class GLUserProfile extends GLRenderer {
    /**
     * Replaced in init_texture by BravivexApplication.get_userid() and then used as the key for
     * every get_meta_data call made there.
     */
    public String  user_id = "";
    /**
     * The counters start at zero and are overwritten from metadata in init_texture; child_update
     * turns them into text each time it runs, so a later assignment shows up on the next call
     * without rebuilding any textures.
     */
    public float   reward_balance = (float)0.0;
    public int     follower = 0;
    public int     following  = 0;
    public int     post = 0;
    public int     event_shared = 0;
    public int     menu_shared = 0;
    /**
     * Read by child_update to show the gallery and camera buttons when true and hide them when
     * false.
     */
    public boolean menu_mode  = false;
    public String  profile_name  = "";
    public String  profile_login = "";
    public String  profile_motto = "";
    /**
     * A single timer shared by every counter tile in child_update; it wraps back to zero once it
     * reaches 300.
     */
    protected float loop_lapsed = (float)0.0;
    /**
     * Copied each time into the visibility of both the follow button and its follow_label text.
     */
    public boolean  follow_visible = false;

    public GLUserProfile(final Context context) {
        super(context);
        // Overrides the value of click_button_wait inherited from GLRenderer for this screen only.
        click_button_wait = 750;
    }

    @Override
    protected void reloadsettings() {
    }

    @Override
    protected void reset_param() {
        // Sends what = 911 and then what = 913 to mMsgHandler; surface_changed sends the same pair
        // in the same order, and each send uses its own new Message object.
        Message msg = new Message();
        msg.what = 911;
        mMsgHandler.sendMessage(msg);

        Message msg2 = new Message();
        msg2.what = 913;
        mMsgHandler.sendMessage(msg2);
    }

    @Override
    protected void surface_changed() {
        // Same two messages as reset_param, in the same order, so both a parameter reset and a
        // surface change reach mMsgHandler the same way.
        Message msg = new Message();
        msg.what = 911;
        mMsgHandler.sendMessage(msg);

        Message msg2  = new Message();
        msg2.what = 913;
        mMsgHandler.sendMessage(msg2);
    }

    /**
     * Sets vert_mirror on the texture registered under ServiceID; child_update reads that flag to
     * give the tile a yellow color2 and a rotating angle. An unknown ServiceID is ignored.
     */
    public void set_progress_mode(String ServiceID,boolean m) {
        TextureObject obj = null;
        obj = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (obj!=null) {
            obj.vert_mirror = m;
        }

    }

    /**
     * Copies src to dst in 1024-byte chunks, creating dst or overwriting it if it already exists;
     * an IOException from opening, reading or writing is passed on to the caller.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 at end of stream, so the loop stops there; only the first len bytes of
        // buf are written, because the final chunk is usually shorter than 1024 bytes.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Replaces the inherited onPause with an empty body and does not call super.onPause().
     */
    @Override
    public void onPause() {
    }

    @Override
    protected void init_texture() {
        BitmapTexture texture = null;

        // The user id has to be set before any metadata read below, because every get_meta_data
        // call is keyed by it.
        user_id = BravivexApplication.get_userid();
        Log.d("link",this.profile_motto);

        DatabaseHandler db = BravivexApplication.getHelper(mContext);
        // A non-empty value is a link that get_link_file resolves to a cached file path; an empty
        // value selects the two-color fallback background in the else branch.
        String link = db.get_meta_data("profile_img_backgnd",user_id);
        Log.d("link",link);
        if (link.length()>0) {
            String pathname = db.get_link_file(link);
            File cached_file = new File(pathname);
            // If the link is set but the cached file is missing, neither branch adds a
            // profile_backgnd texture, so this screen then has no background entry at all.
            if ( cached_file.exists() ) {
                File externalmoviedir=BravivexApplication.get_external_path();
                File moviepng = new File(externalmoviedir, "profile_backgnd.png");
                try {
                    // Copying a file onto itself is skipped by comparing absolute paths. A failed
                    // copy is swallowed, and the texture below is still added with filename
                    // profile_backgnd.png.
                    if (!cached_file.getAbsolutePath().equals(moviepng.getAbsolutePath()))
                        copy(cached_file,moviepng);
                } catch (IOException e) {
                }
                // The texture covers x, y, w, h = 0, 0, 1, 1 and has z_order -1, the lowest
                // z_order used in this method. It is loaded by filename with resource_file false
                // rather than from the s_x..s_h values the other textures use.
                texture = new BitmapTexture(null,"");
                texture.x = 0;
                texture.y = 0;
                texture.w = 1;
                texture.h = 1;
                texture.mode = 5;
                texture.z_order = -1;
                texture.visible = true;
                texture.resource_file = false;
                texture.filename = "profile_backgnd.png";
                texture.ServiceID = "profile_backgnd";
                texture.touch_filtered = false;
                bitmap_list.add(texture);
            }
        } else {
            // Fallback background with two colors (color and color2) and mode 3, used when no
            // background link is stored. Like the image version, it has ServiceID profile_backgnd
            // and z_order -1.
            texture = new BitmapTexture(null,"");
            texture.s_x = 12;
            texture.s_y = 15;
            texture.s_w = 231;
            texture.s_h = 90;
            texture.color = new float[]{0f,0.4f,0f,1};
            texture.color2 = new float[]{0f,0f,0.45f,1};
            texture.mode = 3;
            texture.x = 0;
            texture.y = 0;
            texture.w = 1;
            texture.h = 1;
            texture.texture_index = 0;
            texture.z_order = -1;
            texture.visible = true;
            texture.ServiceID = "profile_backgnd";
            bitmap_list.add(texture);
        }

        // Gallery button, added hidden; child_update shows it only while menu_mode is true. Its
        // s_x..s_h values are passed to convertTextToTriangleInfo together with the computed pixel
        // rectangle.
        texture = new BitmapTexture(null,"");
        texture.s_x = 376;
        texture.s_y = 522;
        texture.s_w = 98;
        texture.s_h = 78;
        texture.color = new float[]{1,0,0,1};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 3;
        texture.visible= false;
        texture.ServiceID = "gallery";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        // Camera button, with the same hidden start and the same menu_mode rule as gallery;
        // child_update places it just below gallery.
        texture = new BitmapTexture(null,"");
        texture.s_x = 375;
        texture.s_y = 410;
        texture.s_w = 98;
        texture.s_h = 98;
        texture.color = new float[]{1,0,0,1};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 3;
        texture.visible= false;
        texture.ServiceID = "camera";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        // The post, event, menu, follower and following tiles share these s_x..s_h values and this
        // color and differ only in ServiceID; child_update separates them horizontally by the
        // padding values it uses for each tile.
        texture = new BitmapTexture(null,"");
        texture.s_x = 23;
        texture.s_y = 129;
        texture.s_w = 205;
        texture.s_h = 192;
        texture.color = new float[]{0,0.75f,0,0.95f};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 1;
        texture.visible = false;
        texture.ServiceID = "post";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        // One try covers all the reads, so the first failure stops the rest. For example, if
        // profile_follower is stored as "", Integer.valueOf throws, and following, post,
        // event_shared and menu_shared keep their earlier values, while the three strings above it
        // are already assigned.
        try {
            profile_motto = db.get_meta_data("profile_motto", user_id);
            profile_name = db.get_meta_data("profile_name", user_id);
            profile_login = db.get_meta_data("profile_login", user_id);
            // Float.valueOf parses strings such as "12.5"; the value is shown later through
            // String.valueOf, so 3 is displayed as "3.0".
            reward_balance = Float.valueOf(db.get_meta_data("profile_reward_balance", user_id));
            follower = Integer.valueOf(db.get_meta_data("profile_follower", user_id));
            following = Integer.valueOf(db.get_meta_data("profile_following", user_id));
            post = Integer.valueOf(db.get_meta_data("profile_post", user_id));
            event_shared = Integer.valueOf(db.get_meta_data("profile_event", user_id));
            menu_shared = Integer.valueOf(db.get_meta_data("profile_menu", user_id));
        } catch (Exception e) {
            // String.valueOf guards against a null exception message, which Log.d would not accept
            // as its text argument.
            Log.d("Userprofile", String.valueOf(e.getMessage()));
        }

        // Text objects are added only when tm_created is true; child_update null-checks each
        // tm.getObject result, so the screen still lays out its textures without them.
        if (tm_created) {
            // Each counter has a dim label text and a brighter "0" total; child_update replaces
            // the "0" with the matching field, so the initial text only shows until child_update
            // first runs.
            TextObject posttext = new TextObject("Post", new float[]{0, 0, 0, 0.65f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("post_label", posttext);

            posttext = new TextObject("0", new float[]{1, 1, 1, 0.95f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("post_total", posttext);

            posttext = new TextObject("", new float[]{1, 1, 1, 0.95f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("profile_name", posttext);

            posttext = new TextObject("", new float[]{1, 1, 1, 0.65f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("profile_login", posttext);

            // The motto is the only multiline text; its max_width of 0.80 set here is replaced in
            // child_update by 0.95 minus its x position.
            posttext = new TextObject("", new float[]{1, 1, 1, 0.85f});
            posttext.z_order = 2;
            posttext.visible = true;
            posttext.multiline = true;
            posttext.w = 1;
            posttext.max_width = (float)0.80;
            posttext.h = (float)0.085;
            tm.addText("profile_motto", posttext);
        }

        // The event tile is given a smaller label than the others; child_update sets its label
        // height to 0.2 × desc instead of 0.4 × desc.
        texture = new BitmapTexture(null,"");
        texture.s_x = 23;
        texture.s_y = 129;
        texture.s_w = 205;
        texture.s_h = 192;
        texture.color = new float[]{0,0.75f,0,0.95f};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 1;
        texture.visible = false;
        texture.ServiceID = "event";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        if (tm_created) {
            TextObject posttext = new TextObject("Event Shared", new float[]{0, 0, 0, 0.65f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("event_label", posttext);

            posttext = new TextObject("0", new float[]{1, 1, 1, 0.95f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("event_total", posttext);
        }

        // The menu tile uses the same layout as event: a smaller, higher label, with menu_shared
        // as its total.
        texture = new BitmapTexture(null,"");
        texture.s_x = 23;
        texture.s_y = 129;
        texture.s_w = 205;
        texture.s_h = 192;
        texture.color = new float[]{0,0.75f,0,0.95f};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 1;
        texture.visible = false;
        texture.ServiceID = "menu";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        if (tm_created) {
            TextObject posttext = new TextObject("Menu Shared", new float[]{0, 0, 0, 0.65f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("menu_label", posttext);

            posttext = new TextObject("0", new float[]{1, 1, 1, 0.95f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("menu_total", posttext);
        }

        // Follow button, hidden at first; child_update copies follow_visible into its visibility
        // and into the visibility of follow_label.
        texture = new BitmapTexture(null,"");
        texture.s_x = 0;
        texture.s_y = 0;
        texture.s_w = 255;
        texture.s_h = 120;
        texture.color = new float[]{0,0.75f,0,1};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 1;
        texture.visible = false;
        texture.ServiceID = "follow";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        if (tm_created) {
            TextObject posttext = new TextObject("Follow", new float[]{1, 1, 1, 1});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("follow_label", posttext);
        }

        // Follower tile, second in the bottom row, showing the follower counter.
        texture = new BitmapTexture(null,"");
        texture.s_x = 23;
        texture.s_y = 129;
        texture.s_w = 205;
        texture.s_h = 192;
        texture.color = new float[]{0,0.75f,0,0.95f};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 1;
        texture.visible = false;
        texture.ServiceID = "follower";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        if (tm_created) {
            TextObject posttext = new TextObject("Followers", new float[]{0, 0, 0, 0.65f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("follower_label", posttext);

            posttext = new TextObject("0", new float[]{1, 1, 1, 0.95f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("follower_total", posttext);
        }

        // Following tile, third in the bottom row, showing the following counter.
        texture = new BitmapTexture(null,"");
        texture.s_x = 23;
        texture.s_y = 129;
        texture.s_w = 205;
        texture.s_h = 192;
        texture.color = new float[]{0,0.75f,0,0.95f};
        texture.mode = 3;
        texture.texture_index = 0;
        texture.z_order = 1;
        texture.visible = false;
        texture.ServiceID = "following";
        texture.touch_filtered = true;
        bitmap_list.add(texture);

        if (tm_created) {
            TextObject posttext = new TextObject("Followings", new float[]{0, 0, 0, 0.65f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("following_label", posttext);

            posttext = new TextObject("0", new float[]{1, 1, 1, 0.95f});
            posttext.z_order = 2;
            posttext.visible = true;
            tm.addText("following_total", posttext);
        }

        // The profile picture follows the same rules as the background: an empty link selects the
        // fallback, and a link to a missing cached file adds nothing.
        link = db.get_meta_data("profile_img",user_id);
        Log.d("link",link);
        if (link.length()>0) {
            String pathname = db.get_link_file(link);
            Log.d("path",pathname);
            File cached_file = new File(pathname);
            if ( cached_file.exists() ) {
                File externalmoviedir=BravivexApplication.get_external_path();
                File moviepng = new File(externalmoviedir, "profile_img.png");
                try {
                    if (!cached_file.getAbsolutePath().equals(moviepng.getAbsolutePath()))
                        copy(cached_file,moviepng);
                } catch (IOException e) {
                }
                texture = new BitmapTexture(null,"");
                // h is 0.5624993 and y = 1 − h ≈ 0.4375, so the rectangle ends at the top edge 1;
                // child_update still recomputes the pixel rectangle for profile_img on every call.
                texture.h = (float)0.5624993;
                texture.y = 1 - texture.h;
                texture.x = 0;
                texture.w = 1;
                texture.mode = 5;
                texture.z_order = 0;
                texture.visible = true;
                texture.resource_file = false;
                texture.filename = "profile_img.png";
                texture.ServiceID = "profile_img";
                texture.touch_filtered = false;
                bitmap_list.add(texture);
            }
        } else {
            // The fallback is added with visible false, but child_update sets visible true on any
            // profile_img texture it finds, so this gray box is still drawn.
            texture = new BitmapTexture(null,"");
            texture.s_x = 0;
            texture.s_y = 0;
            texture.s_w = 255;
            texture.s_h = 120;
            texture.color = new float[]{0.75f,0.75f,0.75f,1};
            texture.mode = 3;
            texture.texture_index = 0;
            texture.z_order = 1;
            texture.visible = false;
            texture.ServiceID = "profile_img";
            texture.touch_filtered = true;
            bitmap_list.add(texture);
        }
    }

    @Override
    protected void child_update(long currentTime,long elapsed) {
        // Each block looks up one element by ServiceID, sets its visibility, and passes a pixel
        // rectangle to convertTextToTriangleInfo. Rectangle sizes are fractions of mScreenWidth
        // converted into fractions of height, so squares stay square; the worked numbers below
        // assume a 1080×1920 surface.
        String ServiceID = null;
        TextureObject texture = null;

        ServiceID = "gallery";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            if (menu_mode) {
                texture.visible = true;
            } else {
                texture.visible = false;
            }
            // fh turns a width of 0.10 screen widths into a height fraction: 108 / 1920 = 0.05625.
            // ftop = 1 − (0.005 + 0.05625) = 0.93875, so the button is placed at (918, 1802.4) px
            // and is 108×108 px.
            float fh = mScreenWidth*(float)0.10 / mScreenHeight;
            float ftop = 1 - ((float)0.0050 + fh);
            // o_x and o_y are the button's center: 0.85 + 0.05 = 0.90 across, and ftop + fh/2 up.
            texture.o_x = (float)0.85 + (float)0.10 / 2;
            texture.o_y = ftop + fh / 2;
            texture.convertTextToTriangleInfo(mScreenWidth * (float) 0.85, mScreenHeight * ftop, mScreenWidth * (float) 0.10, mScreenHeight * fh, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "profile_img";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            texture.visible = true;
            // The picture is 0.2857143 screen widths wide and square in pixels: fh = 308.57 / 1920
            // ≈ 0.1607, ftop = 0.965 − 0.1607 ≈ 0.8043, and it starts at margin 0.015 from the
            // left.
            float fh = mScreenWidth*(float)0.2857143 / mScreenHeight;
            float margin = (float)0.015;
            float ftop = (float)0.96500003 - fh;
            TextObject profile_name = (TextObject)tm.getObject("profile_name");
            if (profile_name != null) {
                tm.mScreenHeight = mScreenHeight;
                // 0.31071427 is the picture's right edge (0.015 + 0.2857143) plus a gap of 0.01;
                // the login and motto texts start at the same x.
                profile_name.x = (float)0.31071427;
                profile_name.h = (float)0.075;
                profile_name.y = (float)0.98 - profile_name.h;
                profile_name.text = this.profile_name;
                // Multiplying and dividing by mScreenWidth cancels out, so w is the measured pixel
                // width divided by 2000. The cap keeps the text inside 0.98: for example, a
                // measured 1500 gives 0.75, which is reduced to 0.98 − 0.3107 ≈ 0.669.
                profile_name.w = tm.MeasureString(profile_name).x / mScreenWidth * mScreenWidth / (float)2000.0;
                if (profile_name.w > (float)0.98 - profile_name.x) {
                    profile_name.w =  (float)0.98 - profile_name.x;
                }
            }
            TextObject profile_login = (TextObject)tm.getObject("profile_login");
            if (profile_login != null) {
                tm.mScreenHeight = mScreenHeight;
                profile_login.x = (float)0.31071427;
                profile_login.h = (float)(0.075*0.65);
                // The login sits directly under the name: the name takes 0.905 to 0.98, and the
                // login takes height 0.04875 from y = 0.98 − 0.12375 = 0.85625.
                profile_login.y = (float)0.98 - (profile_login.h + (float)0.075);
                // The "@" is always added, so an empty profile_login still shows "@".
                profile_login.text = "@"+this.profile_login;
                profile_login.w = tm.MeasureString(profile_login).x / mScreenWidth*(float)0.65 * mScreenWidth / (float)2000.0;
                if (profile_login.w > (float)0.98 - profile_login.x) {
                    profile_login.w = (float)0.98 - profile_login.x;
                }
            }
            TextObject profile_motto = (TextObject)tm.getObject("profile_motto");
            if (profile_motto != null) {
                tm.mScreenHeight = mScreenHeight;
                profile_motto.x = (float)0.31071427;
                profile_motto.h = (float)(0.075*0.75);
                // The motto sits under the login: 0.98 − (0.05625 + 0.075 + 0.04875) = 0.80.
                profile_motto.y = (float)0.98 - (profile_motto.h + (float)0.075 + (float)(0.075*0.65));
                profile_motto.SetText(this.profile_motto);
                // The width is set directly from the screen width, not measured from the text;
                // max_width 0.95 − 0.3107 ≈ 0.639 limits the wrapped lines.
                profile_motto.w = mScreenWidth * (float)0.65 / (float)2000.0;
                profile_motto.max_width = (float)0.95 - profile_motto.x;
            }
            // 0.15785715 = 0.015 + 0.2857143 / 2, the horizontal center of the picture.
            texture.o_x = (float)0.15785715;
            texture.o_y = ftop + fh / 2;
            texture.convertTextToTriangleInfo(mScreenWidth * margin, mScreenHeight * ftop, mScreenWidth * (float)0.2857143, mScreenHeight * fh, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "camera";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            if (menu_mode) {
                texture.visible = true;
            } else {
                texture.visible = false;
            }
            float fh = mScreenWidth*(float)0.10 / mScreenHeight;
            // The button is the same size as gallery, but ftop = 1 − (0.01 + 0.05625) × 2 =
            // 0.8675, so at 1080×1920 it sits about 0.07 of the height below gallery.
            float ftop = 1 - ((float)0.010 + fh) * 2;
            texture.o_x = (float)0.85 + (float)0.10 / 2;
            texture.o_y = ftop + fh / 2;
            texture.convertTextToTriangleInfo(mScreenWidth * (float) 0.85, mScreenHeight * ftop, mScreenWidth * (float) 0.10, mScreenHeight * fh, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "reward";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            texture.visible = false;
            texture.enabled_animate_angle = false;
            // desc is the square tile's height fraction: 1080 × 0.13 / 1920 = 0.073125. All
            // bottom-row tiles start 0.05 above the bottom of this range and are 0.13 screen
            // widths wide.
            float desc = mScreenWidth*(float)0.13 / mScreenHeight;
            float padding = 0;

            TextObject reward_label = (TextObject)tm.getObject("reward_label");
            if (reward_label != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_label.x = (float)0.0195;
                // The label goes at 0.45 × desc above the tile bottom and the total at 0.10 ×
                // desc, both with height 0.4 × desc; at 1080×1920 that is y ≈ 0.0829 and ≈ 0.0573,
                // each 0.02925 tall.
                reward_label.y = (float)0.05 + desc * (float) ((1 - 0.10) / 2);
                reward_label.w = (float)0.09099999;
                reward_label.h = desc - desc*(float)0.60;
            }
            TextObject reward_amount_total = (TextObject)tm.getObject("reward_total");
            if (reward_amount_total != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_amount_total.x = (float)0.0325;
                reward_amount_total.y = (float)0.05 + desc * (float) ((1 - (1 - 0.20)) / 2);
                reward_amount_total.w = (float)0.065;
                reward_amount_total.h = desc - desc*(float)0.60;
                reward_amount_total.text = String.valueOf(this.reward_balance);
            }
            texture.o_x = (float)0.065;
            texture.o_y = (float)0.05 + desc / 2;
            // set_progress_mode turns this branch on: the tile gets a yellow color2 and an angle
            // driven by loop_lapsed. Otherwise color2 is cleared to null on every call.
            if (texture.vert_mirror) {
                texture.color2 = new float[]{1, 1, 0, 1};
                // loop_lapsed is shared, so when several tiles have vert_mirror set, each adds
                // elapsed in the same call and the turn runs faster by that many times.
                loop_lapsed += elapsed;
                if (loop_lapsed >= 300.0) {
                    loop_lapsed = 0;
                }
                // This simplifies to loop_lapsed × 2π / 300 radians, one full turn per 300 elapsed
                // units; for example, 75 gives π/2. Resetting to 0 instead of subtracting 300
                // drops any overshoot.
                texture.angle = loop_lapsed * (float)Math.PI * (float)360.0 / (float)300.0 / (float)180;
            } else {
                texture.color2 = null;
            }
            // The pixel rectangle starts at padding × width across and 0.05 × height up, and
            // measures 0.13 × width by desc × height.
            texture.convertTextToTriangleInfo(mScreenWidth * padding, mScreenHeight * (float) 0.05, mScreenWidth * (float) 0.13, mScreenHeight * desc, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "post";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            // This tile and the ones after it are forced visible each time, although init_texture
            // adds them hidden.
            texture.visible = true;
            texture.enabled_animate_angle = false;
            float desc = mScreenWidth*(float)0.13 / mScreenHeight;
            float padding = 0;

            TextObject reward_label = (TextObject)tm.getObject("post_label");
            if (reward_label != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_label.x = (float)0.0195;
                reward_label.y = (float)0.05 + desc * (float) ((1 - 0.10) / 2);
                reward_label.w = (float)0.09099999;
                reward_label.h = desc - desc*(float)0.60;
            }
            TextObject reward_amount_total = (TextObject)tm.getObject("post_total");
            if (reward_amount_total != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_amount_total.x = (float)0.0325;
                reward_amount_total.y = (float)0.05 + desc * (float) ((1 - (1 - 0.20)) / 2);
                reward_amount_total.w = (float)0.065;
                reward_amount_total.h = desc - desc*(float)0.60;
                reward_amount_total.text = String.valueOf(this.post);
            }
            texture.o_x = (float)0.065;
            texture.o_y = (float)0.05 + desc / 2;
            if (texture.vert_mirror) {
                texture.color2 = new float[]{1, 1, 0, 1};
                loop_lapsed += elapsed;
                if (loop_lapsed >= 300.0) {
                    loop_lapsed = 0;
                }
                texture.angle = loop_lapsed * (float)Math.PI * (float)360.0 / (float)300.0 / (float)180;
            } else {
                texture.color2 = null;
            }
            texture.convertTextToTriangleInfo(mScreenWidth * padding, mScreenHeight * (float) 0.05, mScreenWidth * (float) 0.13, mScreenHeight * desc, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "follower";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            texture.visible = true;
            texture.enabled_animate_angle= false;
            float desc = mScreenWidth*(float)0.13 / mScreenHeight;
            // Tile lefts go up by 0.145 (0, 0.145, 0.29, 0.435, 0.58) with tiles 0.13 wide,
            // leaving a 0.015 gap. Labels sit at padding + 0.0195 and totals at padding + 0.0325.
            float padding = (float)0.145;

            TextObject reward_label = (TextObject)tm.getObject("follower_label");
            if (reward_label != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_label.x = (float)0.1645;
                reward_label.y = (float)0.05 + desc * (float) ((1 - 0.10) / 2);
                reward_label.w = (float)0.09099999;
                reward_label.h = desc - desc*(float)0.60;
            }
            TextObject reward_amount_total = (TextObject)tm.getObject("follower_total");
            if (reward_amount_total != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_amount_total.x = (float)0.1775;
                reward_amount_total.y = (float)0.05 + desc * (float) ((1 - (1 - 0.20)) / 2);
                reward_amount_total.w = (float)0.065;
                reward_amount_total.h = desc - desc*(float)0.60;
                reward_amount_total.text = String.valueOf(this.follower);
            }
            // The center is padding + 0.065, half the 0.13 tile width.
            texture.o_x = (float)0.21;
            texture.o_y = (float)0.05 + desc / 2;
            if (texture.vert_mirror) {
                texture.color2 = new float[]{1, 1, 0, 1};
                loop_lapsed += elapsed;
                if (loop_lapsed >= 300.0) {
                    loop_lapsed = 0;
                }
                texture.angle = loop_lapsed * (float)Math.PI * (float)360.0 / (float)300.0 / (float)180;
            } else {
                texture.color2 = null;
            }
            texture.convertTextToTriangleInfo(mScreenWidth * padding, mScreenHeight * (float) 0.05, mScreenWidth * (float) 0.13, mScreenHeight * desc, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "following";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            texture.visible = true;
            texture.enabled_animate_angle = false;
            float desc = mScreenWidth*(float)0.13 / mScreenHeight;
            float padding = (float)0.29;

            TextObject reward_label = (TextObject)tm.getObject("following_label");
            if (reward_label != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_label.x = (float)0.30949998;
                reward_label.y = (float)0.05 + desc * (float) ((1 - 0.10) / 2);
                reward_label.w = (float)0.09099999;
                reward_label.h = desc - desc*(float)0.60;
            }
            TextObject reward_amount_total = (TextObject)tm.getObject("following_total");
            if (reward_amount_total != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_amount_total.x = (float)0.3225;
                reward_amount_total.y = (float)0.05 + desc * (float) ((1 - (1 - 0.20)) / 2);
                reward_amount_total.w = (float)0.065;
                reward_amount_total.h = desc - desc*(float)0.60;
                reward_amount_total.text = String.valueOf(this.following);
            }
            texture.o_x = (float)0.355;
            texture.o_y = (float)0.05 + desc / 2;
            if (texture.vert_mirror) {
                texture.color2 = new float[]{1, 1, 0, 1};
                loop_lapsed += elapsed;
                if (loop_lapsed >= 300.0) {
                    loop_lapsed = 0;
                }
                texture.angle = loop_lapsed * (float)Math.PI * (float)360.0 / (float)300.0 / (float)180;
            } else {
                texture.color2 = null;
            }
            texture.convertTextToTriangleInfo(mScreenWidth * padding, mScreenHeight * (float) 0.05, mScreenWidth * (float) 0.13, mScreenHeight * desc, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "event";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            texture.visible = true;
            texture.enabled_animate_angle = false;
            float desc = mScreenWidth*(float)0.13 / mScreenHeight;
            float padding = (float)0.435;

            TextObject reward_label = (TextObject)tm.getObject("event_label");
            if (reward_label != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_label.x = (float)0.4545;
                // Unlike the other tiles, the label is placed at 0.55 × desc with height 0.2 ×
                // desc, giving the longer "Event Shared" text a smaller line above the total.
                reward_label.y = (float)0.05 + desc * (float) ((1 + 0.10) / 2);
                reward_label.w = (float)0.09099999;
                reward_label.h = desc - desc*(float)0.80;
            }
            TextObject reward_amount_total = (TextObject)tm.getObject("event_total");
            if (reward_amount_total != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_amount_total.x = (float)0.4675;
                reward_amount_total.y = (float)0.05 + desc * (float) ((1 - (1 - 0.20)) / 2);
                reward_amount_total.w = (float)0.065;
                reward_amount_total.h = desc - desc*(float)0.60;
                reward_amount_total.text = String.valueOf(this.event_shared);
            }
            texture.o_x = (float)0.5;
            texture.o_y = (float)0.05 + desc / 2;
            if (texture.vert_mirror) {
                texture.color2 = new float[]{1, 1, 0, 1};
                loop_lapsed += elapsed;
                if (loop_lapsed >= 300.0) {
                    loop_lapsed = 0;
                }
                texture.angle = loop_lapsed * (float)Math.PI * (float)360.0 / (float)300.0 / (float)180;
            } else {
                texture.color2 = null;
            }
            texture.convertTextToTriangleInfo(mScreenWidth * padding, mScreenHeight * (float) 0.05, mScreenWidth * (float) 0.13, mScreenHeight * desc, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "menu";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            texture.visible = true;
            texture.enabled_animate_angle = false;
            float desc = mScreenWidth*(float)0.13 / mScreenHeight;
            float padding = (float)0.58;

            TextObject reward_label = (TextObject)tm.getObject("menu_label");
            if (reward_label != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_label.x = (float)0.5995;
                // Same smaller, higher label layout as the event tile, here for "Menu Shared".
                reward_label.y = (float)0.05 + desc * (float) ((1 + 0.10) / 2);
                reward_label.w = (float)0.09099999;
                reward_label.h = desc - desc*(float)0.80;
            }
            TextObject reward_amount_total = (TextObject)tm.getObject("menu_total");
            if (reward_amount_total != null) {
                tm.mScreenHeight = mScreenHeight;
                reward_amount_total.x = (float)0.61249995;
                reward_amount_total.y = (float)0.05 + desc * (float) ((1 - (1 - 0.20)) / 2);
                reward_amount_total.w = (float)0.065;
                reward_amount_total.h = desc - desc*(float)0.60;
                reward_amount_total.text = String.valueOf(this.menu_shared);
            }
            texture.o_x = (float)0.645;
            texture.o_y = (float)0.05 + desc / 2;
            if (texture.vert_mirror) {
                texture.color2 = new float[]{1, 1, 0, 1};
                loop_lapsed += elapsed;
                if (loop_lapsed >= 300.0) {
                    loop_lapsed = 0;
                }
                texture.angle = loop_lapsed * (float)Math.PI * (float)360.0 / (float)300.0 / (float)180;
            } else {
                texture.color2 = null;
            }
            texture.convertTextToTriangleInfo(mScreenWidth * padding, mScreenHeight * (float) 0.05, mScreenWidth * (float) 0.13, mScreenHeight * desc, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
        }

        ServiceID = "follow";
        texture = (TextureObject)sceneSprite.texture_list.get(ServiceID);
        if (texture!=null) {
            // The button is 0.15 of the height tall, and its top sits at 0.94: at 1080×1920,
            // 316.67 / 1920 ≈ 0.1649, so ftop ≈ 0.94 − 0.3149 = 0.6251.
            float ftop = (float)0.94 - (mScreenWidth*(float)0.2932143 / mScreenHeight + (float)0.15);
            texture.visible = follow_visible;
            texture.convertTextToTriangleInfo(mScreenWidth * (float) 0.0065, mScreenHeight * ftop, mScreenWidth * (float) 0.2932143, mScreenHeight * (float) 0.15, texture.s_x, texture.s_y, texture.s_w, texture.s_h, texture.color);
            TextObject follow_label = (TextObject)tm.getObject("follow_label");
            if (follow_label != null) {
                follow_label.visible = follow_visible;
                // The label's center, 0.050482 + 0.20525 / 2 ≈ 0.15311, equals the button's
                // center, 0.0065 + 0.2932143 / 2, so the text is centered on it horizontally.
                follow_label.x = (float)0.050482146;
                follow_label.y = ftop + (float)0.0675;
                follow_label.w = (float)0.20525;
                follow_label.h = (float)0.060000002;
                // This second assignment replaces the ftop + 0.0675 set a few lines above, so the
                // label's y ends up at ftop + 0.04125.
                follow_label.y = ftop + (float)0.04125;
            }
        }
    }
}
