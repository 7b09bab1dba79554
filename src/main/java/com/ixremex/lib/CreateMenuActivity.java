package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.bravivex.lib.BitmapTexture;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.GLSurf;
import com.bravivex.lib.TextObject;
import com.bravivex.lib.TextureObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// A new menu item of a venue drawn with GLCreateMenu: name, details, type and price over a picture
// or colour; "post" sends the picture with the item. Opened by CafeActivity with userid, venueid, lat,
// lng, camera, service_charge_rate, govt_tax_rate, currency and no_decimal_pre.
public class CreateMenuActivity extends baseActivity {
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int REQUEST_PICK_CAMERA = 2;
	private static final String[] menu_types = { "FOOD", "DRINK", "DESERT", "PACKAGE", "MIX", "FRUIT" };
	private GLSurf mGLView = null;
	private GLCreateMenu mRenderer = null;
	private String userid = "";
	private String venueid = "";
	private boolean posting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_event);
		actionBar.setSubtitle("New Menu");

		mGLView = new GLSurf(this);
		mRenderer = new GLCreateMenu(this);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			userid = extras.getString("userid", "");
			venueid = extras.getString("venueid", "");
			mRenderer.service_charge_rate = extras.getFloat("service_charge_rate", 0f);
			mRenderer.govt_tax_rate = extras.getFloat("govt_tax_rate", 0f);
			mRenderer.currency = extras.getString("currency", "RM");
			mRenderer.no_decimal_pre = extras.getBoolean("no_decimal_pre", false);
		}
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

	private void edit_text(final String key) {
		final EditText input = new EditText(this);
		String title;
		if (key.equals("set_price")) {
			title = "Price (" + mRenderer.currency + ")";
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			input.setText(String.valueOf(mRenderer.price_unit));
		} else if (key.equals("menu_name")) {
			title = "Menu name";
			input.setText(mRenderer.menu_name);
		} else {
			title = "Details";
			input.setText(mRenderer.menu_desc);
		}
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = input.getText().toString();
						if (key.equals("set_price")) {
							try {
								mRenderer.price_unit = Float.valueOf(text);
							} catch (NumberFormatException e) {
								showMsg("Please enter a price");
							}
						} else if (key.equals("menu_name"))
							mRenderer.menu_name = text;
						else
							mRenderer.menu_desc = text;
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	@Override
	protected void activity_handleMessage(Message msg) {
		switch (msg.what) {
			case 330: {	// a texture touched
				TextureObject tx = (TextureObject) msg.obj;
				if (tx.id.equals("set_price"))
					edit_text(tx.id);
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
					if (mRenderer.menu_name.length() == 0 || mRenderer.price_unit <= 0f)
						showMsg("Please enter the menu name and price");
					else if (!posting) {
						posting = true;
						mRenderer.Snapshot = true;
					}
				} else if (tx.id.startsWith("starleft_"))	// half a star more
					mRenderer.rating = Integer.valueOf(tx.id.substring(9)) + 0.5f;
				else if (tx.id.startsWith("starright_"))
					mRenderer.rating = Integer.valueOf(tx.id.substring(10)) + 1f;
				else if (tx.id.startsWith("backgnd_")) {	// a background colour
					TextureObject bg = (TextureObject) mRenderer.sceneSprite.texture_list.get("menu_backgnd");
					if (bg != null && tx.color != null)
						bg.color = tx.color.clone();
				}
				break;
			}
			case 331: {	// a text touched
				TextObject text = (TextObject) msg.obj;
				if (text.key.equals("menu_type")) {
					new AlertDialog.Builder(this)
							.setTitle("Type")
							.setItems(menu_types, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mRenderer.menu_type = menu_types[which];
								}
							})
							.show();
				} else if (text.key.equals("menu_name") || text.key.equals("menu_desc"))
					edit_text(text.key);
				break;
			}
			case 920:	// the picture of the item
				post_menu((Bitmap) msg.obj);
				break;
		}
	}

	// the picture goes up with the item's fields, as MenuItemFragment sends a new item
	private void post_menu(Bitmap picture) {
		try {
			File file = new File(BravivexApplication.get_external_path(), "menu_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			String str = "venueid=" + URLEncoder.encode(venueid, "UTF-8");
			str += "&userid=" + URLEncoder.encode(userid, "UTF-8");
			str += "&menuname=" + URLEncoder.encode(mRenderer.menu_name, "UTF-8");
			str += "&price_unit=" + URLEncoder.encode(String.valueOf(mRenderer.price_unit), "UTF-8");
			str += "&def_quantity=1";
			str += "&menu_type=" + URLEncoder.encode(mRenderer.menu_type, "UTF-8");
			str += "&sub_category=" + URLEncoder.encode(mRenderer.sub_category, "UTF-8");
			str += "&menu_desc=" + URLEncoder.encode(mRenderer.menu_desc, "UTF-8");
			str += "&share=1";
			Intent i = new Intent(this, UploadService.class);
			i.putExtra("querystr", str);
			i.putExtra("svr_url", "bravivex/upload_menuitem.php?");
			i.putExtra("filename", file.getAbsolutePath());
			startService(i);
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
				if (bmp != null) {
					BitmapTexture btexture = new BitmapTexture(null, "");
					btexture.bmp = bmp;
					btexture.mode = 5;
					btexture.z_order = -1;
					btexture.visible = true;
					btexture.resource_file = false;
					btexture.filename = "menu_backgnd";
					btexture.ServiceID = "menu_backgnd";
					btexture.reinit = false;
					mRenderer._mutex.lock();
					mRenderer.bitmap_list.add(btexture);
					mRenderer._mutex.unlock();
				}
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
