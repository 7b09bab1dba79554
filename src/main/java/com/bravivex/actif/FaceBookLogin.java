/*
 * Runs a Facebook sign-in screen and turns its result into an app user id. onCreate builds a
 * LoginProcedure for the server address, and the login button's success callback fetches profile
 * fields through a Graph request and hands them to loginProcedure.verify_identity. Replies are
 * handled as messages 45, 46 and 47 in activity_handleMessage: a non-empty user_id is written to
 * default SharedPreferences and the profile meta data, an empty one opens a dialog whose text goes
 * to create_fb_identity, and 47 closes the screen with RESULT_OK. callbackManager must exist
 * before any activity result arrives, since onActivityResult forwards to it.
 */
package com.bravivex.actif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.coreActivity;
import com.ixremex.lib.LoginProcedure;

import org.json.JSONObject;

public class FaceBookLogin extends coreActivity {

	CallbackManager callbackManager;
	final String TAG = "FB:prayertime";
	LoginButton loginButton;
	private LoginProcedure loginProcedure;
	/**
	 * Server base address given to LoginProcedure when it is built.
	 */
	private static final String nearby_svr = "https://www.service.example/";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the login activity's result to the SDK callback manager; without this the
		// callback registered in onCreate would never fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The SDK is initialised before setContentView because the layout inflates a LoginButton,
		// which needs an initialised SDK.
		FacebookSdk.sdkInitialize(getApplicationContext());
		setContentView(R.layout.facebook_login);
		
		loginProcedure = new LoginProcedure(FaceBookLogin.this,nearby_svr,"apps");
		// Shares the inherited mUpdateHandler with loginProcedure; the cases in
		// activity_handleMessage expect a JSONObject in msg.obj.
		loginProcedure.mHandler = mUpdateHandler; 
		
		callbackManager = CallbackManager.Factory.create();
		
		loginButton = (LoginButton) findViewById(R.id.login_button);
		// Only the email permission is requested; the Graph request below still asks for id, name,
		// link and token_for_business.
		loginButton.setReadPermissions("email");
		
		String str = BravivexApplication.getHelper(FaceBookLogin.this).get_meta_data("profile","user_id");
		// no stored user id: drop any previous Facebook session
		if (str.length()==0) {
			LoginManager.getInstance().logOut();
			AccessToken.setCurrentAccessToken(null);
		}
		
		loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The profile is fetched asynchronously, and verify_identity is reached only from
				// its callback, so the identity check starts after the fields arrive.
				GraphRequest request = GraphRequest.newMeRequest(
						  loginResult.getAccessToken(),
						  new GraphRequest.GraphJSONObjectCallback() {
						    @Override
						    public void onCompleted(
						      JSONObject object,
						      GraphResponse response) {
						      Log.d(TAG,object.toString());
						      Log.d(TAG,object.optString("name"));
						      Log.d("token_for_business",object.optString("token_for_business"));
						      
						      // Maps Graph fields onto loginProcedure: name to Name,
						      // token_for_business to fb_id and the plain id to fbid; optString
						      // gives an empty string for any missing field.
						      loginProcedure.Name = object.optString("name");
						      loginProcedure.fb_id = object.optString("token_for_business");
						      loginProcedure.fbid = object.optString("id");
						      loginProcedure.verify_identity("");
						    }
						});
				Bundle parameters = new Bundle();
				parameters.putString("fields", "id,name,link,token_for_business");
				request.setParameters(parameters);
				request.executeAsync();
				
			    Log.d("FB", loginResult.toString());
		
			}

			// Cancelling or failing the login leaves the screen open and sends nothing.
			@Override
			public void onCancel() {
				
			}

			@Override
			public void onError(FacebookException exception) {
				
			}
		});
		

		
	}
	
	/**
	 * Switches the field to TYPE_NULL so it stops taking input, then asks InputMethodManager to
	 * hide the keyboard bound to its window token.
	 */
	protected void hideSoftKeyboard(EditText input) {
		  input.setInputType(InputType.TYPE_NULL);
		  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		  imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
	}
	
	@Override
	protected void activity_handleMessage(Message msg) {
		JSONObject obj = null;
		try {
			
		// Only what values 45, 46 and 47 are acted on; any other value does nothing, and an
		// exception thrown inside the switch, such as msg.obj not being a JSONObject, is caught
		// and dropped.
		switch (msg.what) {
		case 45:
			obj = (JSONObject) msg.obj;
			String user_name = obj.optString("user_id");

			// A non-empty user_id means an account was matched: the id is stored and the screen
			// closes with RESULT_OK, returning its own intent.
			if (user_name.length()>0) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				String point_value_section = "point_val";
				String user_id_section = "user_id_1";
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEditor = preferences.edit();
				// The section entries name keys for readers: point_value_section holds "point_val"
				// and user_id_section holds "user_id_1", the key the id itself is stored under.
				prefsEditor.putString("point_value_section", point_value_section);
				prefsEditor.putString("user_id_section", user_id_section);
				prefsEditor.putString("user_id_1", user_name);
				prefsEditor.putBoolean("LOGIN_OK", true);					
				// commit writes synchronously, so the values are persisted before finish runs.
				prefsEditor.commit();					
				// The id also goes to profile/user_id, the value onCreate checks to decide whether
				// to log out.
				BravivexApplication.getHelper(FaceBookLogin.this).save_meta_data("profile", "user_id", user_name);
				setResult(RESULT_OK,getIntent());
				finish();
			}
			else{
				//login name here
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// No account yet: ask for a user id; OK sends the typed text to
				// create_fb_identity, Cancel closes the dialog and sends nothing.
				builder.setTitle("Enter userid:");

				// Set up the input
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				// Set up the buttons
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
		
				        loginProcedure.create_fb_identity(input.getText().toString());
				        hideSoftKeyboard(input);
				        dialog.dismiss();
				    }
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
				    }
				});

				builder.show();

				
			}
			
			break;
		case 46: //receive user_id
			obj = (JSONObject) msg.obj;
			String user_id = obj.optString("user_id");

			// Same storage as case 45, but the screen stays open and the profile image upload
			// starts for the new id instead of finishing.
			if (user_id.length()>0) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				String point_value_section = "point_val";
				String user_id_section = "user_id_1";
				preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEditor = preferences.edit();
				prefsEditor.putString("point_value_section", point_value_section);
				prefsEditor.putString("user_id_section", user_id_section);
				prefsEditor.putString("user_id_1", user_id);	
				prefsEditor.putBoolean("LOGIN_OK", true);
				prefsEditor.commit();	
				BravivexApplication.getHelper(FaceBookLogin.this).save_meta_data("profile", "user_id", user_id);
				loginProcedure.upload_profile_img(user_id);

			}
			else {
				//login name here
				AlertDialog.Builder builder = new AlertDialog.Builder(this);				
				// The reply may supply the dialog title, and user_name to prefill the field;
				// otherwise a default title is shown.
				if (obj.has("title")) {
					builder.setTitle(obj.optString("title"));
				}
				else
					builder.setTitle("Enter login id:");

				// Set up the input
				final EditText input = new EditText(this);
				if (obj.has("user_name"))
					input.setText(obj.optString("user_name"));
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				builder.setView(input);

				// Set up the buttons
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    	loginProcedure.create_fb_identity(input.getText().toString());
				        hideSoftKeyboard(input);
				        dialog.dismiss();				    	
				    }
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				        dialog.cancel();
				    }
				});

				builder.show();				
				
				
			}
			break;
			
		// Ends the screen with RESULT_OK without touching stored data.
		case 47:
			setResult(RESULT_OK,getIntent());
			finish();
			
			break;
		}
			
			
		}
		catch(Exception ex)
		{
			
		}

	}

	
	
}
