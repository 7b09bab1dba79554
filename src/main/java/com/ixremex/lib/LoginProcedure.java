/*
 * Sends account requests to a server through the coreAsync base class and relays each reply by
 * numeric id. Each request method builds querystr from its arguments and the fb_id and venueid
 * fields, then calls execute with id 44, 45, 145 or 46. InsertItems later forwards row r of the
 * JSON reply to send_message under the same id. Id 47 is the profile-image path: getUrl downloads
 * a picture into a PNG file and returns null, then onPostAction starts UploadService with that
 * file and sends message 47. Callers set the public fields before making a request.
 */
package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bravivex.lib.BravivexApplication;
import com.bravivex.lib.coreAsync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginProcedure extends coreAsync {
    public String	    fb_id =""					        ;
    public String	    fbid =""					        ;
    public String	    venueid =""					        ;
    public String	    Name =""					        ;
    public String	    email_addr =""					    ;
    public String       user_id=""                          ;
    public File         file=null;
    private String site="cafe";
    /**
     * Base address; getUrl appends site and the sc_functions.php path to it.
     */
    protected String            nearby_svr ;

    public LoginProcedure(final Context ctx, final String nearby, final  String appName) {
        super(ctx,true);
        nearby_svr = nearby;
        site = appName;
    }

    /**
     * Returns null for null input, and string concatenation then writes it as "null". For example,
     * "a b&c" becomes "a+b%26c". UTF-8 is always supported, so the catch only returns the raw
     * value as a formality.
     */
    private static String encodeParam(String value) {
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public void validate_identity(String user_name,String pass_word){

        // venueid is appended without encoding, unlike the user name and password.
        this.querystr=  "user_name="+encodeParam(user_name)+
                "&pass_word="+encodeParam(pass_word)+
                "&venueid="+venueid;

        this.execute(44,null);
    }


    /**
     * Sends the same query as recover_identity; only the request id differs (45 here, 145 there).
     */
    public void verify_identity(String email){
        email_addr=email;
        this.querystr=  "fb_id="+fb_id+
                "&email="+encodeParam(email_addr)+
                "&venueid="+venueid;

        this.execute(45,null);
    }

    public void recover_identity(String email){
        email_addr=email;
        this.querystr=  "fb_id="+fb_id+
                "&email="+encodeParam(email_addr)+
                "&venueid="+venueid;

        this.execute(145,null);
    }


    /**
     * username and Name go straight to URLEncoder, so a null throws NullPointerException, which
     * this catch does not handle. An encoding failure sends nothing.
     */
    public void create_fb_identity(String username){
        try {
            String tt =  URLEncoder.encode(username, "UTF-8");
            String nn = URLEncoder.encode(Name, "UTF-8");

            this.querystr = "fb_id=" +fb_id+
                    "&name=" +nn+
                    "&user_name="+tt+
                    "&venueid="+venueid+
                    "&email="+encodeParam(email_addr);
            this.execute(46,null);
        } catch (UnsupportedEncodingException e) {

        }
    }


    public void upload_profile_img(String uid){
        // Kept for onPostAction, which adds it to the upload query.
        user_id=uid;
        do_server_action(47,null,null);
    }


    @Override
    protected String getUrl(int id, final View obj) {
        String url = nearby_svr + site +"/sc_functions.php";

        if(id==47) {
            String filename=String.valueOf(System.currentTimeMillis())+".png";

            url=null;
            try{
                String fbimage ="https://graph.facebook.com/"+fbid+"/picture?type=large";
                Log.d("CAFE",fbimage);
                HttpURLConnection connection = (HttpURLConnection) new URL(fbimage).openConnection();
                connection.setDoInput(true);
                connection.connect();

                // decodeStream returns null for undecodable data. The stream has already created
                // an empty file, and compress then throws into the outer catch.
                Bitmap bmp = BitmapFactory.decodeStream(connection.getInputStream());
                try {
                    File ftmp = BravivexApplication.get_external_path();

                    file= new File(ftmp, filename);
                    OutputStream fOut = null;
                    try {
                        Log.d("d","saving...1");
                        Log.d("d","saving...2");
                        fOut = new FileOutputStream(file);
                        bmp.compress(Bitmap.CompressFormat.PNG, 80, fOut);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {

            }


        }
        return url;
    }


    @Override
    protected void onPostAction(int id, final View obj, boolean err) {
        // Acts only for id 47, and only when getUrl produced a file that exists. The upload path
        // has no base prefix and carries function_id 7 and the stored user_id.
        if(id==47) {
            if (file != null) {
                if (file.exists()) {
                    showMsg("Uploading profile image...wait!");
                    String str_1= site
                            +"/sc_functions.php?";

                    String str_2 = "function_id="+
                            String.valueOf(7)+
                            "&userid="+user_id;

                    Intent in1 = new Intent(context, UploadService.class);

                    Bundle extras = new Bundle();
                    extras.putString("querystr",str_2);
                    extras.putString("svr_url",str_1);
                    extras.putInt("id",100);
                    extras.putBoolean("delete",true);
                    extras.putString("title","Profile Image...");
                    extras.putString("filename",file.getAbsolutePath());
                    in1.putExtras(extras);

                    Log.d("d","saving...3.1");
                    context.startService(in1);

                    send_message(47,null,null);

                }
            }
        }
    }


    @Override
    protected void InsertItems(int id, final View obj,final JSONArray json, final int r) {
        JSONObject eachItem;
        switch(id){
            case 44: // validate
                try {
                    eachItem = json.getJSONObject(r);
                    send_message(44,null,eachItem);
                } catch (JSONException e) {

                }

                break;
            case 45:
                try {
                    eachItem = json.getJSONObject(r);
                    send_message(45,null,eachItem);
                } catch (JSONException e) {

                }
                break;
            case 145:
                try {
                    eachItem = json.getJSONObject(r);
                    send_message(145,null,eachItem);
                } catch (JSONException e) {

                }
                break;
            case 46:
                try {
                    eachItem = json.getJSONObject(r);
                    send_message(46,null,eachItem);
                } catch (JSONException e) {

                }
                break;
            default:
                break;
        }
    }
}
