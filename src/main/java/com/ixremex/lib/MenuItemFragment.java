/*
 * Shows a dialog fragment for creating, editing or deleting one menu item of a venue, optionally
 * with a photo, and reports the outcome to a caller's Handler. The save and delete buttons copy
 * the form into the public fields, show a progress dialog and run SaveVenueTask, which posts the
 * fields to the server and, on a non-empty JSON reply, sends message 100 to UpdateHandler. If a
 * cropped photo is pending, message 100 hands the fixed temp PNG to UploadService and message 101
 * follows; otherwise message 100 closes the dialog at once. A direct close or a started upload
 * ends with a message whose what is save_id and whose obj is ll, carrying an order bundle when
 * bsimple or no_image is set. Photos come from the camera or gallery, pass through an external
 * crop activity, and are downscaled and turned upright by the static bitmap helpers.
 */
package com.ixremex.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.bravivex.lib.BravivexApplication;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers set the public fields (ids, name, price, flags, mHandler, jsonobj, ll) before the dialog
 * is shown. onCreateView reads them to fill the form, and the save paths write the edited values
 * back into them.
 */
public class MenuItemFragment extends DialogFragment {
	/**
	 * An empty Menuname marks a new item: the title becomes "New menu" and the delete button is
	 * hidden. menu_type holds one of the category strings taken from the radio group.
	 */
	public String Menuname="", menu_type="";
	/**
	 * Caller's handler. It receives a Message with what=save_id and obj=ll when the dialog closes
	 * after a save or delete; when it is null, the dialog closes without a callback.
	 */
	public Handler mHandler	   = null;
	public Context mContext        = null;
	private boolean localdb=true;
	/**
	 * Root view holding the inflated layout. Every findViewById in the form handlers searches it,
	 * so onCreateView must run before any button or dialog handler.
	 */
	LinearLayout wrapper = null;
	/**
	 * mImageCaptureUri is the captured or picked source image. mCropImagedUri is non-null while a
	 * cropped or fallback image waits for upload, and that is what makes message 100 upload
	 * instead of closing.
	 */
	public Uri mImageCaptureUri = null, mCropImagedUri = null;
	public ImageView mImageView	= null;
	public String venueid="", menuid="", tableid="", menu_desc="", notes="", sub_category="";
	/**
	 * def_quantity is the picker value (1..30 in bsimple mode, otherwise 1). SaveVenueTask moves
	 * it into new_quantity, which the result bundle reports as quantity.
	 */
	public double price_unit=1,  def_quantity=1, new_quantity=1;
	public String active_status="", id_2="",url_link="";
	/**
	 * Folder that holds ~temp_wide2.png; onCreateView chooses it.
	 */
	public File directory=null;
	/**
	 * While true, message 100 deletes the file behind mCropImagedUri unless it is the fixed temp
	 * PNG. Gallery picks and crop results that return inline data clear it, so the file is kept.
	 */
	private boolean delete_crop=true;
	private ProgressDialog mProgressDialog = null;
	/**
	 * bdelete and bmake_active add delete=1 and active=1 to both the save request and the upload
	 * query.
	 */
	private boolean bdelete=false, bmake_active=false, edited=false;
	public boolean bsimple=false;
	/**
	 * Sent as 0 or 1 to match the share checkbox.
	 */
	public int share=0;
	/**
	 * no_image selects the layout without a photo. Like bsimple, it also makes the result message
	 * carry the order bundle.
	 */
	public boolean no_image=false;
	/**
	 * The what value of the result message sent to mHandler. A successful delete sets it to 100.
	 */
	public int save_id=100;
	/**
	 * Optional JSON record owned by the caller. After a successful save, its fields are
	 * overwritten in place with the form values.
	 */
	public JSONObject jsonobj = null;
	/**
	 * Handed back to the caller as obj of the result message; it is not changed here.
	 */
	public View ll = null;
	public String userid;
	public EditText et;
	static SharedPreferences settings;
	protected AQuery listAq=null;
	/**
	 * Request codes for startActivityForResult. onActivityResult matches the crop result by the
	 * literal 3, which equals CROP_FROM_CAMERA.
	 */
	private static final int CROP_FROM_CAMERA = 3;
	private static final int PICK_FROM_CAMERA   = 4;
	private static final int PICK_FROM_FILE     = 5;
	static String LOG_TAG = "WS";
	/**
	 * Base server URL. onCreateView replaces it with the value from the application helper before
	 * any request is built.
	 */
	private String nearby_svr="https://www.menuserver.example/";
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that constructs the
	 * fragment. The save task and the upload step post their follow-up steps here.
	 */
	private UpdateHandler mUpdateHandler = new UpdateHandler();
	private AlertDialog.Builder builder = null;
	private ArrayAdapter<String> adapter = null;
	private String[] items = null;
	/**
	 * Crop-app chooser created by doCrop. It is kept in a field so the chooser's key listener can
	 * dismiss it.
	 */
	AlertDialog alert = null;
	
	
	/**
	 * Drives the steps after a save: 100 after the server accepts the record, 101 after the upload
	 * service has started, and 102 to set progress from a numeric string. Any exception is caught
	 * and logged, so a bad message does not escape handleMessage.
	 */
	class UpdateHandler extends Handler {
		public void handleMessage(Message msg) 
		{
			String str;
			try {
			switch(msg.what)
			{
			case 100:
			        
				Log.d("WS","here....1");
				// A pending crop means the photo still has to be uploaded. This branch starts the
				// upload and breaks without closing the dialog; message 101 closes it later.
				if(mCropImagedUri != null )
				{
				// Removes a crop output stored under another name. The fixed temp PNG is kept
				// because it is the file uploaded next.
				if(delete_crop)
				{
					File f= new File(mCropImagedUri.getPath());
					if(f.exists() && !f.getName().equals("~temp_wide2.png")) f.delete();
				}				    
				mCropImagedUri=null;	
				File imgfile=null;
				 try {
					 // The upload reads the fixed temp PNG in directory, not the path held in
					 // mCropImagedUri.
					 imgfile=new File(directory, "~temp_wide2.png");
				     }
				     catch (Exception e) 
						{
							e.printStackTrace();
						}
		         
				 Log.d("WS","here....2>"+imgfile.getAbsolutePath());
				  // If the PNG is absent, only a toast is shown and no callback fires, so the
				  // dialog and its progress dialog stay up.
				  if(!imgfile.exists()) {
					  str=imgfile.getAbsolutePath()+" no exists!";
					  showMsg(str);
				  } else
				  doFileUpload(imgfile.getAbsolutePath());
				  Log.d("WS","here....3");
				  break;
				} else 
				   if(mProgressDialog!=null && mProgressDialog.isShowing()) mProgressDialog.dismiss();
				 			
			   // No photo is pending, so the fragment closes and reports to the caller directly.
			   dismiss();
			   Bundle bundle = new Bundle();
			   // Order mode: besides the saved item, the caller gets the quantity, the take-away
			   // flag ("1" when checked, else "0"), notes, id_2 and the typed table id.
			   if(bsimple || no_image)
			   {
				   EditText et = (EditText)wrapper.findViewById(R.id.id_tableid);
				   CheckBox ck =(CheckBox)wrapper.findViewById(R.id.take_away);
				   String take_away="0";
				   if(ck!=null) if(ck.isChecked()) take_away="1";
				   Log.d("CAFE","menuid="+menuid+" takeaway="+take_away);
				   // SaveVenueTask set new_quantity from the picker value; by this point
				   // def_quantity has already been reset to 1.
				   bundle.putDouble("quantity",new_quantity);
				   bundle.putString("menuid", menuid);
				   bundle.putString("venueid", venueid);
				   bundle.putString("menu_name", Menuname);
				   bundle.putString("take_away",take_away);
				   bundle.putString("notes",notes);
				   bundle.putString("id",id_2);
				   if(et!=null) bundle.putString("tableid", et.getText().toString());
				   bundle.putBoolean("menu",true);      
				  
				}		
				// invoke target callback		
				Message m = new Message();	
				m.what=save_id;
				m.obj = ll;
				if(bsimple || no_image)
				{Log.d("SC","setData");
				   m.setData(bundle);
				}
				// Without a caller handler, the dialog just closes.
				if(mHandler!=null)
				mHandler.sendMessage(m);	    
              	
			break;		
			// Sent by doFileUpload once UploadService has started. It closes everything and
			// reports to the caller with the same bundle as the direct path in case 100.
			case 101:	  
			   if(mProgressDialog.isShowing()) mProgressDialog.dismiss();		
			   bundle = new Bundle();
			   if(bsimple || no_image)
			   {
				  EditText et = (EditText)wrapper.findViewById(R.id.id_tableid);
				  CheckBox ck =(CheckBox)wrapper.findViewById(R.id.take_away);
				  String take_away="0";
				  if(ck!=null) if(ck.isChecked()) take_away="1";			   
				  Log.d("CAFE","menuid="+menuid+" takeaway="+take_away);
				  bundle.putString("venueid", venueid);
				  bundle.putString("menu_name", Menuname);
				  bundle.putDouble("quantity", new_quantity);
				  bundle.putString("menuid", menuid);
				  bundle.putString("take_away",take_away);
				  bundle.putString("notes",notes);
				  bundle.putString("id",id_2);
				  if(et!=null)
				  bundle.putString("tableid", et.getText().toString());
				  bundle.putBoolean("menu",true);
				 }
            	 dismiss();
				   m = new Message();	
				   m.what=save_id;
				   if(bsimple || no_image) {
					m.setData(bundle);
				   }
				   m.obj = ll;
				   if(mHandler!=null) {
					  mHandler.sendMessage(m);
				   }
            	  
       		break;	            	          
       	    // Progress update: obj must be a decimal string. A non-numeric value throws, and the
       	    // catch below only logs it.
       	    case 102:
       	    	str=(String) msg.obj;
			    if(mProgressDialog!=null) mProgressDialog.setProgress(Integer.valueOf(str));
			break;
			}
			} catch(Exception e)
			{
			  Log.e("CBACT","Message Handler="+String.valueOf(msg.what)+" err="+e.getMessage());
			}
		}
		}	
	 /**
	  * Positive-button handler for an alert dialog built around this form. It validates like the
	  * save button but knows only FOOD and DRINK, marks the item active, and goes straight to the
	  * upload step when a crop is pending instead of saving first.
	  */
	 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) 
		    {
		    	String str;
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	et = (EditText)wrapper.findViewById(R.id.menu_name);
		        	Menuname=et.getText().toString();
		        	// An empty name or an unparsable price stops here with a toast, and nothing is
		        	// sent.
		        	if(Menuname.length()==0) 
		        	{str="Please enter menu name!";
		        	 showMsg(str);		        	
		        	 return;
		        	}	 
		        	et = (EditText)wrapper.findViewById(R.id.sub_category);
		        	sub_category=et.getText().toString();
		        	et = (EditText)wrapper.findViewById(R.id.price_unit);
		        	try { price_unit=Double.valueOf(et.getText().toString()); }
		        	catch(NumberFormatException e) { showMsg("Please enter price!"); return; }
		        	if(bsimple)
		        	{
		        	NumberPicker np = (NumberPicker) wrapper.findViewById(R.id.numberPicker1);
		            def_quantity =np.getValue();
		        	}
		        	else def_quantity=1;
		        	CheckBox ck = (CheckBox) wrapper.findViewById(R.id.id_share);
		        	if(ck.isChecked()) share=1;
		        	else share=0;
		        	RadioGroup radioGroup = (RadioGroup) wrapper.findViewById(R.id.myRadioGroup);
		        	if(radioGroup.getCheckedRadioButtonId()==R.id.food_id) menu_type="FOOD"; else menu_type="DRINK";
	                mProgressDialog = new ProgressDialog(mContext);
	        		mProgressDialog.setMessage("Saving data...");
	        		mProgressDialog.setIndeterminate(false);
	        		mProgressDialog.setMax(100);
	        		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        		mProgressDialog.setCancelable(true);
	        		mProgressDialog.show();
	               bmake_active=true;
	        		// With a pending crop, message 100 uploads the photo together with the form
	        		// fields in one query, and SaveVenueTask is skipped.
	        		if(mCropImagedUri!=null)
		        	{
		            	Message m = new Message();
		        		m.what=100;
		        		mUpdateHandler.sendMessage(m);
		        	} else
		        	{
		        	 // From Honeycomb on, execute() runs tasks one at a time on a shared queue, so
		        	 // the thread pool is named explicitly to let the save run alongside other
		        	 // tasks.
		        	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		        		new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
		        	 else  
		        		 new SaveVenueTask(100).execute(mContext);		
		        	}	 
		            break;
		        }
		    }
		};
	/**
	 * Builds the form from the public fields, wires the buttons and the image chooser, and returns
	 * the wrapper as the dialog content. Layout choice: bsimple uses the order layout with a
	 * quantity picker; otherwise no_image drops the photo; otherwise the full layout is used.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		
		wrapper = new LinearLayout(getActivity());
				
		if(bsimple) inflater.inflate(R.layout.menu_items2, wrapper, true);
		else
		{
		  if(no_image) inflater.inflate(R.layout.menu_item_noimage, wrapper, true);
		  else
			 inflater.inflate(R.layout.menu_items, wrapper, true);
		}
	    
		// SaveVenueTask takes its server base from the application helper.
		nearby_svr=BravivexApplication.getHelper(getActivity().getApplicationContext()).get_nearby_svr();
	    
	    mContext= getActivity();
	    // Image folder: it starts as the app-private "media" dir. If the external storage root
	    // exists, it becomes a folder named after the package there, created when absent. Any
	    // exception is swallowed, leaving directory at the last value assigned.
	    try {
	 	        ContextWrapper cw = new ContextWrapper(getActivity());
		        directory = cw.getDir("media", Context.MODE_PRIVATE);		
		        // The package name obtained here is used as the folder name.
		        String path = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).packageName;	            
		        String extStorPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		        if (Environment.getExternalStorageDirectory().exists()) 
		        {
		        File newPath = new File(extStorPath+"/"+path);
		       
		        if(newPath.exists()) directory=newPath;
		        directory=newPath;
		        if(!newPath.exists())
		        {
	    	 	   directory.mkdir();
		        }
		        }
	    } catch(Exception e) {};
	    
		        settings = PreferenceManager.getDefaultSharedPreferences(mContext);
	            mImageView =(ImageView)wrapper.findViewById(R.id.iv_photo);
	            // Preview: a local source image is decoded with a 240 px bound. Otherwise a
	            // non-empty url_link is loaded through AQuery with round set to 1.
	            if(mImageCaptureUri!=null  && mImageView!=null)
	            {
	            try {					
					 Bitmap bitmap = getThumbnail(mContext,mImageCaptureUri,240);					
					 if(mImageView!=null)  mImageView.setImageBitmap(bitmap);
					} catch (IOException e) {
					   Log.d("WS",e.getStackTrace().toString());
				    }
	            } else
		        if(url_link.length()>0)
		        {
		        	AQuery aq = new AQuery(wrapper);
		        	ImageOptions io = new ImageOptions();
		        	io.round=1;
		        	aq.id(R.id.iv_photo).image(url_link,io);
		        }
		        // The share checkbox is set from share and then hidden. Its state is still read
		        // back on save.
		        CheckBox ck = (CheckBox) wrapper.findViewById(R.id.id_share);
		        if(share==1) ck.setChecked(true);
		        et = (EditText)wrapper.findViewById(R.id.menu_name);
                et.setText(Menuname);	
            	ck.setVisibility(View.GONE);
  		        et = (EditText)wrapper.findViewById(R.id.id_notesid);
  		        if(et!=null) et.setText(notes);		       
  		        et = (EditText)wrapper.findViewById(R.id.menu_desc_id);
		        if(et!=null) et.setText(menu_desc);
		        et = (EditText)wrapper.findViewById(R.id.sub_category);
		        if(et!=null) et.setText(sub_category);
  		        et = (EditText)wrapper.findViewById(R.id.id_tableid);
  		        if(et!=null) et.setText(tableid);
  		        // The default category is FOOD. An existing item switches to DRINK only when
  		        // menu_type is DRINK, so other saved categories show as FOOD.
  		        RadioGroup radioGroup = (RadioGroup) wrapper.findViewById(R.id.myRadioGroup);
	        	radioGroup.check(R.id.food_id); 
	        	// Delete is offered only for an existing item, meaning a non-empty name; edited
	        	// records that case.
	        	Button btn = (Button)wrapper.findViewById(R.id.btn_delete);
	        	if(Menuname.length()==0) btn.setVisibility(View.GONE);
	        	else edited=true;
                et = (EditText)wrapper.findViewById(R.id.price_unit);
                et.setText(String.valueOf(price_unit));	
                // Picker range is 1..30. The double is truncated when shown, so 2.7 appears as 2.
                if(bsimple)
                {
                	NumberPicker np = (NumberPicker) wrapper.findViewById(R.id.numberPicker1);
                	np.setMinValue(1);
                	np.setMaxValue(30);
                	np.setValue((int)def_quantity);
                } else  def_quantity=1;
                if(Menuname.length()==0) getDialog().setTitle("New menu");
                else getDialog().setTitle("Edit menu");
                if(Menuname.length()>0)
                {
                 radioGroup = (RadioGroup) wrapper.findViewById(R.id.myRadioGroup);
                 if(menu_type.equals("DRINK"))radioGroup.check(R.id.drink_id); 
                 else radioGroup.check(R.id.food_id); 
                }
    	        // Image source chooser: item 0 captures with the camera into a timestamped JPEG on
    	        // external storage; item 1 opens any app that can return an image.
    	        items = new String[] {"Take from camera", "Select from gallery"};
    	        adapter = new ArrayAdapter<String>(mContext , android.R.layout.select_dialog_item,items);
    	        builder = new AlertDialog.Builder(mContext);
    	        builder.setTitle("Select Image");
    	        builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
    	            public void onClick( DialogInterface dialog, int item ) {
    	                if (item == 0) {
    	                	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	                	// The camera writes its full image to this file, for example
    	                	// tmp_avatar_<millis>.jpg. onActivityResult then crops
    	                	// mImageCaptureUri.
    	                	mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),"tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));
     	                	intent.putExtra(MediaStore.EXTRA_OUTPUT,mImageCaptureUri);	
     	                	try {
     	                      // ActivityNotFoundException is caught, so a device with no app for
     	                      // the capture action leaves the form open.
     	                      intent.putExtra("return-data", true);
     	                      startActivityForResult(intent, PICK_FROM_CAMERA);	
     	                    } catch (ActivityNotFoundException e) {
     	                                e.printStackTrace();
     	                    }  
    	                } else {
    	                	Intent intent = new Intent(); 
    	                	intent.setType("image/*");
    	                	intent.setAction(Intent.ACTION_GET_CONTENT);	
    	                	// The gallery result arrives as PICK_FROM_FILE, with the image URI in
    	                	// the result data.
    	                	startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
    	                }
    	            }
    	        } );
    	        final AlertDialog dialog = builder.create();
	            Button bitm = (Button)wrapper.findViewById(R.id.btn_select_img);
	   	        if(bitm!=null) bitm.setOnClickListener(new View.OnClickListener()
	            {   
	            	@Override
	    			public void onClick(View v) 
	                {	            	
	            		dialog.show();
	                }   
	            });    
	   	        // Save reads the form into the fields and validates name and price. It maps the
	   	        // radio group to one of six categories (FRUIT when none of the listed buttons is
	   	        // checked) and starts SaveVenueTask(100), whose success sends message 100.
	   	        Button btn_save = (Button)wrapper.findViewById(R.id.btn_save);
	   	        btn_save.setOnClickListener(new View.OnClickListener()
	            {   
	            	@Override
	    			public void onClick(View v) 
	                {	 
	            	    et = (EditText)wrapper.findViewById(R.id.menu_name);
	    	        	Menuname=et.getText().toString();
	    	        	if(Menuname.length()==0) 
	    	        	{String str="Please enter menu name!";
	    	        	 showMsg(str);		        	 
	    	        	 return;
	    	        	}					        	
	    	        	CheckBox ck = (CheckBox) wrapper.findViewById(R.id.id_share);
			            if(ck.isChecked()) share=1;
			        	else share=0;	                  
	    	        	// Optional fields missing from the current layout become empty strings.
	    	        	et = (EditText)wrapper.findViewById(R.id.menu_desc_id);
	    	        	if(et!=null) menu_desc=et.getText().toString();
	    	        	else menu_desc="";
	    	        	et = (EditText)wrapper.findViewById(R.id.id_notesid);
	    	        	if(et!=null) notes=et.getText().toString();
	    	        	else notes="";
	    	        	et = (EditText)wrapper.findViewById(R.id.sub_category);
	    	        	if(et!=null) sub_category=et.getText().toString();
	    	        	else sub_category="";
	    	        	et = (EditText)wrapper.findViewById(R.id.price_unit);
	    	        	try { price_unit=Double.valueOf(et.getText().toString()); }
	    	        	catch(NumberFormatException e) { showMsg("Please enter price!"); return; }
	    	        	if(bsimple)
	    	        	{
	    	        	 NumberPicker np = (NumberPicker) wrapper.findViewById(R.id.numberPicker1);
	    	            def_quantity = np.getValue();
	    	        	}
	    	        	else def_quantity=1;
	    	        	RadioGroup radioGroup = (RadioGroup) wrapper.findViewById(R.id.myRadioGroup);
	    	        	if(radioGroup.getCheckedRadioButtonId()==R.id.food_id) menu_type="FOOD"; 
	    	        	else
	    	        	if(radioGroup.getCheckedRadioButtonId()==R.id.drink_id) menu_type="DRINK";
	    	        	else
	    	        	if(radioGroup.getCheckedRadioButtonId()==R.id.desert_id) menu_type="DESERT";
	    	        	else
	    	        	if(radioGroup.getCheckedRadioButtonId()==R.id.package_id) menu_type="PACKAGE";
	    	        	else
	    	        	if(radioGroup.getCheckedRadioButtonId()==R.id.mix_id) menu_type="MIX";
	    	        	else
	    	        	menu_type="FRUIT";	    	        	
	                    mProgressDialog = new ProgressDialog(mContext);
	    	        	mProgressDialog.setMessage("Saving data...");
	    	        	mProgressDialog.setIndeterminate(false);
	    	        	mProgressDialog.setMax(100);
	    	        	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	        	mProgressDialog.setCancelable(true);
	    	        	mProgressDialog.show();
	    	        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
	   					    new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
	   					else  new SaveVenueTask(100).execute(mContext);						
	    	        }  
	            }); 
			    // Delete is also hidden when id_2 is set.
			    btn = (Button)wrapper.findViewById(R.id.btn_delete);
	        	if(Menuname.length()==0) btn.setVisibility(View.GONE);	
	        	if(id_2.length()>0) btn.setVisibility(View.GONE);	
			    // Delete re-reads the form like save, clears mImageCaptureUri and sets bdelete so
			    // the request carries delete=1. After a successful reply, the task sets save_id to
			    // 100.
			    btn.setOnClickListener(new View.OnClickListener()
				{   
				    @Override
					public void onClick(View v) 
	                {
					    String str;
	            	    et = (EditText)wrapper.findViewById(R.id.menu_name);
	    	        	Menuname=et.getText().toString();
	    	        	if(Menuname.length()==0) 
	    	        	{str="Please enter menu name!";
	    	        	 showMsg(str);
	    	        	 return;
	    	        	}	 
			            CheckBox ck = (CheckBox) wrapper.findViewById(R.id.id_share);
			            if(ck.isChecked()) share=1;
			        	else share=0;
			            et = (EditText)wrapper.findViewById(R.id.sub_category);
			            if(et!=null) sub_category=et.getText().toString();
		        	    else sub_category="";
			        	et = (EditText)wrapper.findViewById(R.id.price_unit);
			        	try { price_unit=Double.valueOf(et.getText().toString()); }
			        	catch(NumberFormatException e) { showMsg("Please enter price!"); return; }
			        	if(bsimple)
			        	{
			        	 NumberPicker np = (NumberPicker) wrapper.findViewById(R.id.numberPicker1);
			            def_quantity = np.getValue();
			        	}
			        	else def_quantity=1;
			        	RadioGroup radioGroup = (RadioGroup) wrapper.findViewById(R.id.myRadioGroup);
			        	if(radioGroup.getCheckedRadioButtonId()==R.id.food_id) menu_type="FOOD"; 
			        	else menu_type="DRINK";		        	
		                mProgressDialog = new ProgressDialog(mContext);
		        		mProgressDialog.setMessage("Deleting data...");
		        		mProgressDialog.setIndeterminate(false);
		        		mProgressDialog.setMax(100);
		        		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		        		mProgressDialog.setCancelable(true);
		        		mProgressDialog.show();
		        	   mImageCaptureUri=null;
		        	   bdelete=true;
		        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			        	new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
			        else  
			        	   new SaveVenueTask(100).execute(mContext);				    
		       	}});		        
               return wrapper;
			}
	public void onStop()
	{	         
		 super.onStop();
	}	
	/**
	 * Queues a photo upload. It builds the form fields as a URL-encoded query string and passes
	 * it, the script path and the PNG path to UploadService. Example: the name "Tea & Cake"
	 * encodes as Tea+%26+Cake. A null from startService leaves the dialog open with a toast;
	 * otherwise message 101 closes the dialog without waiting for the upload to finish.
	 */
	private void doFileUpload(String fileName)
	{	   
		
		try {
   		   String url="",str="";
   		   str = "venueid=" + URLEncoder.encode(venueid, "UTF-8");
		   str += "&userid=" + URLEncoder.encode(userid,"UTF-8");
		   str += "&menuname=" + URLEncoder.encode(Menuname,"UTF-8");
		   str += "&price_unit=" + URLEncoder.encode(String.valueOf(price_unit),"UTF-8");
		   str += "&def_quantity=" + URLEncoder.encode(String.valueOf(def_quantity),"UTF-8"); 
		   str += "&menu_type=" + URLEncoder.encode(menu_type,"UTF-8");
		   str += "&sub_category=" + URLEncoder.encode(sub_category,"UTF-8");
		   str += "&menu_desc=" + URLEncoder.encode(menu_desc,"UTF-8");
   		   // share is numeric and needs no encoding.
   		   str += "&share=" + String.valueOf(share);
		   
		   if(bdelete) str += "&delete=1";	
		   if(bmake_active) str += "&active=1";
		   if(menuid.length()>0) str += "&menuid="+URLEncoder.encode(menuid, "UTF-8");
   		   // Only a relative script path is passed; no host is part of it.
   		   url="bravivex/upload_menuitem.php?";
   	       
   		   Intent i = new Intent(getActivity(), UploadService.class);
           i.putExtra("querystr", str);
           i.putExtra("svr_url", url);
           i.putExtra("filename", fileName);
           if(getActivity().startService(i)!=null)
        	{	        		
        	 Message msg=new Message();
		     msg.what = 101;
		     mUpdateHandler.sendMessage(msg);	
			} else
			 {
				showMsg( "Uploading service is progressing. Try again later!"); 
			 }
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	    
	}
	/**
	 * Long toast, centred, with half the default offsets.
	 */
	private void showMsg(String str)
	{
		Toast toast = Toast.makeText(mContext, str, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
		toast.show();
	}
	/**
	 * Handles camera, gallery and crop results. Anything other than RESULT_OK (-1) is ignored, so
	 * a cancelled pick or crop leaves the previous state.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	Log.d("WS","resultCode="+String.valueOf(resultCode));
	        if (resultCode != -1)  return;
	        switch(requestCode)
	        {
	            // Crop finished: if the crop app returned the bitmap inline, it is shown, and
	            // delete_crop is cleared so message 100 keeps the crop file. An image too large
	            // for memory only shows a toast.
	            case 3:      	            
		        if (resultCode == -1 && data!=null) 
		        {      
		        	
		        Bundle extras = data.getExtras();
		        if(extras!=null)
		        {
		         Bitmap photo = (Bitmap) extras.getParcelable("data");		        
		         if(photo!=null) try
		         {
		         if (mImageView!=null){
		        	      mImageView.setImageBitmap(photo);
		         }

		         delete_crop=false;
		         } catch(OutOfMemoryError e) {showMsg("Out of memory, Please free unused memory!");}
		        }
		        }   
			break;
	            // The camera wrote to mImageCaptureUri, so that file is cropped.
	            case PICK_FROM_CAMERA:
	              doCrop();break;
	            // The gallery URI replaces the capture URI, and delete_crop is cleared so message
	            // 100 keeps the crop output.
	            case PICK_FROM_FILE:   
			         delete_crop=false;
	            	mImageCaptureUri = data.getData();		            
		            doCrop();break;
	        }
	    
	}	
	/**
	 * Sends mImageCaptureUri to an activity handling the crop action, asking for an 800x800 square
	 * written to ~temp_wide2.png in directory. With no handler, only a toast is shown; with one,
	 * it starts directly; with several, the user picks from a list, and leaving that list falls
	 * back to the uncropped image.
	 */
	private void doCrop()
	{
		ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
		Intent intent = new Intent("com.android.camera.action.CROP");
	    intent.setType("image/*");
	   
		// Only activities that handle the crop action for image types are counted, and their
		// number decides the branch below.
		List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities( intent, 0 );	
		int size = list.size();	
		if (size == 0) 
		{		
	       	   Toast.makeText(getActivity(), "Can not find image crop app", Toast.LENGTH_SHORT).show();		    	
	   		   return;
		} else 
		{
		intent.setData(mImageCaptureUri);		
		intent.putExtra("outputX", 800);
		intent.putExtra("outputY", 800);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);		
		intent.putExtra("scale", false);
		intent.putExtra("return-data", true);
		// The output file is created ahead of time. A creation failure is ignored and the crop app
		// gets the URI anyway. Setting mCropImagedUri here is what later makes message 100 upload.
		File f = new File(directory, "~temp_wide2.png");		
	    try {
	    	f.createNewFile();
	    } catch (IOException ex) {	    		            
	    }		
		mCropImagedUri = Uri.fromFile(f);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,mCropImagedUri);		
		// A single handler is launched explicitly, without a chooser.
		if (size == 1) 
		{
			Intent i 		= new Intent(intent);
			ResolveInfo res	= list.get(0);
			
			i.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));	
			startActivityForResult(i, CROP_FROM_CAMERA);
		} else 
		{

			// One CropOption per handler, each holding its own copy of the crop intent pinned to
			// that activity.
			for (ResolveInfo res : list)
			{
			 final CropOption co = new CropOption();
			 co.title 	 = getActivity().getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
			 co.icon		 = getActivity().getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
			 co.appIntent= new Intent(intent);
			
			 co.appIntent.setComponent( new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			
			 cropOptions.add(co);
			}
		    	CropOptionAdapter adapter = new CropOptionAdapter(getActivity().getApplicationContext(), cropOptions);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Choose Crop App");
				builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
				public void onClick( DialogInterface dialog, int item ) 	{
					startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
				}});
			
				// The back key closes the chooser and runs the same fallback as cancel: the
				// original image is decoded with an 800 px bound, written as PNG to the temp file
				// and previewed. Returning true marks the key as consumed.
				builder.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
				     public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) 
				     {
				            if (keyCode == KeyEvent.KEYCODE_BACK)
				            {
				            	try {
				            		alert.dismiss();
				           
				            		try {
				            			// mCropImagedUri points at the source, so message 100
				            			// still takes the upload path, which reads the temp PNG
				            			// written just below.
				            			mCropImagedUri=mImageCaptureUri;
				            			Bitmap bmp = getThumbnail(mContext,mCropImagedUri,800);	
				            			try {
				            				File f = new File(directory, "~temp_wide2.png");
				            				f.createNewFile();
				            				FileOutputStream fos = new FileOutputStream(f);
				            				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); 
				            				fos.close();	
				            				if(bmp!=null) if(mImageView!=null) mImageView.setImageBitmap(bmp);	            
				            				
				            			} catch (Exception e) {
				            				showMsg("error1");
				            				e.printStackTrace();
				                        }
				            		} catch (IOException e) {};          		
				            	}catch(NullPointerException e) {};		
				            	return true;
				            }
				            else
				            return true;
				     }
				 });
				
				// Cancel fallback, the same steps as the back-key path.
				builder.setOnCancelListener(  new DialogInterface.OnCancelListener() {
				
				public void onCancel( DialogInterface dialog ) 	{
					try {
				mCropImagedUri=mImageCaptureUri;
				Bitmap bmp = getThumbnail(mContext,mCropImagedUri,800);
				try {
					File f = new File(directory, "~temp_wide2.png");
					f.createNewFile();
					FileOutputStream fos = new FileOutputStream(f);
					bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); 
					fos.close();	
					if(bmp!=null) if(mImageView!=null) mImageView.setImageBitmap(bmp);              
				} catch (Exception e) {					
					showMsg("error1");
					e.printStackTrace();
                }
				} catch (IOException e) {};
				
				
				
				}} );	
				 alert = builder.create();
				 alert.show();
		}
		}
	}		
	 /**
	  * These lifecycle hooks only pass through to the superclass.
	  */
	 @Override
	public void onResume()
	 {
	  super.onResume();
	 }
	 
	 @Override
	public void onPause()
	 {
	  super.onPause();
	 }	
	 
	 /**
	  * Returns the rotation in degrees (0, 90, 180, 270) for an image URI. It tries EXIF first,
	  * read from the URI's path, then the MediaStore orientation column when EXIF gives -1. A
	  * missing EXIF tag counts as normal and yields 0, so MediaStore is consulted only when EXIF
	  * reading throws an IOException or the tag holds some other orientation value.
	  */
	 public static int getImageOrientation(Context context, Uri imageUri) {
			int imageOrientation = getOrientationFromExif(new File(imageUri.getPath()).getAbsolutePath());
		                if (imageOrientation < 0) {
		                        imageOrientation = getOrientationFromMediaStore(context, imageUri);
		                }
		                return imageOrientation;
		    }
		    
		    private static int getOrientationFromExif(String imagePath) {
		    	int imageOrientation = -1;
		                try {
		                        ExifInterface exif = new ExifInterface(imagePath);
		                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		                        switch (orientation) {
		                        case ExifInterface.ORIENTATION_NORMAL:
		                        	imageOrientation = 0;
		                        break;
		                        case ExifInterface.ORIENTATION_ROTATE_90:
		                        	imageOrientation = 90;
		                        break;
		                        case ExifInterface.ORIENTATION_ROTATE_180:
		                        	imageOrientation = 180;
		                        break;
		                        case ExifInterface.ORIENTATION_ROTATE_270:
		                        	imageOrientation = 270;
		                        break;
		                        default: 
		                        	break;
		                        }
		                } catch (IOException e) {
		                	Log.e(LOG_TAG, "Unable to get image exif orientation", e);
		                }
		                return imageOrientation;
		                }
		    
		    /**
		     * Returns -1 when the query yields no cursor or no row.
		     */
		    private static int getOrientationFromMediaStore(Context context, Uri imageUri) {
		    	String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
		                Cursor c = context.getContentResolver().query(imageUri, projection,null, null, null);
		                int orientation = -1;
		                if (c!=null && c.moveToFirst()) {
		                	orientation = c.getInt(0);
		                    c.close();
		                }
		                return  orientation;
		    }
		    
		  /**
		   * Decodes an image from a content URI and turns it upright. The loop finds the smallest
		   * integer scale with pixels / scale² ≤ 1,200,000: a 2000x1500 image (3,000,000 pixels)
		   * gives scale 2 (750,000). Read errors and out-of-memory both return null.
		   */
		  private Bitmap getBitmap(Uri uri)
		   {
			InputStream in = null;
		     try {
		         final int IMAGE_MAX_SIZE=1200000;
		    	 in = getActivity().getContentResolver().openInputStream(uri);
		    	 
		         // Decode image size
		         BitmapFactory.Options o = new BitmapFactory.Options();
		         o.inJustDecodeBounds = true;
		         BitmapFactory.decodeStream(in, null, o);
		         in.close();
		         
		         int scale = 1;
		         while ((o.outWidth * o.outHeight) * (1 / Math.pow(scale, 2)) > IMAGE_MAX_SIZE) {
		         scale++;
		         }
		         InputStream in2 = getActivity().getContentResolver().openInputStream(uri);
		         Bitmap b = BitmapFactory.decodeStream(in2);
		         
		         Matrix matrix = new Matrix();
		         int rotation = getImageOrientation(getActivity(), uri);	
		         matrix.postScale(( 1),  (1));
		         matrix.postRotate(rotation);
		         Bitmap rotated=Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		         // createBitmap may hand back the source itself when nothing changes
		         if(rotated!=b) b.recycle();
		         b=rotated;
		        
		         in2.close(); 
		         return b;        
		    }catch (IOException | OutOfMemoryError e) {
		              return null;
		      }
		    }
			/**
			 * Decodes a URI at roughly THUMBNAIL_SIZE and turns it upright; context must be a
			 * FragmentActivity because of the cast. The sample size is the power of two at or
			 * below longest side / THUMBNAIL_SIZE, with integer division. Example: a 3000 px side
			 * with bound 800 gives 3000/800 = 3, sample size 2, and a decoded longest side of
			 * 1500.
			 */
			public static Bitmap getThumbnail(Context context, Uri uri,final int THUMBNAIL_SIZE) 
		    		throws FileNotFoundException, IOException
		            {
		      InputStream input = ((FragmentActivity) context).getContentResolver().openInputStream(uri);
		      BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		      onlyBoundsOptions.inJustDecodeBounds = true;
		      onlyBoundsOptions.inDither = true;//optional
		      onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
		      BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		      input.close();
		      // Bounds of -1 mean the stream could not be decoded as an image.
		      if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) return null;
		      
		      int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;
		      double ratio = (originalSize > THUMBNAIL_SIZE) ? (originalSize / THUMBNAIL_SIZE) : 1.0;
		      BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		      bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
		      bitmapOptions.inDither = true; //optional
		      bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		      input = ((FragmentActivity) context).getContentResolver().openInputStream(uri);
		      Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
		      int rotation = getImageOrientation(context, uri);
		      // The unrotated bitmap is recycled after the rotated copy is made.
		      if(rotation != 0){
		    	  Matrix matrix = new Matrix();
		    	  matrix.postRotate(rotation);
		    	  Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, 
		    			  bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		    	  bitmap.recycle();
		    	  bitmap = rotatedBitmap;
		      }
		      input.close();
		      return bitmap;  
		            }
		            
		            /**
		             * Largest power of two not above floor(ratio), with 1 for ratios below 1: 5.7
		             * → 5 → 4, and 0.5 → 0 → 1.
		             */
		            private static int getPowerOfTwoForSampleRatio(double ratio){
		             int k = Integer.highestOneBit((int)Math.floor(ratio));
		             if(k==0) return 1;
		             else return k;
		  }
		  /**
		   * Decodes a URI sampled to the screen's larger side measured in dp, turned upright, or
		   * returns null on failure. Example: on a 400x800 dp screen the bound is 800; a 3000 wide
		   * by 4000 high image gives round(5.0)=5 for height and round(3.75)=4 for width, and the
		   * smaller, 4, becomes the sample size.
		   */
		  private Bitmap decodeFile(Context context,Uri uri){
		         Bitmap b = null;
		         BitmapFactory.Options o = new BitmapFactory.Options();
		         o.inJustDecodeBounds = true;
		         o.inDither=false;                     //Disable Dithering mode
		         o.inPurgeable=true;                   //Tell to gc that whether it needs free memory, the Bitmap can be cleared
		         o.inInputShareable=true;              //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
		         try {
		        	 int rotation = getImageOrientation(getActivity(), uri);
		             InputStream in = getActivity().getContentResolver().openInputStream(uri);
		             BitmapFactory.decodeStream(in, null, o);
		             DisplayMetrics metrics = new DisplayMetrics();
		     	     getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);	
		     	     // The display size is converted from pixels to dp, and the larger of height
		     	     // and width becomes the target bound.
		     	     float density = getResources().getDisplayMetrics().density;
		     	     float dpHeight = metrics.heightPixels/density;
		     	     float dpWidth  = metrics.widthPixels/density;
		     	     int size=(int)dpWidth;
		     	     if(dpHeight>dpWidth) size=(int)dpHeight;
		             int scale = 1;
		             // Only images larger than the bound on either side are sampled; others keep
		             // scale 1.
		             if (o.outHeight > size || o.outWidth > size) {
		                 // use the smaller of the height and width ratios
		                 scale = Math.round(o.outHeight / (float) size);
		                 int scaleWidth = Math.round(o.outWidth / (float) size);
		                 if (scale >= scaleWidth) scale = scaleWidth;
		             }
		             
		             o.inJustDecodeBounds = false;
		             o.inSampleSize = scale;           //Set the scale of Bitmap
		             try{
		            	 b = BitmapFactory.decodeStream(in, null, o); 
		            	 if(b!=null)
		            	 if(rotation != 0){
		   		         Matrix matrix = new Matrix();
		   		         matrix.postScale(( 1),  (1));
		   		         matrix.postRotate(rotation);
		   		         Bitmap rotated=Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		   		         b.recycle();
		   		         b=rotated;
		            	 }
		             }catch(Exception e){b = null;}
		             in.close();
		             in = null;
		         } catch (IOException e) {
		        	b = null;
		         }catch (OutOfMemoryError e){
		        	 b = null;
		         }
		         return b;
		      } 
/**
 * Posts the form fields to the server's function script in the background. Success means a
 * non-empty JSON array whose first object carries the item id. The constructor argument is the
 * message code sent to UpdateHandler on success; 0 or less sends nothing.
 */
public class SaveVenueTask extends AsyncTask<Context, Void, Boolean> {
            int nextid=0;
            SaveVenueTask(int n)
            {
            	nextid=n;
            }
	            @Override
				protected Boolean doInBackground(Context... ctx) {
	               String url;
	               JSONArray json_array = null;
	               try {
			           String str= "function_id=" + String.valueOf(66)+ "&userid=" + URLEncoder.encode(userid,"UTF-8");
			     
						  str += "&menuname=" + URLEncoder.encode(Menuname,"UTF-8");
						  str += "&price_unit=" + URLEncoder.encode(String.valueOf(price_unit),"UTF-8");
						  // The quantity moves to new_quantity for the result bundle, and the
						  // request carries def_quantity=1. A picker value of 3 gives new_quantity
						  // 3 and def_quantity=1 in the request.
						  new_quantity=def_quantity;	
						  def_quantity=1;
						  str += "&def_quantity=" + URLEncoder.encode(String.valueOf(def_quantity),"UTF-8"); 
						  str += "&menu_type=" + URLEncoder.encode(menu_type,"UTF-8");						  
						  str += "&venueid=" + venueid;
						  str += "&sub_category=" + URLEncoder.encode(sub_category,"UTF-8");
					      str += "&menu_desc=" + URLEncoder.encode(menu_desc,"UTF-8");
					      str += "&share=" + String.valueOf(share);
						  if(menuid.length()>0) str += "&menuid="+menuid;
						  if(bdelete) str += "&delete=1";	
						  if(bmake_active) str += "&active=1";
					      // The request goes to cafe/sc_functions.php under the configured server
					      // base.
					      url=nearby_svr+"cafe/sc_functions.php";
					                        
					      Log.d("WS",url+str);
	                      json_array=get_post_method(url,str);                  
	                      // A non-empty array counts as success. A JSONException while reading the
	                      // first object is swallowed and true is still returned.
	                      if(json_array!=null && json_array.length()>0) 
	                      {
		                  try{
		                	  JSONObject obj = json_array.getJSONObject(0);
			        		  // optString yields an empty string when the reply has no menuid, so
			        		  // later requests from this fragment then omit the menuid field.
			        		  menuid= obj.optString("menuid");
			        		  if(jsonobj!=null)
			        		  {
			        			jsonobj.put("name",Menuname);
			        			jsonobj.put("price_unit",price_unit);
			        			jsonobj.put("def_quantity",def_quantity);
			        			jsonobj.put("sub_category",sub_category);
			        			jsonobj.put("menu_category",menu_type);
			        			jsonobj.put("menu_desc",menu_desc);
			        			jsonobj.put("share",share);
			        		  }
			        		  // After a delete, the caller is notified with what=100.
			        		  if(bdelete) save_id=100;
		                  }  catch (JSONException e1) {}  			        			                             
						  Log.d("WS", str+" ok"+venueid);
						  return true;
	                      }
					  }  catch (UnsupportedEncodingException e) {e.printStackTrace(); } 
	                   // Reached on a null array, an empty array or an encoding error. Only a
	                   // non-empty array gives true here.
	                   if(json_array!=null && json_array.length()>0) return true; else return false;
				 }
                /**
                 * Sends data as an urlencoded POST body and returns the response parsed as a JSON
                 * array. It returns null for any non-200 status, I/O error or unparsable body.
                 * Redirects are not followed, so a 3xx reply also yields null, and the connection
                 * is released in finally.
                 */
                protected JSONArray get_post_method(String mURL,String data) 
		     	{   
	    	        HttpURLConnection connection = null; 
	    	        JSONArray json = null;
	    	        StringBuilder sb=new StringBuilder();
	    	        try {
	    	        	 byte[] postData = data.getBytes();
	    	        	 int    postDataLength = postData.length;
	    	             URL url = new URL(mURL);
		    	         connection = (HttpURLConnection) url.openConnection();		    	             
		    	             connection.setDoOutput(true);
		    	             connection.setInstanceFollowRedirects(false);
		    	             connection.setRequestMethod("POST");
		    	             connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		    	             connection.setRequestProperty( "charset", "utf-8");
		    	             connection.setRequestProperty( "Content-Length", Integer.toString( postDataLength )); 
		    		         connection.setUseCaches( false );
		    		         
		    		         DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
		    		         wr.write( postData );
		    		         
		    		         // Reading the status code completes the request and waits for the
		    		         // server's reply.
		    		         int HttpResult =connection.getResponseCode(); 
		    		         String log = "HTTP Response is : "+ connection.getResponseMessage() + ": " + HttpResult;
		    		         Log.i("POST", log);
		    		         
		    		         wr.flush();
		    		         wr.close();
		                 
		                 if (HttpResult == HttpURLConnection.HTTP_OK) 
		                 {
		                     BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
		                     String line = null;  
		                      // Lines are joined with \n, which the JSONArray parser skips as
		                      // whitespace.
		                      while ((line = br.readLine()) != null) {  sb.append(line + "\n");Log.d("WS",line); }
		                     br.close();  	                     
		                     try {
		                    	 Log.d("WS","f="+sb.toString());
							     json = new JSONArray(sb.toString());							
							 } catch (JSONException e) {
								Log.e("log_tag", "Error parsing data "+e.toString()); 
							 }  	                     
		                      System.out.println(""+sb.toString());
		                 }  
		                 else 
		                 {
		                     System.out.println(connection.getResponseMessage()); 
		                 }	    	        	
	    			} catch (MalformedURLException e) 
	    			{
	    				e.printStackTrace();
	    			} catch (IOException e) 
	    			{
	    				e.printStackTrace();
	    			} finally {
	    				if (connection != null) {connection.disconnect();}
	    			}	
	    	        return json;
	    	 }	           
		   /**
		    * Runs on the main thread. Success with a positive nextid posts it to UpdateHandler,
		    * which continues with message 100; failure shows a toast.
		    */
		   @Override
		protected void onPostExecute(final Boolean success) {
				if (success) 
				{	
					// invoke handler function (callback)
					if(nextid>0){
					Message m = new Message();						    		
					m.what = nextid;						
				    mUpdateHandler.sendMessage(m);
					}
				}
				else
				{
						String str="";
						str="Login failed!";
						showMsg(str);
				}
			}
		   
		    @Override
		    protected void onCancelled() {
		    	
		    }
		}	
}
