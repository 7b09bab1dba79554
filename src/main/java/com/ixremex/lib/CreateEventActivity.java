package com.ixremex.lib;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;

// A new event poster of a venue drawn with GLCreateEvent: title, dates and details over a background
// picture or colour; "post" sends the poster with the event. Opened by CafeActivity with userid,
// venueid, lat, lng and camera (true: take the background picture first).
public class CreateEventActivity extends baseActivity {
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_PICK_CAMERA = 2;
	private GLSurf mGLView = null;
	private GLCreateEvent mRenderer = null;
	private String userid = "";
	private String venueid = "";
	private Calendar start_cal = Calendar.getInstance();
	private Calendar end_cal = Calendar.getInstance();
	private boolean posting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_event);
		actionBar.setSubtitle("New Event");
		end_cal.add(Calendar.HOUR_OF_DAY, 2);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			venueid = extras.getString("venueid", "");
		}
		mGLView = new GLSurf(this);
		mRenderer = new GLCreateEvent(this);
		mGLView.mRenderer = mRenderer;
		mGLView.setRenderer(mRenderer);
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		mRenderer.mMsgHandler = mUpdateHandler;
		((FrameLayout) findViewById(R.id.gl_frame)).addView(mGLView);

		if (extras != null && extras.getBoolean("camera", false))
			takePicture();
	}

	private void takePicture() {
		Intent intent = new Intent(this, ActivityCamera2.class);
		intent.putExtra("camera", true);
		startActivityForResult(intent, REQUEST_PICK_CAMERA);
	}

	// a line of text as a texture of the poster (event_title, event_date, event_desc)
	private void put_text(String id, String text, float size) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextSize(size);
		int w = Math.max(1, (int) paint.measureText(text));
		Bitmap bmp = Bitmap.createBitmap(w, (int) (size * 1.3f), Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawText(text, 0, size, paint);
		put_bitmap(id, bmp, 1, true);
	}

	private void put_bitmap(String id, Bitmap bmp, int z_order, boolean touch) {
		BitmapTexture btexture = new BitmapTexture(null, "");
		btexture.bmp = bmp;
		btexture.mode = 5;
		btexture.z_order = z_order;
		btexture.visible = true;
		btexture.resource_file = false;
		btexture.filename = id;
		btexture.ServiceID = id;
		btexture.touch_filtered = touch;
		btexture.reinit = false;
		mRenderer._mutex.lock();
		mRenderer.bitmap_list.add(btexture);
		mRenderer._mutex.unlock();
	}

	private String date_desc() {
		return String.format(Locale.ENGLISH, "%1$td/%1$tm/%1$tY %1$tH:%1$tM - %2$td/%2$tm/%2$tY %2$tH:%2$tM", start_cal, end_cal);
	}

	private void show_texts() {
		mRenderer.date_desc = date_desc();
		put_text("event_title", mRenderer.title.length() == 0 ? "Event title" : mRenderer.title, 64);
		put_text("event_date", mRenderer.date_desc, 40);
		put_text("event_desc", mRenderer.event_desc.length() == 0 ? "Details" : mRenderer.event_desc, 40);
	}

	private void edit_text(final String id) {
		final EditText input = new EditText(this);
		input.setText(id.equals("event_title") ? mRenderer.title : mRenderer.event_desc);
		new AlertDialog.Builder(this)
				.setTitle(id.equals("event_title") ? "Event title" : "Details")
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (id.equals("event_title"))
							mRenderer.title = input.getText().toString();
						else
							mRenderer.event_desc = input.getText().toString();
						show_texts();
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	private void pick_date(final Calendar cal) {
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				cal.set(year, month, day);
				show_texts();
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	private void pick_time(final Calendar cal) {
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hour, int minute) {
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				show_texts();
			}
		}, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		switch (msg.what) {
			case 200:	// the surface is ready: lay out the texts
				mRenderer.hh = mGLView.getHeight();
				mRenderer.title_h = 0.08f;
				mRenderer.date_h = 0.05f;
				mRenderer.desc_h = 0.05f;
				show_texts();
				break;
			case 330: {	// a texture touched
				TextureObject tx = (TextureObject) msg.obj;
				if (tx.id.equals("event_title") || tx.id.equals("event_desc"))
					edit_text(tx.id);
				else if (tx.id.equals("start") || tx.id.equals("start_date"))
					pick_date(start_cal);
				else if (tx.id.equals("start_time"))
					pick_time(start_cal);
				else if (tx.id.equals("end") || tx.id.equals("end_date"))
					pick_date(end_cal);
				else if (tx.id.equals("end_time"))
					pick_time(end_cal);
				else if (tx.id.equals("disp_mode"))
					mRenderer.display_mode = (mRenderer.display_mode + 1) % 3;
				else if (tx.id.equals("text_visible"))
					mRenderer.txt_visible = !mRenderer.txt_visible;
				else if (tx.id.equals("camera"))
					takePicture();
				else if (tx.id.equals("gallery")) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, REQUEST_PICK_IMAGE);
				} else if (tx.id.equals("post")) {
					if (mRenderer.title.length() == 0)
						showMsg("Please enter the event title");
					else if (!posting) {
						posting = true;
						mRenderer.Snapshot = true;
					}
				} else if (tx.id.startsWith("backgnd_")) {	// a background colour
					TextureObject bg = (TextureObject) mRenderer.sceneSprite.texture_list.get("event_backgnd");
					if (bg != null && tx.color != null)
						bg.color = tx.color.clone();
				}
				break;
			}
			case 920:	// the poster
				post_event((Bitmap) msg.obj);
				break;
		}
	}

	// the poster goes up with the event (UploadService), as the event fragments send an event
	private void post_event(Bitmap poster) {
		try {
			File file = new File(BravivexApplication.get_external_path(), "event_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			poster.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			String querystr = "venueid=" + URLEncoder.encode(venueid, "UTF-8");
			querystr += "&userid=" + URLEncoder.encode(userid, "UTF-8");
			querystr += "&event_name=" + URLEncoder.encode(mRenderer.title, "UTF-8");
			querystr += "&event_desc=" + URLEncoder.encode(mRenderer.event_desc, "UTF-8");
			querystr += "&start_date=" + URLEncoder.encode(String.format(Locale.ENGLISH, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:00", start_cal), "UTF-8");
			querystr += "&end_date=" + URLEncoder.encode(String.format(Locale.ENGLISH, "%1$tY-%1$tm-%1$td %1$tH:%1$tM:00", end_cal), "UTF-8");
			Intent intent = new Intent(this, UploadService.class);
			intent.putExtra("querystr", querystr);
			intent.putExtra("svr_url", "apps/upload_menuitem.php?");
			intent.putExtra("title", "Event");
			intent.putExtra("filename", file.getAbsolutePath());
			startService(intent);
			finish();
		} catch (UnsupportedEncodingException e) {
			posting = false;
		} catch (IOException e) {
			posting = false;
			showMsg("Saving failed");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == REQUEST_PICK_IMAGE || requestCode == REQUEST_PICK_CAMERA) && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			try {
				InputStream in = getContentResolver().openInputStream(uri);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
				in.close();
				if (bmp != null)
					put_bitmap("event_backgnd", bmp, -1, false);
			} catch (IOException e) {
				showMsg("Cannot read the picture");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
	}
}
