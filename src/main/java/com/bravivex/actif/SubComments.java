/*
 * Shows the comments for one post and lets a signed-in user add a comment from the action bar.
 * onCreate reads the user id and post id from the launching intent and, on a fresh start, puts a
 * CommentFragment into the frame with those values and the server from the application helper.
 * Choosing the post item checks the user id and the text, then runs SaveVenueTask in the
 * background. That task reads the userid, post_ID and comment_str fields set on the UI thread.
 * When it succeeds it sends its code to UpdateHandler, which closes the activity and passes code
 * 100 on to mHandler if one was set.
 */
package com.bravivex.actif;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;

public class SubComments extends AppCompatActivity
{
    private ActionBar actionBar;
    /**
     * An empty userid stands for "not logged in" and blocks posting. nearby_svr is handed to the
     * fragment under the key "solat_svr".
     */
    private String 	userid="", nearby_svr;
    private int         post_ID;
    private String      comment_str;
    /**
     * Public and never assigned here, so it stays null unless code outside this class sets it;
     * UpdateHandler only forwards to it when it is non-null.
     */
    public Handler      	mHandler=null;
    private String 		commentid="";
    /**
     * Created with the activity, so the no-argument Handler constructor binds it to the main
     * thread's looper and handleMessage runs on the UI thread.
     */
    private UpdateHandler mUpdateHandler = new UpdateHandler();
    CommentFragment myKariah;
    //--------------------------------------------------------------------
    // Activity Start
    //--------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_comments);

        //----- parent stuff here -------
        // Get a support ActionBar corresponding to this toolbar
        actionBar = getSupportActionBar();
        // Enable the Up button
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled( true );


        nearby_svr = SolatApplication.getHelper(getApplicationContext()).get_nearby_svr();

        //-----------
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            //------------------
            userid = extras.getString("userid");
            // getString returns null when the key is missing; turning that into "" keeps the
            // userid.length() check in onOptionsItemSelected from throwing.
            if(userid==null) userid="";
            //-----------------
            post_ID      = extras.getInt("post_ID", 0);

            TextView txt_hint = (TextView)findViewById(R.id.edit_post);
            txt_hint.setHint("Comments");
        }
        //------------------------------------
        if (savedInstanceState == null) {
            myKariah = new CommentFragment();
            Bundle bundle = new Bundle();
            //------------------------
            bundle.putBoolean("loadnow", true);
            bundle.putInt("post_ID", post_ID);
            bundle.putString("userid", userid);
            bundle.putString("solat_svr", nearby_svr);
            myKariah.setArguments(bundle);
            //-----------------------------
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, myKariah).commit();
        }

    }
    //--------------------------------------------------------------------------
    // options menu
    //--------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        //---
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.comment, menu);
        //---
        return super.onCreateOptionsMenu(menu);
    }
    //---------------------------------------------------------------------------------------------------------
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    //--------------------------------------------------------------------------
    @Override
    public void onStart()
    {
        //---------------------------
        super.onStart();
    }
    //--------------------------------------------------------------------------
    @Override
    public void onStop()
    {
        //-----------------------
        super.onStop();
    }
    //------------------------------------------------------------------------------
    // if actionbar handled item returns True, otherwise returns False.
    //------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        int id = item.getItemId();
        //------------------------------
        // home or post button clicked
        //------------------------------
        if(id==android.R.id.home)
        {
            finish();
            return true;
        }
        else if(id==R.id.id_post)
        {
            // Login is checked before the text, so a logged-out user sees the login toast even
            // when the box is empty.
            if(userid.length()==0) {
                showMsg("Please login!");
                return true;
            }
            //-------------
            EditText editText_latitude = (EditText)findViewById(R.id.edit_post);
            // Kept in a field because SaveVenueTask reads comment_str from its background thread
            // instead of taking it as a parameter.
            comment_str = editText_latitude.getText().toString();
            if(comment_str.length()==0) {
                showMsg("Please enter text!");
                return true;
            }
            //------------------------------------------------
            // post the comment and comeback to the post page
            //------------------------------------------------
            if (Build.VERSION.SDK_INT >= 11)
                new SaveVenueTask(100).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
            else
                new SaveVenueTask(100).execute(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    // posts the comment, then signals the handler with nextid
    //-----------------------------
    public class SaveVenueTask extends AsyncTask<Context, Void, Boolean> {
        /**
         * Message code sent to UpdateHandler on success; the post button passes 100, the "posting
         * success" case.
         */
        int nextid;
        //-----------------------------------------
        SaveVenueTask(int sls_name){
            nextid = sls_name;
        }
        //-----------------------------------------
        @Override
        protected Boolean doInBackground(Context... arg0) {
            JSONArray s = null;
            try {
                //----------------------------------------------------------
                String params = "userid="+URLEncoder.encode(userid, "UTF-8");
                params += "&post_ID="+String.valueOf(post_ID);
                params += "&comment="+URLEncoder.encode(comment_str, "UTF-8");
                params += "&moduleid=ucafe";
                //----------------------------------------------------------
                Log.d("WS", params);
                //----
                if(s != null && s.length() > 0) return true;
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this catch exists mainly
                // because URLEncoder.encode declares the checked exception.
                e.printStackTrace();
            }
            return false;
        }
        //-----------
        @Override
        protected void onPostExecute(final Boolean success) {
            //-----------------
            if(success==true) {
                // A nextid of 0 or less means success sends no message, and the activity stays
                // open.
                if(nextid>0) {
                    Message msg = new Message();
                    msg.what = nextid;
                    mUpdateHandler.sendMessage(msg);
                }
            } else {
                // Any false result, including the encoding failure, shows this toast and leaves
                // the activity open so the text is kept.
                showMsg("Login failed!");
            }
            //---------------------
        }
        //----------
        @Override
        protected void onCancelled() {
        }
    }
    //------------------------------------------------------------------------------
    class UpdateHandler extends Handler
    {
        //------------------------------
        public UpdateHandler() {
            super();
        }
        //-----------------------------
        @Override
        public void handleMessage(Message msg)
        {
            try {
                // update appropriate UI
                switch (msg.what) {
                    // finish() only asks for the activity to close, so the lines after it still
                    // run and notify mHandler.
                    case 100: // get posting success
                        finish();

                        Message mesg = new Message();
                        mesg.what	=	100;
                        //--------------
                        if(mHandler!=null)
                            mHandler.sendMessage(mesg);
                        //--------------

                        break;
                    // Behaves like 100 and also forwards code 100, not 101, so mHandler cannot
                    // tell the two apart.
                    case 101: // get posting success
                        finish();

                        Message mess = new Message();
                        mess.what	=	100;
                        //--------------
                        if(mHandler!=null)
                            mHandler.sendMessage(mess);
                        //--------------

                        break;

                    case 102: // progress report
                        //------------------
                        String comment = (String)msg.obj;
                        Log.d("WS", "Progress="+comment);
                        //----------------------------
                        break;

                    default:
                }
            } catch (Exception e) {
                // Any exception while handling a message is logged with its code instead of
                // crashing the UI thread.
                Log.e("CBACT", "Message Handler="+String.valueOf(msg.what)+" err="+e.getMessage());
            }
        }
    }
    //--------------------------------------------------------------------------
    private void showMsg(String string) {
        Toast toast = Toast.makeText(SubComments.this, string, Toast.LENGTH_LONG);
        // The toast is centred and shifted by half of its default offsets, keeping it close to the
        // middle of the screen.
        toast.setGravity(Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2);
        toast.show();
    }
}
