/*
 * Runs the sign-in and sign-up screen through three routes: Facebook login, password sign-in, and
 * a stepwise email or userid check driven by the verify button. User actions hand their input to
 * loginProcedure, which is given this activity's mUpdateHandler, and activity_handleMessage reacts
 * to the reply codes 44 to 47 and 145, most of which carry a JSONObject. The verify_id field holds
 * the current step of the stepwise route; both the verify button and the replies move it. Replies
 * that accept a user id store it in the default SharedPreferences and in the profile meta data.
 */
package com.bravivex.actif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.bravivex.lib.DatabaseHandler;
import com.bravivex.lib.BravivexApplication;
import com.ixremex.lib.GLClockDesign;
import com.ixremex.lib.LoginProcedure;
import com.ixremex.lib.baseActivity;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class SignUpActivity extends baseActivity {

    final String TAG = "actif";

    /**
     * Filled from a server reply (its ID or user_id field) just before it is written to
     * preferences and the profile meta data.
     */
    private String userid = "";
    private String nearby_svr = "https://www.service.example/";
    private String nearby_svr2 = "https://www.service.example/";
    /**
     * Set only when the step-0 input passes isEmailValid; it is handed to loginProcedure when a
     * loginid is submitted in step 2.
     */
    private String email_addr = "";
    /**
     * Suggested loginid taken from a code-45 reply's user_name field; it is prefilled into the
     * input when step 1 moves on to step 2.
     */
    private String user_name = "";
    /**
     * Becomes true when the step-0 input is a well-formed email; it decides whether an unknown
     * identity goes on to sign-up (step 1) and whether a known one is offered password recovery
     * (step 5).
     */
    private boolean valid_email = false;
    /**
     * Licence URI from the intent extra "eula"; an empty value hides the licence button.
     */
    private String eula = "";

    CallbackManager callbackManager;
    Toolbar toolbar;
    LoginButton loginButton;

    LoginProcedure loginProcedure;

    private DatabaseHandler mOpenHelper;

    /**
     * Read by the verify button to choose which request to send, and changed both by that button
     * (step 1 to 2) and by the code-45 and code-46 replies.
     */
    int verify_id = 0; //0-validate email,1-validate name, 2-validate loginid, 5-forget password

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_activity);

        disable_ads();

        findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
        mOpenHelper = BravivexApplication.getHelper(this);

        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setPermissions(Arrays.asList("public_profile,email"));

        // Built against nearby_svr2 with the tag "cafe"; the handler is attached before any
        // request so that replies can reach activity_handleMessage.
        loginProcedure = new LoginProcedure(this, nearby_svr2, "cafe");
        loginProcedure.mHandler = mUpdateHandler;

        // Without a stored profile user_id, any earlier Facebook session is logged out and its
        // token cleared, so the login button starts signed out.
        if (mOpenHelper.get_meta_data("profile","user_id").length()==0) {
            LoginManager.getInstance().logOut();
            AccessToken.setCurrentAccessToken(null);
        }
        // This manager only fires the callback below if onActivityResult forwards results to it.
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {

                // On success a Graph "me" request fetches id, name, link and token_for_business,
                // and the identity check starts only after it completes.
                AccessToken token = loginResult.getAccessToken();
                Log.d("FB-login", "here...");
                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                    // Puts the screen in a busy state with the manual controls hidden, copies
                    // name, token_for_business (as fb_id) and id (as fbid), then calls
                    // verify_identity with an empty identity; the non-empty fb_id is what sends
                    // later replies down the Facebook branches of activity_handleMessage.
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                        findViewById(R.id.verify_email).setVisibility(View.GONE);
                        findViewById(R.id.sign_in_button).setVisibility(View.GONE);
                        findViewById(R.id.user_id).setVisibility(View.GONE);
                        findViewById(R.id.password_id).setVisibility(View.GONE);
                        findViewById(R.id.email_label_id).setVisibility(View.GONE);
                        findViewById(R.id.password_label).setVisibility(View.GONE);
                        findViewById(R.id.profile_img).setVisibility(View.GONE);
                        Log.d(TAG, object.toString());
                        Log.d(TAG, object.optString("name"));
                        Log.d("token_for_business", object.optString("token_for_business"));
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

            @Override
            public void onCancel() {
                Log.d("FB", "canceled:");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("FB", "Error:" + exception.getMessage());
            }
        });


        // show the venue logo when this build is tied to a venue
        if (getResources().getString(R.string.venueid).length() > 0) {
            // The stored path is appended directly to "uploads", so a value like "/v1.png"
            // resolves to uploads/v1.png under the external path; nothing loads if the value is
            // empty or the file is absent.
            String logo_profile = mOpenHelper.get_meta_data("venue_profile", "logo_profile");
            if (logo_profile.length() > 0) {
                File sd0 = BravivexApplication.get_external_path();
                File vfile = new File(sd0, "uploads" + logo_profile);
                if (vfile.exists()) {
                    // Each loaded bitmap passes through getCirclularBitmap before it is set on the
                    // profile image view.
                    BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                        @Override
                        public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                            iv.setImageBitmap(GLClockDesign.getCirclularBitmap(bm));
                        }
                    };
                    // Loads the local file path with a fade-in at a 1:1 aspect ratio.
                    cb.url(vfile.getAbsolutePath()).animation(AQuery.FADE_IN).ratio(1);
                    AQuery  aq = new AQuery(this);
                    aq.id(R.id.profile_img).image(cb);
                }
            }
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Extras choose the mode and carry venueid and eula; with no extras, neither mode hides
        // any views and loginProcedure.venueid is not assigned here.
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Sign-up mode hides the password row and the sign-in button, so the verify button
            // drives a stepwise flow that starts from an email or userid.
            if (extras.getBoolean("signup", false)) {
                toolbar.setSubtitle("Sign-In/Sign-Up");
                findViewById(R.id.sign_in_button).setVisibility(View.GONE);
                findViewById(R.id.password_id).setVisibility(View.GONE);
                findViewById(R.id.password_label).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.email_label_id)).setText("Email Addr (or userid):");
            } else {
                // Sign-in mode hides the info text and the verify button, leaving the userid and
                // password pair with the sign-in button.
                toolbar.setSubtitle("Sign-In");
                findViewById(R.id.info_id).setVisibility(View.GONE);
                findViewById(R.id.verify_email).setVisibility(View.GONE);
            }
            loginProcedure.venueid = extras.getString("venueid", "");
            eula = extras.getString("eula", "");

            // An empty eula hides the licence button; otherwise the button opens the eula string
            // as a URI through an ACTION_VIEW intent.
            if (eula == "") {
                findViewById(R.id.id_eula).setVisibility(View.GONE);
            } else {
                Button ebtn = (Button) findViewById(R.id.id_eula);
                ebtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(eula));
                        startActivity(browserIntent);
                    }
                });
            }

        }
        final Button verify = (Button) findViewById(R.id.verify_email);
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled while a request is out and is re-enabled when the
                // reply is handled; step 1 and an empty step 2 send nothing, so they re-enable it
                // at once.
                verify.setEnabled(false);
                EditText userNameEditText = (EditText) findViewById(R.id.user_id);
                findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);

                switch (verify_id) {
                    case 0:
                        if (isEmailValid(userNameEditText.getText().toString())) {
                            valid_email = true;
                            email_addr = userNameEditText.getText().toString();
                            loginProcedure.fb_id = "";
                            loginProcedure.verify_identity(userNameEditText.getText().toString());
                        } else {
                            loginProcedure.fb_id = "";
                            loginProcedure.verify_identity(userNameEditText.getText().toString());
                        }
                        break;
                    case 1: //enter name
                        verify.setEnabled(true);
                        // Step 1 is handled locally: a non-empty name is kept in
                        // loginProcedure.Name and the screen moves to step 2 with user_name
                        // prefilled as the loginid; an empty name shows a prompt and stays on step
                        // 1.
                        loginProcedure.Name = userNameEditText.getText().toString();
                        if (loginProcedure.Name.length() > 0) {
                            TextView tv = (TextView) findViewById(R.id.email_label_id);
                            tv.setText("Please enter loginid:");
                            verify_id = 2;
                            userNameEditText.setText(user_name);
                            findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                            loginProcedure.showMsg("Please enter your name.");
                        }
                        break;

                    case 5: //recover password
                        // Step 5 clears fb_id and passes the typed identity to recover_identity;
                        // the recovery reply is handled under code 47.
                        loginProcedure.fb_id = "";
                        loginProcedure.recover_identity(userNameEditText.getText().toString());
                        break;
                    case 2: //login id
                        // Step 2 submits the loginid through create_fb_identity with fb_id cleared
                        // and the step-0 email attached; the outcome is handled under code 46.
                        if (userNameEditText.getText().toString().length() > 0) {
                            loginProcedure.fb_id = "";
                            loginProcedure.email_addr = email_addr;
                            loginProcedure.create_fb_identity(userNameEditText.getText().toString());
                        } else {
                            verify.setEnabled(true);
                            findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                            loginProcedure.showMsg("Please enter loginid.");
                        }
                        break;
                }
            }
        });
        final Button loginbut = (Button) findViewById(R.id.sign_in_button);
        loginbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button and both inputs stay locked while validate_identity runs; only a
                // failed code-44 reply unlocks them again.
                loginbut.setEnabled(false);
                EditText userNameEditText = (EditText) findViewById(R.id.user_id);
                EditText passwordEditText = (EditText) findViewById(R.id.password_id);
                findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
                userNameEditText.setEnabled(false);
                passwordEditText.setEnabled(false);
                loginProcedure.validate_identity(userNameEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

    }

    /**
     * Returns false for null or empty input; otherwise the whole string must match the platform
     * EMAIL_ADDRESS pattern.
     */
    public static boolean isEmailValid(String email) {
        return email != null && !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Same pattern match as isEmailValid, but without its null and empty checks.
     */
    private boolean isValidEmail(String email__id) {
        return Patterns.EMAIL_ADDRESS.matcher(email__id).matches();
    }

    /**
     * Dispatches on msg.what; cases 44, 45 and 46 cast msg.obj to a JSONObject, while 47 and 145
     * read only local state.
     */
    @Override
    protected void activity_handleMessage(Message msg) {
        // Any exception raised while handling a message, such as a failed cast, is caught and
        // ignored, which leaves the screen as it was.
        try {
            Log.d(TAG, "activity_handleMessage:" + msg.what);
            switch (msg.what) {
                 case 44: //verify profile
                JSONObject reply = (JSONObject) msg.obj;
                // Reply to a password sign-in. For example, access "OK" with ID "123" stores "123"
                // under user_id_1 with LOGIN_OK true, saves it as profile/user_id and closes with
                // RESULT_OK; any other access value unlocks the inputs and reports failure.
                if (reply.optString("access").equals("OK")) {
                    userid = reply.optString("ID");
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    sharedPreferences.edit();
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("point_value_section", "point_val");
                    editor.putString("user_id_section", "user_id_1");
                    editor.putString("user_id_1", userid);
                    editor.putBoolean("LOGIN_OK", true);
                    // commit writes synchronously, so the values are stored before the screen
                    // finishes.
                    editor.commit();
                    mOpenHelper.save_meta_data("profile", "user_id", userid);

                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                } else { //re-enable the login controls

                    EditText userNameEditText = (EditText) findViewById(R.id.user_id);
                    EditText passwordEditText = (EditText) findViewById(R.id.password_id);
                    userNameEditText.setEnabled(true);
                    passwordEditText.setEnabled(true);

                    loginProcedure.showMsg("Login Failed!");

                    Button loginbut = (Button) findViewById(R.id.sign_in_button);
                    loginbut.setEnabled(true);

                    findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                }
                break;

            case 45://check validity
                // Reply to a step-0 check. A returned user_id means the identity exists: the
                // Facebook route logs straight in, and otherwise the screen becomes a password
                // sign-in with the identity locked.
                findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                JSONObject validity_reply = (JSONObject) msg.obj;
                if (validity_reply.optString("user_id").length() > 0) {
                    if (loginProcedure.fb_id.length() > 0) {

                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        userid = validity_reply.optString("user_id");
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("point_value_section", "point_val");
                        editor.putString("user_id_section", "user_id_1");
                        editor.putString("user_id_1", userid);
                        editor.putBoolean("LOGIN_OK", true);
                        editor.commit();

                        DatabaseHandler mOpenHelper = BravivexApplication.getHelper(this);
                        mOpenHelper.save_meta_data("profile", "user_id", userid);

                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    } else {
                        toolbar.setSubtitle("Sign-In");
                        EditText userNameEditText = (EditText) findViewById(R.id.user_id);
                        userNameEditText.setEnabled(false);
                        findViewById(R.id.info_id).setVisibility(View.VISIBLE);
                        findViewById(R.id.sign_in_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.password_id).setVisibility(View.VISIBLE);
                        findViewById(R.id.password_label).setVisibility(View.VISIBLE);
                        TextView tv = (TextView) findViewById(R.id.info_id);
                        EditText userPasswordEditText = (EditText) findViewById(R.id.password_id);
                        userPasswordEditText.requestFocus();
                        // For an email, the verify button is turned into Forget Password and the
                        // flow moves to step 5.
                        if (valid_email) {
                            tv.setText("Email already exist. If you can't remember the password click on Forget Password button to recover it, or key-in password to sign-in.");
                            Button verify = (Button) findViewById(R.id.verify_email);
                            verify.setEnabled(true);
                            verify.setText("Forget Password");
                            verify_id = 5;
                        }

                    }
                } else {
                    // With no user_id, the Facebook route asks for a userid in a dialog prefilled
                    // from user_name; an email moves the flow to step 1 to collect a name;
                    // anything else resets to step 0 and reports failure.
                    if (loginProcedure.fb_id.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle("Enter userid:");
                        final EditText input = new EditText(this);
                        if (validity_reply.has("user_name"))
                            input.setText(validity_reply.optString("user_name"));
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        // OK shows progress and submits the text through create_fb_identity, then
                        // hides the keyboard before it dismisses; Cancel only closes the dialog,
                        // so no identity is created.
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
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
                    } else {

                        if (valid_email) {
                            //if email is valid, register name for the user
                            TextView tv = (TextView) findViewById(R.id.email_label_id);
                            tv.setText("Sign-up, please enter your name:");
                            if (validity_reply.has("user_name"))
                                user_name = validity_reply.optString("user_name");
                            tv = (TextView) findViewById(R.id.info_id);
                            tv.setVisibility(View.GONE);
                            Button verify = (Button) findViewById(R.id.verify_email);
                            verify.setEnabled(true);
                            verify_id = 1;
                            EditText nameEditText = (EditText) findViewById(R.id.user_id);
                            // The input is cleared so that it can take the name in step 1.
                            nameEditText.setText("");
                        } else {
                            verify_id = 0;
                            ((Button) findViewById(R.id.verify_email)).setEnabled(true);
                            loginProcedure.showMsg("Login Failed!");
                        }
                    }

                }
                break;

            case 46:
                // Reply to identity creation. A user_id is stored the same way as a login;
                // Facebook users then go on to upload_profile_img while the screen stays open, and
                // email users are told that login details were mailed.
                JSONObject profile_reply = (JSONObject) msg.obj;
                if (profile_reply.optString("user_id").length() > 0) {

                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    userid = profile_reply.optString("user_id");
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("point_value_section", "point_val");
                    editor.putString("user_id_section", "user_id_1");
                    editor.putString("user_id_1", userid);
                    editor.putBoolean("LOGIN_OK", true);
                    editor.commit();
                    DatabaseHandler mOpenHelper = BravivexApplication.getHelper(this);
                    mOpenHelper.save_meta_data("profile", "user_id", userid);

                    if (loginProcedure.fb_id.length() > 0) {
                        loginProcedure.upload_profile_img(userid);
                    } else {
                        findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                        findViewById(R.id.info_id).setVisibility(View.VISIBLE);
                        TextView tv = (TextView) findViewById(R.id.info_id);
                        tv.setText("An email with login details has been sent to your inbox. If it's not there please check your spam box.");
                    }

                } else {

                    // No user_id means the loginid was refused. Facebook users get the dialog
                    // again, titled and prefilled from the reply when those fields are present;
                    // others stay on step 2 with the reply's title as the message and its
                    // user_name as the suggested input.
                    if (loginProcedure.fb_id.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        if (profile_reply.has("title"))
                            builder.setTitle(profile_reply.optString("title"));
                        else
                            builder.setTitle("Enter login id:");
                        final EditText input = new EditText(this);
                        if (profile_reply.has("user_name"))
                            input.setText(profile_reply.optString("user_name"));
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                findViewById(R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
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
                    } else {
                        findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                        findViewById(R.id.info_id).setVisibility(View.VISIBLE);
                        TextView tv = (TextView) findViewById(R.id.info_id);
                        tv.setText("loginid has already exist. Click Next to use recommended loginid.");
                        if (profile_reply.has("title"))
                            tv.setText(profile_reply.optString("title"));

                        Button verify = (Button) findViewById(R.id.verify_email);
                        verify.setEnabled(true);
                        verify_id = 2;
                        EditText nameEditText = (EditText) findViewById(R.id.user_id);
                        if (profile_reply.has("user_name"))
                            nameEditText.setText(profile_reply.optString("user_name"));
                    }
                }
                break;

            case 47://recover ID
                // The email hint is shown only outside the Facebook route; both routes close with
                // RESULT_OK, and this case stores no user id.
                if (loginProcedure.fb_id.length() == 0)
                    loginProcedure.showMsg("Please check your email.");
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
            case 145: //account verification
                // Shows the mailed-instructions notice and leaves the verify button disabled, so
                // the flow waits for the user to act on the email.
                findViewById(R.id.pbHeaderProgress).setVisibility(View.GONE);
                findViewById(R.id.info_id).setVisibility(View.VISIBLE);
                TextView tv = (TextView) findViewById(R.id.info_id);
                tv.setText("An email has been sent to you inbox. Follow the instructions.");
                Button verify = (Button) findViewById(R.id.verify_email);
                verify.setEnabled(false);
                break;
            }
        }catch(Exception e){

        }
    }

    /**
     * Clears the field's input type first, then hides the keyboard using the field's window token.
     */
    protected void hideSoftKeyboard(EditText input) {
        input.setInputType(0);
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding results to callbackManager is what lets a Facebook login result reach the
        // FacebookCallback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
