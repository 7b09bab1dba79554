/*
 * Shows a list of profiles with venue, clinic, expertise and availability through the baseScroller
 * framework, which owns the scroll view and row container and calls the overrides here. getUrl
 * turns a function id into an endpoint and fills querystr, and InsertLayer turns one returned
 * object into a row. onPreprocess records the paging id from list responses, and InsertItems sends
 * follow results to FollowItems. Command 100 loads the list; 19 and 85 send a follow or unfollow
 * for the profile stored in a row's tag, to the apps and cafe paths.
 */
package com.bravivex.actif;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.bravivex.lib.MyScrollView;
import com.bravivex.lib.baseScroller;
import com.ixremex.lib.UserProfileActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocList extends baseScroller{

	/**
	 * Path segment for commands 100 and 19; command 85 uses cafe instead.
	 */
	static final String site="apps";
	static final String TAG="MYMASJID";

	/**
	 * Paging id taken from list responses in onPreprocess; while it is 0 list requests use mode 0,
	 * after that mode 2.
	 */
	private int id=0;
	/**
	 * Must be set before firstLoad; firstload_cond refuses to start while it is null.
	 */
	public String venueid="";

  	private int command_type=0;
  	protected String nearby_svr;



    /**
     * fragmentView must contain fragment_scroll_id and big_frame, which become the base class's
     * scroller and row container; init_cmd is 100, the function id getUrl maps to the list query.
     */
    public DocList(final Context context, View fragmentView,String auserid,String nearby_svr){
    	super(context,fragmentView,(MyScrollView)fragmentView.findViewById(R.id.fragment_scroll_id),(LinearLayout)fragmentView.findViewById(R.id.big_frame),auserid,"id",true,true,true);
        this.nearby_svr=nearby_svr;
        this.top_scroll=false;
        init_cmd=100;
    }



    /**
     * Only chooses the mode for the next list request: mode 0 while id is 0, otherwise mode 2 sent
     * with that id, e.g. id 57 gives ...&mode=2&id=57.
     */
    @Override
	protected void onReachBottom(int fCommand){

    	 if(id==0) this.mode=0;
    	 else           this.mode=2;



    }

    /**
     * The first load may start only once, when idle and with both venueid and userid non-null.
     */
    @Override
    protected boolean firstload_cond(){
        return (!bfirst_loaded&&!bloading&&venueid!=null&&userid!=null);
    }

    /**
     * Returns the endpoint and leaves the parameters in the inherited querystr; an unknown
     * function id returns null.
     */
    @Override
    protected String getUrl(int function_id,final View jsonView ){
    	String  url_json=null;



        switch(function_id){
        case 100:
          url_json=(nearby_svr+site+"/sc_functions.php");
          querystr="function_id="+String.valueOf(100)+"&userid="+userid+"&venueid="+venueid+"&mode="+String.valueOf(mode)+"&id="+String.valueOf(id);

          list_type=100;

          break;

        // jsonView must be a row tagged with its JSONObject; the request asks for the opposite of
        // its isfollowing, so follow=1 when that flag is false or absent.
        case 19:     //follow unfollow
            JSONObject jsonObj2 = (JSONObject)jsonView.getTag();
            boolean isfollowing2=jsonObj2.optBoolean("isfollowing");

             url_json = nearby_svr+site+"/sc_functions.php";

            querystr="function_id="+String.valueOf(function_id)+"&userid="+userid+"&profile_id="+jsonObj2.optString("user_id");
            if(!isfollowing2) querystr=querystr+"&follow=1";
            else              querystr=querystr+"&follow=0";

          break;

        // Same toggle as 19, but sent to the cafe path.
        case 85:

            JSONObject jsonObj = (JSONObject)jsonView.getTag();
            boolean isfollowing=jsonObj.optBoolean("isfollowing");

             url_json = nearby_svr+"cafe/sc_functions.php";

            querystr="function_id="+String.valueOf(function_id)+"&userid="+userid+"&profile_id="+jsonObj.optString("user_id");
            if(!isfollowing) querystr=querystr+"&follow=1";
            else             querystr=querystr+"&follow=0";

        	break;


        default:
        	url_json=null;
        }//switch



  return url_json;
   }   //overide

    /**
     * Inflates a doc_items row tagged with its JSON and binds photo, title with name, venue,
     * clinic, expertise, availability and online status.
     */
    @Override
    protected  View InsertLayer(int fetch_datatype,final JSONObject jsonObj){  //HEADER
                  LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  View layoutview = vi.inflate(R.layout.doc_items, null);
                  layoutview.setTag(jsonObj);
                	AQuery aq = new AQuery(layoutview);
                	try{
                		// Avatar is cached in memory and on disk, sized toward 200 px wide, aspect
                		// ratio kept.
                		aq.id(R.id.profile_img).progress(null).image(jsonObj.getString("profile_url"), true, true,200,0,null,-1,Float.MAX_VALUE);
                		aq.id(R.id.tv_displayname).text(jsonObj.getString("title")+" "+jsonObj.getString("name"));
                        aq.id(R.id.hospital).text(jsonObj.getString("venue_name"));
                        aq.id(R.id.subclinic).text(jsonObj.getString("subclinic"));
                        aq.id(R.id.expertise).text(jsonObj.getString("expertise"));
                        aq.id(R.id.availability).text(jsonObj.getString("availability"));
                        aq.id(R.id.online).text(jsonObj.getString("online")+" - "+jsonObj.getString("onlineStatus"));


                        TextView tv= (TextView)layoutview.findViewById(R.id.tv_displayname);
                	    tv.setTag(jsonObj);
                        // Opens the tapped profile; edit is true only when that profile's user_id
                        // equals the current userid.
                        tv.setOnClickListener(new View.OnClickListener() {
          			     @Override
          			     public void onClick(View v) {
          			      JSONObject jsonObj = (JSONObject)v.getTag();
        			        Intent i = new Intent(context,UserProfileActivity.class);
        			        try {
								i.putExtra("userid",userid);
						        i.putExtra("profile_id",jsonObj.getString("user_id"));
						        if(jsonObj.getString("user_id").equals(userid))  i.putExtra("edit", true);
								else                                             i.putExtra("edit", false);
							} catch (JSONException e) {
								Log.d(TAG, e.getMessage());

							}

				            context.startActivity(i);

          			     }
          			     });


                        View vi1= layoutview.findViewById(R.id.profile_img);
                        vi1.setTag(jsonObj);
                        // Photo taps open the same profile screen as name taps, with the same edit
                        // rule.
                        vi1.setOnClickListener(new View.OnClickListener() {
          			     @Override
          			     public void onClick(View v) {
          			      JSONObject jsonObj = (JSONObject)v.getTag();
          			      Intent i = new Intent(context,UserProfileActivity.class);

          			      try {
  							i.putExtra("userid",userid);
  					        i.putExtra("profile_id",jsonObj.getString("user_id"));
  					        if(jsonObj.getString("user_id").equals(userid))  i.putExtra("edit", true);
							else                                             i.putExtra("edit", false);
  						} catch (JSONException e) {
  							Log.d(TAG, e.getMessage());

  						}

            				      context.startActivity(i);
          			       }
          			     });


                        Button btn_follow= (Button) layoutview.findViewById(R.id.follow_id);
                		// The button is tagged with the whole row, the form getUrl and FollowItems
                		// expect for jsonView.
                		btn_follow.setTag(layoutview);
                        btn_follow.setOnClickListener(new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {

                              if(!bloading){
                            	  if(data_loaded){

                                  }
                             }



                           }
                         });



                	}catch (JSONException e) {

    				}




             return layoutview;

    }


   /**
    * Only list responses are inspected; every other command returns bReturn unchanged.
    */
   @Override
   protected boolean onPreprocess(int fCommand,final View jsonView,JSONObject returnjson,boolean bReturn){


	               switch(fCommand){

	               case 100:

	                     try {

	                    	 // A list response with id moves paging on and forces bReturn true;
	                    	 // without id, a JSONException leaves id and bReturn as they were.
	                    	 id=returnjson.getInt("id");
  	              	         if(!bReturn) bReturn=true;



	               	    } catch (JSONException e) {


	               	    }


                     break;
                 } //switch



              return bReturn;
    }


   @Override
   protected void onPostAction(int fCommand,final View jsonView,boolean bPreprocess){
	    // Clears command_type before the base class finishes the action.
	    command_type=0;
	   	super.onPostAction(fCommand,jsonView,bPreprocess);

    }


   @Override
   protected void InsertItems(int fCommand,final View jsonView,final JSONArray array,final int j){

  	        FollowItems(fCommand,jsonView,array,j);
      }

    /**
     * Applies a follow response to its row: commands 19 and 85 update the button and the row's
     * JSON, and any other command goes to the base handler.
     */
    private void FollowItems(int fCommand,final View jsonView,final JSONArray array,final int j){
  	           switch(fCommand){
  	           case 19:
  	                 try {
  	                	    AQuery aq= new AQuery(jsonView);


  	                	    // In command 19 the server's isfollowing decides the state, and it is
  	                	    // written back into the row tag and mirrored to the local helper list.
  	                	    boolean isfollowing =array.getJSONObject(j).getBoolean("isfollowing");
  	                	    Button btn_follow= (Button) jsonView.findViewById(R.id.follow_id);
  	                        if(isfollowing){
  	                            btn_follow.setBackgroundResource(R.drawable.button_bg_highlight);
  	                            btn_follow.setText("FOLLOWING");

  	                            JSONObject jsonObj=(JSONObject)jsonView.getTag();
  	                            jsonObj.put("isfollowing",true);
  	                            SolatApplication.getHelper(context).add_following(jsonObj);
  	                        }
  	                       else{
  	                    	   btn_follow.setBackgroundResource(R.drawable.button_bg_transparent);

  	                    	   JSONObject jsonObj=(JSONObject)jsonView.getTag();
  	                    	   // user_mode 1 shows +REQUEST instead of +FOLLOW.
  	                    	   if(jsonObj.getInt("user_mode")==1)  btn_follow.setText("+REQUEST");
  	                    	   else                                btn_follow.setText("+FOLLOW");
  	                    	   jsonObj.put("isfollowing",false);
  	                    	   SolatApplication.getHelper(context).delete_following(jsonObj);
  	                       }
  	                 } catch (JSONException e) {
  	                }
  	              break;
  	           case 85:

  	        	     try {
                                // Command 85 stores the server's requested flag, but the button
                                // follows the row's stored isfollowing, not the response.
                                boolean requested = array.getJSONObject(j).getBoolean("requested");
                                JSONObject jsonObj=(JSONObject)jsonView.getTag();
                                jsonObj.put("requested", requested);
                                boolean isfollowing=jsonObj.getBoolean("isfollowing");
     	                	    Button btn_follow= (Button) jsonView.findViewById(R.id.follow_id);
     	                        if(isfollowing){
     	                            btn_follow.setBackgroundResource(R.drawable.button_bg_highlight);
     	                            btn_follow.setText("FOLLOWING");

     	                        }
     	                       else{
     	                    	   btn_follow.setBackgroundResource(R.drawable.button_bg_transparent);

     	                    	   // While not following, REQUESTED takes priority over the follow
     	                    	   // or request label.
     	                    	   if(requested)      btn_follow.setText("REQUESTED");
                                   else{
	                                  if(jsonObj.getInt("user_mode")==1)  btn_follow.setText("+REQUEST");
	                    	          else                                btn_follow.setText("+FOLLOW");
                                   }

     	                       }
     	                 } catch (JSONException e) {
     	                }
     	              break;

  	        default:
  	               super.InsertItems(fCommand,jsonView,array,j);
  	            break;
  	            }
      }








 }
