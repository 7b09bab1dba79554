/*
 * Draws a qibla compass screen on top of GLRenderer. Each frame, child_update adds time_span to a
 * counter, posts message 350 to mMsgHandler once 100 has built up, and then lays out and updates
 * the QiblatCompas object. gen_Location renders printable ASCII glyphs into a 1024x1024 atlas,
 * stores each glyph's rectangle in tm's FontChar entries, saves the atlas as location.png and
 * queues it as texture "font_seed". Draw later points tm.texturenr at that texture. init_texture
 * and reset_param queue sprites and text into bitmap_list and tm, and onPause drops the compass
 * until reset_param builds a new one.
 */
package com.ixremex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.FontChar;
import com.bravivex.lib.GLRenderer;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.TextManager;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GLQiblat extends GLRenderer {

  /**
   * Stays null until reset_param creates it, and onPause sets it back to null; UpdateQiblat and
   * child_update both return early while it is null.
   */
  public QiblatCompas qiblatcompass = null;

  /**
   * Holds the time_span accumulated since child_update last posted message 350; it is reset to 0
   * each time it reaches 100.
   */
  float time_lapse = 0;

  /**
   * Becomes the initial text of the "location" text object when init_texture runs.
   */
  public String locality = "";

  public GLQiblat(Context context) {
    super(context);
  }

  /**
   * Copies the current screen size and the scene's texture list into the compass on every call, so
   * resizes and reloaded textures reach it before Update. Worked centering: with overall_scale
   * 0.75, wpix 400 and a screen width of 800, x_pos = (1 - 0.75*400/800)/2 = (1 - 0.375)/2 =
   * 0.3125 of the screen width.
   */
  void UpdateQiblat(TextManager tm, long time_span) {
    if (qiblatcompass == null)
      return;

    qiblatcompass.mScreenHeight = mScreenHeight;
    qiblatcompass.mScreenWidth = mScreenWidth;
    qiblatcompass.texture_list = sceneSprite.texture_list;
    qiblatcompass.overall_scale = 0.75f;
    qiblatcompass.top_margin = 0.38f;
    // center the compass horizontally
    qiblatcompass.x_pos = (1.0f -
        (qiblatcompass.overall_scale * qiblatcompass.wpix / mScreenWidth)) / 2;
    qiblatcompass.Update(tm, time_span);
  }
  @Override
  public void onPause() {

    // With the compass gone, child_update and UpdateQiblat do nothing until reset_param assigns a
    // new QiblatCompas.
    qiblatcompass = null;
  }
  @Override
  protected void child_update(long time, long time_span) {
    if (qiblatcompass == null)
      return;

    time_lapse += time_span;

    // Any remainder past 100 is discarded, not carried over: spans of 40, 40 and 40 reach 120,
    // post one message and restart the counter at 0 rather than 20.
    if (time_lapse >= 100) {

      time_lapse = 0;

      Message msg = new Message();
      msg.what = 350;
      mMsgHandler.sendMessage(msg);
    }

    UpdateQiblat(tm, time_span);
  }
  /**
   * Builds the glyph atlas on the CPU, writes it to external storage and only queues a hidden
   * texture entry. tm keeps drawing with its old texture until Draw finds "font_seed" loaded and
   * switches tm over.
   */
  public void gen_Location() {

    int dynamic_texture_size = 1024;

    Bitmap seed_bitmap = Bitmap.createBitmap(dynamic_texture_size,
        dynamic_texture_size, Bitmap.Config.ARGB_8888);
    Canvas c_seed = new Canvas(seed_bitmap);
    //go through all the fonts then draw it...

    Typeface font_Typeface = Typeface.createFromAsset(
        mContext.getResources().getAssets(), "Fonts/PTF75F.ttf");

    float tx = 0;
    float ty = 1;

    // tm is built from the raw verdana80 resource only if it is still null. Both branches then set
    // the atlas size to the 1024 bitmap, turn spacing off and raise texture_reinit so that Draw
    // rebinds tm's texture.
    if (tm_created == false) {
      if (tm == null) {
        InputStream in = mContext.getResources().openRawResource(
            com.bravivex.lib.R.raw.verdana80);
        tm = new TextManager(true, in);
      }
      tm.texture_w = seed_bitmap.getWidth();
      tm.texture_h = seed_bitmap.getHeight();
      tm.spacing_enabled = false;
      tm.texturenr = 0;
      texture_reinit = true;
      tm_created = true;
    }
    else {
      tm.texture_w = seed_bitmap.getWidth();
      tm.texture_h = seed_bitmap.getHeight();
      tm.spacing_enabled = false;
      tm.texturenr = 0;
      texture_reinit = true;
    }

    tm.mScreenWidth = mScreenWidth;
    tm.mScreenHeight = mScreenHeight;
    tm.setUniformscale(1f);

    JSONArray nfonts_JSONArray = new JSONArray();

    float test_font_size = 56;
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.WHITE);
    paint.setTextSize(test_font_size);
    paint.setShadowLayer(5f, 2f, 2f, Color.rgb(15, 15, 15));
    paint.setTypeface(font_Typeface);

    int max_str_length = 200;

    // Covers printable ASCII, 32 through 126. tm.CharFonts is keyed by the decimal code as a
    // string, for example "65" for 'A', and a code with no entry is skipped without using any
    // atlas space.
    for (int tc = 32; tc <= 126; tc++) {
      FontChar f = (FontChar) tm.CharFonts.get(String.valueOf(tc));
      if (f == null)
        continue;

      String test_str = String.format("%c", tc);
      StaticLayout test_layout = new StaticLayout(test_str, paint,
          max_str_length, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

      // save and restore keep each translate from adding onto the next glyph's origin.
      c_seed.save();
      c_seed.translate(tx, ty);
      test_layout.draw(c_seed);
      c_seed.restore();

      float ht = test_layout.getHeight();
      float wd = test_layout.getLineWidth(0);

      f.x = tx;
      f.y = ty;
      // The space and the apostrophe get their rectangle's top moved down and their height cut by
      // the same amount, 7 and 11 pixels, so the sampled area starts lower and is shorter.
      if (test_str.equals(" ")) {
        f.y += 7;
        ht -= 7;
      }

      if (test_str.equals("'")) {
        f.y += 11;
        ht -= 11;
      }

      // The rectangle is padded 3 pixels past the line width, while the pen below moves on by line
      // width plus 11. That leaves 8 clear pixels between neighbouring rectangles on a row.
      f.width = wd + 3;
      f.height = ht;

      f.xoffset = 0;
      f.yoffset = 0;

      // Mirrors each rectangle into nfonts_JSONArray with the same fields and the decimal char
      // code. A JSONException is ignored, which leaves that glyph out of the array but keeps its
      // FontChar values.
      try {
        JSONObject obj = new JSONObject();
        obj.put("x", f.x);
        obj.put("y", f.y);
        obj.put("h", f.height);
        obj.put("w", f.width);
        obj.put("xoffset", f.xoffset);
        obj.put("yoffset", f.yoffset);
        obj.put("char", String.valueOf(tc));
        nfonts_JSONArray.put(obj);
      }
      catch (JSONException e) {
      }

      tx += test_layout.getLineWidth(0) + 11f;

      // wrap to the next row when close to the right edge
      if ((seed_bitmap.getWidth() - tx) < 60) {
        // The new row's offset comes from the height of the glyph that triggered the wrap, plus 3.
        // Wrapped rows start at x 4, while the first row starts at 0. For example, tx 970 on the
        // 1024 width leaves 54, which is under 60, so it wraps.
        ty += (int)ht + 3;
        tx = 4;
      }

    }

    tm.texture_w = seed_bitmap.getWidth();
    tm.texture_h = seed_bitmap.getHeight();

    int real_hh = 0;

    Log.d("real_hh", "hh:" + real_hh);

  // An IOException from writing location.png is caught and ignored, and the texture entry below is
  // queued either way.
  File storedImage = BravivexApplication.get_external_path();
  String seed_location_filename_and_path = "location.png";

  File seed_file = new File(storedImage,
      seed_location_filename_and_path);

  FileOutputStream fOut;

  try {
    fOut = new FileOutputStream(seed_file);
    seed_bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);

    fOut.flush();

    fOut.close();

  }
  catch (IOException e) {
  }
  // Hidden, covering the whole 1024 square, with replace_texture and reload set. Draw finds it by
  // the ServiceID "font_seed" in sceneSprite.texture_list to get its texture number.
  BitmapTexture seed_tmp_texture = new BitmapTexture(null, "");

  seed_tmp_texture.s_x = 0;

  seed_tmp_texture.s_y = 0;

  seed_tmp_texture.s_w = dynamic_texture_size;

  seed_tmp_texture.s_h = dynamic_texture_size;

  seed_tmp_texture.color = new float[] { 0.9f, 0.9f, 0.9f, 0.9f };

  seed_tmp_texture.mode = 5;

  seed_tmp_texture.z_order = 2;

  seed_tmp_texture.visible = false;

  seed_tmp_texture.reload = true;

  seed_tmp_texture.texture_index = 0;

  seed_tmp_texture.resource_file = false;

  seed_tmp_texture.replace_texture = true;

  seed_tmp_texture.filename = seed_location_filename_and_path;

  seed_tmp_texture.ServiceID = "font_seed";

  seed_tmp_texture.touch_filtered = false;

  bitmap_list.add(seed_tmp_texture);

  }
  @Override
  public void Draw(float[] normalProjection, long time, long time_span) {
    // Repeats every frame while texture_reinit is set. Once "font_seed" shows up in the scene's
    // texture list, tm switches to its texture number and the flag is cleared, so the lookup
    // stops.
    if (texture_reinit == true) {
      TextureObject find = (TextureObject)sceneSprite.texture_list
                               .get("font_seed");
      if (find != null) {
        texture_reinit = false;
        int temp_tm_numeric_texturenr = tm.texturenr;

        // reuse the generated font texture for the text manager
        tm.texturenr = find.texturenr;
        Log.d("actif",
            "tm_numeric:texturenr:" +
            tm.texturenr + " texturenr:" + temp_tm_numeric_texturenr);
      }
    }
  }
  @Override
  protected void init_texture() {
    // tm_created is only set by gen_Location, so the text objects are registered only if the atlas
    // was generated before this runs. The sprites after this block are queued in every case.
    if (tm_created == true) {
      tm.xoffset = 0;

      TextObject to_day = new TextObject("0",
          new float[] { 0.95f, 0.15f, 0.0f, 0.75f });
      to_day.z_order = 4;
      to_day.visible = true;
      tm.addText("to_day", to_day);

      TextObject day_label = new TextObject("days",
          new float[] { 0.0f, 0.0f, 0.0f, 0.75f });
      day_label.z_order = 4;
      day_label.visible = true;
      tm.addText("day_label", day_label);

      TextObject location = new TextObject(locality,
          new float[] { 0.65f, 0.65f, 0.65f, 0.65f });
      // visible is not set for this object, unlike every other text object added here.
      location.z_order = 2;

      tm.addText("location", location);

      TextObject imp_date_desc = new TextObject("0",
          new float[] { 0.75f, 0.25f, 0.0f, 0.75f });
      imp_date_desc.z_order = 4;
      imp_date_desc.visible = true;
      tm.addText("imp_date_desc", imp_date_desc);

      TextObject imp_date_date = new TextObject("",
          new float[] { 0.0f, 0.0f, 0.0f, 0.75f });
      imp_date_date.z_order = 4;
      imp_date_date.visible = true;
      tm.addText("imp_date_date", imp_date_date);

      TextObject lock_setting_label = new TextObject("",
          new float[] { 0.0f, 0.0f, 0.0f, 1.0f });
      lock_setting_label.z_order = 4;
      lock_setting_label.visible = true;
      tm.addText("lock_setting_label", lock_setting_label);

      TextObject hour_format_label = new TextObject("12",
          new float[] { 0.0f, 0.0f, 0.0f, 1.0f });
      hour_format_label.z_order = 4;
      hour_format_label.visible = true;
      tm.addText("hour_format_label", hour_format_label);

    }

    float scale = 1.0f;

    // Compass dial: a 400 by 400 source region of the "compass" file, drawn at z_order 1 so the
    // direction, degree and pointer sprites at z_order 2 and 3 layer above it.
    BitmapTexture compass_tmp_texture = new BitmapTexture(null, "");

    compass_tmp_texture.s_x = 0;

    compass_tmp_texture.s_y = 0;

    compass_tmp_texture.s_w = 400F * scale;

    compass_tmp_texture.s_h = 400F * scale;

    compass_tmp_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

    compass_tmp_texture.mode = 5;

    compass_tmp_texture.texture_index = 0;

    compass_tmp_texture.z_order = 1;

    compass_tmp_texture.visible = true;

    compass_tmp_texture.filename = "compass";

    compass_tmp_texture.ServiceID = "compass";

    compass_tmp_texture.touch_filtered = false;

    bitmap_list.add(compass_tmp_texture);

    // Two sprites share the same source rectangle and differ only in green shade, under the IDs
    // "compass_direction" and "compass_direction_child". The x and y are written as sums: 292+216
    // gives 508 and 92+204 gives 296.
    BitmapTexture static_tmp_texture = new BitmapTexture(null, "");

    static_tmp_texture.s_x = 292F + 216F;

    static_tmp_texture.s_y = 92F + 204F;

    static_tmp_texture.s_w = 91F;

    static_tmp_texture.s_h = 300F;

    static_tmp_texture.color = new float[] { 0.0f, 0.95f, 0.0f, 0.75f };

    static_tmp_texture.mode = 3;

    static_tmp_texture.texture_index = 0;

    static_tmp_texture.z_order = 2;

    static_tmp_texture.visible = true;

    static_tmp_texture.ServiceID = "compass_direction";

    bitmap_list.add(static_tmp_texture);

    static_tmp_texture = new BitmapTexture(null, "");

    static_tmp_texture.s_x = 292F + 216F;

    static_tmp_texture.s_y = 92F + 204F;

    static_tmp_texture.s_w = 91F;

    static_tmp_texture.s_h = 300F;

    static_tmp_texture.color = new float[] { 0.0f, 0.65f, 0.0f, 0.75f };

    static_tmp_texture.mode = 3;

    static_tmp_texture.texture_index = 0;

    static_tmp_texture.z_order = 2;

    static_tmp_texture.visible = true;

    static_tmp_texture.ServiceID = "compass_direction_child";

    bitmap_list.add(static_tmp_texture);

    // "degree", "degree2", "distance_back" and "direction_back" all take the same 23,129,205,192
    // source rectangle and differ in colour, ID and z_order. direction_back is at 2 and the rest
    // at 3.
    BitmapTexture degree_texture = new BitmapTexture(null, "");

    degree_texture.s_x = 23F;

    degree_texture.s_y = 129F;

    degree_texture.s_w = 205F;

    degree_texture.s_h = 192F;

    degree_texture.color = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

    degree_texture.mode = 3;

    degree_texture.texture_index = 0;

    degree_texture.z_order = 3;

    degree_texture.visible = true;

    degree_texture.ServiceID = "degree";

    bitmap_list.add(degree_texture);

    degree_texture = new BitmapTexture(null, "");

    degree_texture.s_x = 23F;

    degree_texture.s_y = 129F;

    degree_texture.s_w = 205F;

    degree_texture.s_h = 192F;

    degree_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

    degree_texture.mode = 3;

    degree_texture.texture_index = 0;

    degree_texture.z_order = 3;

    degree_texture.visible = true;

    degree_texture.ServiceID = "degree2";

    bitmap_list.add(degree_texture);

    BitmapTexture distance_texture = new BitmapTexture(null, "");

    distance_texture.s_x = 23F;

    distance_texture.s_y = 129F;

    distance_texture.s_w = 205F;

    distance_texture.s_h = 192F;

    distance_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

    distance_texture.mode = 3;

    distance_texture.texture_index = 0;

    distance_texture.z_order = 3;

    distance_texture.visible = true;

    distance_texture.ServiceID = "distance_back";

    bitmap_list.add(distance_texture);

    BitmapTexture direction_texture = new BitmapTexture(null, "");

    direction_texture.s_x = 23F;

    direction_texture.s_y = 129F;

    direction_texture.s_w = 205F;

    direction_texture.s_h = 192F;

    direction_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

    direction_texture.mode = 3;

    direction_texture.texture_index = 0;

    direction_texture.z_order = 2;

    direction_texture.visible = true;

    direction_texture.ServiceID = "direction_back";

    bitmap_list.add(direction_texture);

    BitmapTexture pointer_texture = new BitmapTexture(null, "");

    pointer_texture.s_x = 650;

    pointer_texture.s_y = 400;

    pointer_texture.s_w = 55F;

    pointer_texture.s_h = 160F;

    pointer_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

    pointer_texture.mode = 3;

    pointer_texture.texture_index = 0;

    pointer_texture.z_order = 2;

    pointer_texture.visible = true;

    pointer_texture.ServiceID = "compass_pointer";

    bitmap_list.add(pointer_texture);

    // The next and previous buttons start hidden and are touch filtered. They share one source
    // rectangle, and previous sets vert_mirror to show the same image mirrored.
    BitmapTexture next_tmp_texture = new BitmapTexture(null, "");

    next_tmp_texture.s_x = 556;

    next_tmp_texture.s_y = 200;

    next_tmp_texture.s_w = 98;

    next_tmp_texture.s_h = 90;

    next_tmp_texture.color = new float[] { 0.75f, 0.75f, 0.75f, 0.75f };

    next_tmp_texture.mode = 3;

    next_tmp_texture.texture_index = 0;

    next_tmp_texture.z_order = 2;

    next_tmp_texture.visible = false;

    next_tmp_texture.ServiceID = "next_item";

    next_tmp_texture.touch_filtered = true;

    next_tmp_texture.vert_mirror = false;

    bitmap_list.add(next_tmp_texture);

    BitmapTexture previous_tmp_texture = new BitmapTexture(null, "");

    previous_tmp_texture.s_x = 556;

    previous_tmp_texture.s_y = 200;

    previous_tmp_texture.s_w = 98;

    previous_tmp_texture.s_h = 90;

    previous_tmp_texture.color = new float[] { 0.75f, 0.75f, 0.75f, 0.75f };

    previous_tmp_texture.mode = 3;

    previous_tmp_texture.texture_index = 0;

    previous_tmp_texture.z_order = 2;

    previous_tmp_texture.visible = false;

    previous_tmp_texture.ServiceID = "previous_item";

    previous_tmp_texture.touch_filtered = true;

    previous_tmp_texture.vert_mirror = true;

    bitmap_list.add(previous_tmp_texture);

    // The preference "backgnd_img_1" names a file under the external path. If that file exists it
    // is decoded and added with x, y 0 and w, h 1 at z_order -1, drawing behind every other sprite
    // here.
    String nfiles = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("backgnd_img_1", "");

    boolean finds = false;
    if (nfiles.length() > 0) {
    File storedImage = BravivexApplication.get_external_path();

    if (storedImage.exists() == true) {

      if ((!storedImage.exists()) && (!storedImage.exists()))
        storedImage.mkdir();

      Log.d("packagename", storedImage.getAbsolutePath());

      String filename = nfiles;

      File stored_file = new File(storedImage, filename);

      if (stored_file.exists()) {
        finds = true;

        Bitmap stored_icon = BitmapFactory.decodeFile(
                 stored_file.getAbsolutePath());

        BitmapTexture icon_tmp_texture = new BitmapTexture(stored_icon, nfiles);

        icon_tmp_texture.y = 0.0f; // TOP

        icon_tmp_texture.x = 0; // Left

        icon_tmp_texture.w = 1f;

        icon_tmp_texture.h = 1f;

        icon_tmp_texture.mode = 1;

        icon_tmp_texture.z_order = -1;

        icon_tmp_texture.visible = true;

        icon_tmp_texture.ServiceID = "backgnd_img_1";

        icon_tmp_texture.touch_filtered = false;

        bitmap_list.add(icon_tmp_texture);

      }
    }
    }
    // Fallback background: a 600 by 600 region of "dubai_mosque" at 0.45 alpha. It is used when no
    // stored image was added, which covers an empty preference, a missing directory and a missing
    // file.
    if (finds == false) {
      BitmapTexture icon_tmp_texture = new BitmapTexture(null, "");

      icon_tmp_texture.s_x = 0;

      icon_tmp_texture.s_y = 0;

      icon_tmp_texture.s_w = 600;

      icon_tmp_texture.s_h = 600;

      icon_tmp_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 0.45f };

      icon_tmp_texture.mode = 5;

      icon_tmp_texture.texture_index = 0;

      icon_tmp_texture.z_order = -1;

      icon_tmp_texture.visible = true;

      icon_tmp_texture.filename = "dubai_mosque";

      icon_tmp_texture.ServiceID = "backgnd_img_1";

      icon_tmp_texture.touch_filtered = false;

      bitmap_list.add(icon_tmp_texture);
    }
  }
  /**
   * Creates a fresh compass, which lets updates run again after onPause. It then queues the
   * background with the same preference lookup and fallback as init_texture.
   */
  @Override
  protected void reset_param() {

    qiblatcompass = new QiblatCompas();

    String nfiles = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("backgnd_img_1", "");

    boolean finds = false;
    if (nfiles.length() > 0) {
      File storedImage = BravivexApplication.get_external_path();

      if (storedImage.exists() == true) {

        if ((!storedImage.exists()) && (!storedImage.exists()))
          storedImage.mkdir();

        Log.d("packagename", storedImage.getAbsolutePath());

        String filename = nfiles;

        File stored_file = new File(storedImage, filename);

        if (stored_file.exists()) {
          finds = true;

          Bitmap stored_icon = BitmapFactory.decodeFile(
              stored_file.getAbsolutePath());

          BitmapTexture icon_tmp_texture = new BitmapTexture(stored_icon,
              nfiles);

          icon_tmp_texture.y = 0.0f; // TOP

          icon_tmp_texture.x = 0; // Left

          icon_tmp_texture.w = 1f;

          icon_tmp_texture.h = 1f;

          icon_tmp_texture.mode = 1;

          icon_tmp_texture.z_order = -1;

          icon_tmp_texture.visible = true;

          icon_tmp_texture.ServiceID = "backgnd_img_1";

          icon_tmp_texture.touch_filtered = false;

          bitmap_list.add(icon_tmp_texture);

        }
      }
    }
    if (finds == false) {
      BitmapTexture icon_tmp_texture = new BitmapTexture(null, "");

      icon_tmp_texture.s_x = 0;

      icon_tmp_texture.s_y = 0;

      icon_tmp_texture.s_w = 600;

      icon_tmp_texture.s_h = 600;

      icon_tmp_texture.color = new float[] { 1.0f, 1.0f, 1.0f, 0.45f };

      icon_tmp_texture.mode = 5;

      icon_tmp_texture.texture_index = 0;

      icon_tmp_texture.z_order = -1;

      icon_tmp_texture.visible = true;

      icon_tmp_texture.filename = "dubai_mosque";

      icon_tmp_texture.ServiceID = "backgnd_img_1";

      icon_tmp_texture.touch_filtered = false;

      bitmap_list.add(icon_tmp_texture);
    }

  }
  /**
   * The override is empty, so no settings are reloaded here.
   */
  @Override
  protected void reloadsettings() {

  }
}
