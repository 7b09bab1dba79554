/*
 * Edits a speaker (name, detail, expertise and image) and sends it to the server, either as a new
 * record or as an update when a JSON record comes in through the "json" extra. The three text
 * fields feed live preview labels through set_event_description. An image from the gallery, the
 * camera or the record's URL is shown in a GPUImageView, where a filter can be chosen and tuned
 * with the seek bar. The create menu item checks the input, calls ChkServer.create_new_speaker,
 * and, when the image has changed, posts a save two seconds later that renders the filtered image
 * and hands it to UploadService. An "IMG_PROFILE" broadcast or message 120 closes the screen.
 */
package com.ixremex.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateSpeakerActivity extends baseActivity implements SeekBar.OnSeekBarChangeListener {


	private String nearby_svr = "https://www.server.example/";

	/**
	 * Does the server calls, shows messages and supplies the query string for uploads; its handler
	 * is mUpdateHandler.
	 */
	private ChkServer chkserver;
	
	/**
	 * ll holds the preview labels that set_event_description fills.
	 */
	protected LinearLayout ll,locationl; 


	private String speaker_name="";

    private String speaker_detail="";

    /**
     * Sent with each create or update; stays "PRIVATE" unless the incoming record sets
     * speaker_status.
     */
    private String speaker_status="PRIVATE";

	private String userid="";
    private String venueid="";

	private String backgnd_url="";

	/**
	 * Record id from the incoming JSON; when it is not empty the menu item reads "Save" and the id
	 * goes with the request.
	 */
	private String idno="";

    /**
     * True once any image has been loaded; the create action is refused until then.
     */
    private boolean image_selected = false;
    private MenuItem create_event_item=null;
	
	public CreateSpeakerActivity() {
		super();
	}

    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_PICK_CAMERA = 2;


    protected GPUImageView mGPUImageView;
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;

	/**
	 * True when the shown image is new or has been filtered and so must be uploaded; it decides
	 * whether saveImage is scheduled and is passed to create_new_speaker.
	 */
	protected boolean back_gnd_img = false;

	protected String speaker_category = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_speaker);


		EditText etext1 = (EditText) findViewById(R.id.speaker_name);
		// All three callbacks copy the text, so beforeTextChanged briefly stores the old text, but
		// onTextChanged and afterTextChanged then store the new text, leaving the field current.
		etext1.addTextChangedListener(new TextWatcher() {


			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				speaker_name = arg0.toString();
				set_event_description();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				speaker_name = arg0.toString();
				set_event_description();
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				speaker_name = arg0.toString();
				set_event_description();

			}
		});


		/* details */

		etext1 = (EditText) findViewById(R.id.speaker_detail);
		etext1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				speaker_detail = arg0.toString();
                set_event_description();
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				speaker_detail = arg0.toString();
                set_event_description();
			}

			@Override
			public void afterTextChanged(Editable arg0) {
                speaker_detail = arg0.toString();
                set_event_description();

			}
		});


        /* category */

        etext1 = (EditText) findViewById(R.id.speaker_category);
        etext1.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                speaker_category = arg0.toString();
                set_event_description();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
                speaker_category = arg0.toString();
                set_event_description();
            }

            @Override
            public void afterTextChanged(Editable arg0) {
                speaker_category = arg0.toString();
                set_event_description();

            }
        });


		final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		ll = (LinearLayout) findViewById(R.id.txt_layout);
		locationl = (LinearLayout) findViewById(R.id.location_layer);
        mGPUImageView = (GPUImageView) findViewById(R.id.gpuimage);

		Bundle extras=this.getIntent().getExtras();
		
		if(extras!=null)
		{
			String s=extras.getString("json","");
			// Fields that are JSON null are left empty, so the previews show their placeholders.
			if(s.length()>0)
			{
				try {
					JSONObject jo=new JSONObject(s);

                    idno=jo.optString("id");
                    backgnd_url=jo.optString("url_link");

					if(!jo.isNull("details")) {
                        speaker_detail = jo.optString("details");
                    }
					if(!jo.isNull("speaker_name")) {
                        speaker_name = jo.optString("speaker_name");
                    }
					if(!jo.isNull("speaker_expertise")) {
                        speaker_category = jo.optString("speaker_expertise");
                    }
					if(!jo.isNull("speaker_status")) {
                        speaker_status = jo.optString("speaker_status");
                    }

				}
				catch(JSONException e){
					
				}
				
			}
			userid=extras.getString("userid","");
            venueid=extras.getString("venueid","");

			TextView tv;
            tv=(TextView)findViewById(R.id.speaker_name);
            tv.setText(speaker_name);
			tv=(TextView)findViewById(R.id.speaker_detail);
            tv.setText(speaker_detail);
            tv=(TextView)findViewById(R.id.speaker_category);
            tv.setText(speaker_category);


			chkserver = new ChkServer(this,nearby_svr,"apps");
			chkserver.mHandler = mUpdateHandler;

			// Only acts if the menu item already exists; otherwise onPrepareOptionsMenu sets the
			// title.
			if(idno.length()>0 && this.create_event_item!=null) {
                create_event_item.setTitle("Update");
            }
			final SeekBar sbar = (SeekBar)findViewById(R.id.seekBar);
			sbar.setOnSeekBarChangeListener(this);

			if(backgnd_url.length()>0) {
                image_selected = true;
                // An existing image URL is loaded, and back_gnd_img is then cleared so an
                // unchanged stored image is not uploaded again; moving the seek bar sets it back.
                handleImage(Uri.parse(backgnd_url));
				back_gnd_img=false;
			}
		}



		set_event_description();



	}



	/**
	 * Each preview label shows its field's text, or the placeholder "Name", "Detail" or
	 * "Expertise" when the field is empty.
	 */
	void set_event_description()  {
		TextView desc_txt;
		if(speaker_name.length()==0) {
            desc_txt = (TextView) ll.findViewById(R.id.speaker_name_d);
            desc_txt.setText("Name");
        }
		else {
			desc_txt = (TextView) ll.findViewById(R.id.speaker_name_d);
            desc_txt.setText(speaker_name);
		}
		if(speaker_detail.length()==0) {
            desc_txt = (TextView) ll.findViewById(R.id.speaker_desc_d);
            desc_txt.setText("Detail");
        }
		else {
            desc_txt = (TextView) ll.findViewById(R.id.speaker_desc_d);
            desc_txt.setText(speaker_detail);
		}
        if(speaker_category.length()==0) {
            desc_txt = (TextView) ll.findViewById(R.id.speaker_category_d);
            desc_txt.setText("Expertise");
        }
        else {
            desc_txt = (TextView) ll.findViewById(R.id.speaker_category_d);
            desc_txt.setText(speaker_category);
        }

		return;
	}


	protected void hideSoftKeyboard(EditText ed) {
	    // TYPE_NULL stops the field from bringing the soft keyboard back before it is hidden.
	    ed.setInputType(InputType.TYPE_NULL);
	    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
	}
	
	protected void activity_handleMessage(Message msg) {
		
		try {
           if(msg.what==120) {
                finish();
            }

		}
		catch(Exception e) {

		}
	}

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d("WW","Activity Result="+String.valueOf(requestCode)+" result="+String.valueOf(resultCode));
        // Gallery and camera results both give an image URI to handleImage; canceled results are
        // ignored, and other request codes go to the superclass.
        switch (requestCode) {
            case REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK) {
                    handleImage(data.getData());
                }
                break;
            case REQUEST_PICK_CAMERA:
                if (resultCode == RESULT_OK) {
                    handleImage(data.getData());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


	private void saveImage() {
		chkserver.showMsg("Saving image...wait!");
		// The file name is the current millisecond count plus ".png", so each save gets a new
		// name.
		final String fileName = System.currentTimeMillis() + ".png";

        // The upload intent goes with the rendered image to saveToPictures; it carries ChkServer's
        // query string, the server script path and upload id 100.
        final Intent i=new Intent(this,UploadService.class);

        i.putExtra("querystr",chkserver.querystr);
        i.putExtra("svr_url","apps/sc_functions.php?");
        i.putExtra("id",100);
        i.putExtra("delete",true);
        i.putExtra("title","Template Image...");

		GPUImageFilterTools.saveToPictures(mGPUImageView, fileName, i, mUpdateHandler);

	}

	@Override
	public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser){
		// With no filter chosen there is no adjuster, so only a re-render happens.
		if(mFilterAdjuster != null){
			mFilterAdjuster.adjust(progress);
		}
        mGPUImageView.requestRender();
        // Tuning a filter on a loaded image marks it as changed so it will be uploaded.
        if(image_selected) {
            back_gnd_img = true;
        }
	}



	@Override
	public void onStartTrackingTouch(final SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(final SeekBar seekBar) {

	}

    /**
     * Delays saveImage after a create request; see SavingHandler.
     */
    private SavingHandler mSavingHandler = new SavingHandler();

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is only registered while the
        // activity is in the foreground.
        this.unregisterReceiver(dataUpdateReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created once and registered again on each resume.
        if(dataUpdateReceiver==null)dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("IMG_PROFILE");
        registerReceiver(dataUpdateReceiver, intentFilter);
    }

    private class DataUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("IMG_PROFILE"))
            {
                // Taken as the signal that the image upload finished; the screen closes.
                chkserver.showMsg("Image profile uploaded ... done!");
                finish();
            }
        }
    }
    private DataUpdateReceiver dataUpdateReceiver = null;

    /**
     * Shows the image square (ratio 1) and scaled to fit inside the view, then marks it as
     * selected and changed.
     */
    private void handleImage(final Uri selectedImage) {
        Log.d("WW","handleImage");
        float ratio = 1.f;

        mGPUImageView = (GPUImageView) findViewById(R.id.gpuimage);
        mGPUImageView.setRatio(ratio);
        mGPUImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        findViewById(R.id.gpuimage).setVisibility(View.VISIBLE);


        if(mGPUImageView != null) {
            // file: URIs are loaded through a File from the path; other schemes go through the
            // URI.
            if ("file".equals(selectedImage.getScheme())) {
                Log.d("D","setImage...1");
                // When a changed image is already shown, the GPU copy is deleted before the new
                // one is set.
                if(back_gnd_img) {
                    mGPUImageView.getGPUImage().deleteImage();
                }
                mGPUImageView.setImage(new File(selectedImage.getPath()));
                Log.d("D","setImage....2");
            } else {
                Log.d("D","setImage");
                if(back_gnd_img) {
                    mGPUImageView.getGPUImage().deleteImage();
                }
                mGPUImageView.setImage(selectedImage);
                Log.d("D","setImage done");
            }

        }

        back_gnd_img = true;
        image_selected=true;
    }

    public Bitmap getBitmapFromView(View view) {
        // UNSPECIFIED sizing gives the view its natural size; it is then laid out at 0,0 at that
        // size and drawn into an ARGB_8888 bitmap of the same size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);
        return returnedBitmap;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Going back returns RESULT_OK with an empty "obj" extra.
            Intent i = new Intent().putExtra("obj", "");
            setResult(RESULT_OK, i);
            finish();
            return true;
        } else if (id == R.id.create_id) {
            // Checks run in order: image, name, detail; expertise may be empty. A failed check
            // shows a message and sends nothing.
            if(!image_selected) {
                chkserver.showMsg("Pls select speaker image");
                return super.onOptionsItemSelected(item);
            }
            EditText etxt = (EditText)findViewById(R.id.speaker_name);
            speaker_name = etxt.getText().toString();
            etxt = (EditText)findViewById(R.id.speaker_detail);
            speaker_detail = etxt.getText().toString();
            etxt = (EditText)findViewById(R.id.speaker_category);
            speaker_category = etxt.getText().toString();
            Log.d("SC","speaker_name:"+speaker_name);
            Log.d("SC","speaker_detail:"+speaker_detail);
            if(speaker_name.length()==0) {
                chkserver.showMsg("Pls enter speaker name!");
                return super.onOptionsItemSelected(item);
            }
            if(speaker_detail.length()==0) {
                chkserver.showMsg("Pls enter speaker details!");
                return super.onOptionsItemSelected(item);
            }
            // Disabled so another tap cannot send the same request twice.
            create_event_item.setEnabled(false);
            chkserver.create_new_speaker(venueid, userid, speaker_name, speaker_detail,speaker_category, speaker_status,idno,back_gnd_img);

            if(back_gnd_img) {
                // The save is posted 2000 ms after the create request, only when the image
                // changed.
                mSavingHandler.sleep(2000);
            }
            return super.onOptionsItemSelected(item);
        } else if(id==R.id.theme_img) {

            final Intent pickIntent = new Intent(Intent.ACTION_PICK);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, REQUEST_PICK_IMAGE);
        }
        else if(id==R.id.camera_img) {
            Intent i = new Intent(this,ActivityCamera2.class);
            // ActivityCamera2 returns its picture under REQUEST_PICK_CAMERA, handled like a
            // gallery pick.
            i.putExtra("camera",true);
            startActivityForResult(i,REQUEST_PICK_CAMERA);
        }
        else if(id==R.id.filter_id) {
            GPUImageFilterTools.showDialog(this, new GPUImageFilterTools.OnGpuImageFilterChosenListener() {

                @Override
                public void onGpuImageFilterChosenListener(final GPUImageFilter filter) {
                    switchFilterTo(filter);
                    mGPUImageView.requestRender();
                }

            });

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_template, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps a reference to the create item so onCreate and the create action can change it.
        create_event_item = menu.findItem(R.id.create_id);
        if(idno.length()>0) {
            create_event_item.setTitle("Save");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void switchFilterTo(final GPUImageFilter filter) {
        // A filter of the same class as the current one is ignored, so the current adjuster and
        // its settings are kept.
        if (mFilter == null
                || (filter != null && !mFilter.getClass().equals(filter.getClass()))) {
            mFilter = filter;
            mGPUImageView.setFilter(mFilter);
           // A new adjuster comes with each new filter so the seek bar tunes the filter on screen.
           mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
        }


    }

    /**
     * Created with the activity, so it runs on the looper of the thread that builds the activity;
     * each message calls saveImage.
     */
    class SavingHandler extends Handler {

        @Override
        public void handleMessage(final Message msg) {
            saveImage();
        }

        public void sleep(final long delayMillis) {
            // Any save still pending is dropped first, so repeated requests within the delay give
            // one save.
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }


}
