package com.ixremex.lib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import com.bravivex.lib.Base64;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.Chattext;
import com.bravivex.lib.DSolatCalc;
import com.bravivex.lib.JSONfunctions;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnceServiceCore extends BaseService
{
    static PlugginManager plugginManager;
    private String atag;
    private boolean reconnect;

    private static boolean isInsideUploads(File base, File target) {
        try {
            String basePath = new File(base, "uploads").getCanonicalPath();
            return target.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }


	public class ListenClientThread implements Runnable
	{
		public long ThreadID;
	    public Selector readSelector = null;
	    public Selector connectSelector = null;
	    public String IPAddress;
    	public int  TcpPort = 0;
    	private CharsetDecoder asciiDecoder;
		private ByteBuffer readBuffer;
		private SocketChannel sChannel;
	    private ByteBuffer writeBuffer;
	    public String TAG="CALLBUTTON";
	    public boolean init,bcommand;
	    boolean ret_process_id=false;
	    private boolean proceed;
	    boolean original_connected=false;
	    public boolean sameidconnected;
	    public Chattext LocalCht;
	    public int process_id;

	    boolean encode_fromid=false;
	    public boolean listen_thread=false;
        int CountChatItem=0;
        public boolean listen_block;

		@Override
		@SuppressWarnings("resource")
		public void run()
        {
        	try
        	{
                if (listen_thread)
                {
                	if (this.readSelector!=null) {
                		this.readSelector.close();
                		this.readSelector= null;
                		SignageApplication.listenSocket.close();
                	}
                	if (this.readSelector == null) this.readSelector = Selector.open();
                	if (this.connectSelector!=null) {
                		this.connectSelector.close();
                		this.connectSelector= null;
                	}
                	if (this.connectSelector == null) this.connectSelector = Selector.open();

                	if (!SignageApplication.reconnect) sendEmptyMessage(101);

                	SignageApplication.disconnected = false;
                }

                original_connected=SignageApplication.connected;

        		this.writeBuffer = ByteBuffer.allocateDirect(4096);
        		this.readBuffer  = ByteBuffer.allocateDirect(4096);
        		this.asciiDecoder = Charset.forName("US-ASCII").newDecoder();
        		try {

        			if (this.IPAddress.length()>1)
                    {
                      if (IPAddress.charAt(0)=='/') this.IPAddress = this.IPAddress.substring(1);
                    }
                    Log.d(TAG,"Connecting..."+this.IPAddress+" Thread="+String.valueOf(ThreadID));
     			    InetSocketAddress serverAddr = new InetSocketAddress(this.IPAddress, this.TcpPort);

	                this.sChannel = SocketChannel.open();
	                if (listen_thread)
	                {
	                    SignageApplication.connected=false;
		                SignageApplication.listenSocket = this.sChannel; //send to static
		                this.sChannel.socket().setKeepAlive(true);
	                }

                    if (listen_thread) {
	                    this.sChannel.configureBlocking(false);
	                    this.sChannel.register(this.connectSelector,SelectionKey.OP_CONNECT);
	                    this.sChannel.register(this.readSelector, SelectionKey.OP_READ);
                    }
                    else
                    {
	                     this.sChannel.configureBlocking(true);
                    }
                    SignageApplication.connecting=true;
        			SignageApplication.iConnecting=0;

            		if (listen_thread)
            		{
                		try {
							this.sChannel.connect(serverAddr);
						} catch (Exception e) {
						    SignageApplication.ErrorString=e.getMessage();
							Log.d(TAG,SignageApplication.ErrorString);
            				sendEmptyMessage(139);
            				SignageApplication.connected=false;
							return;
						}
            		}
            		else
            		{
                        this.sChannel.socket().connect(serverAddr,5000);
        		        if (!this.sChannel.isConnected() && (!listen_thread || listen_block))
        		        {
		                    	this.sChannel.close();
		                    	Log.d(TAG, "C: Connecting...failed!");
		                    	if (listen_thread && original_connected) SignageApplication.connected=true;
		                        return;
        		        }
            		}

                    SignageApplication.connecting=false;
        			SignageApplication.iConnecting=0;

                    if (listen_thread) {
                    	Log.d(TAG,"readIncomingMessages()");
                		SignageApplication.disconnected=false;
                        readIncomingMessages();
                		Log.d(TAG,"readIncomingMessages() Done! Thread="+String.valueOf(ThreadID));
                		this.sChannel.close();
                		if (SignageApplication.disconnected) sendEmptyMessage(106);
                		if (SignageApplication.disconnected) SignageApplication.connected=false;
                		if (sameidconnected)
                		{
  		                    SignageApplication.connected=false;
  		                    SignageApplication.auto_login=false;
                   		   SignageApplication.app_timer_on=false;
                		}
                		SignageApplication.disconnected=false;
                	    SignageApplication.connecting=false;
                		if (SignageApplication.connected) SignageApplication.disconnected=true;
                		return;

                	}

            	}
        		catch (IOException e)
        		{
        			Log.d(TAG, "C: Connecting...failed:Exception: " + e.getMessage());
                    if (listen_thread)
            		{
    			      SignageApplication.connecting=false;
        			  sendEmptyMessage(104);
            		}

	            	return ;
        		}

			    Log.d(TAG,"Connected to:"+this.IPAddress);
    			if (init) SignageApplication.initializing=true;
				SignageApplication.disconnected=false;

				int proceededOnce=0;

				String command="";
				if (this.LocalCht.Text.length()>0) command+="TX "+ this.LocalCht.Text+"\r\n";
				command+="CD "+ String.valueOf(this.LocalCht.command_id)+"\r\n";
				if (this.LocalCht.Fromid.length()>0)
				{
					if (encode_fromid)
					{
						command+="FR "+ Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" "+ this.LocalCht.Fromid +"\r\n";
					}
					else
					{
				    	command+="FR "+ this.LocalCht.Fromid +"\r\n";
					}
				}
				else {
					if (encode_fromid)
					{
						command+="FR "+ Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" \r\n";
					}
				}
				if (this.LocalCht.To.length()>0) command+="TO "+ this.LocalCht.To +"\r\n";
				if (this.LocalCht.Status>0) command+="ST "+ String.valueOf(this.LocalCht.Status)+"\r\n";
				if (this.LocalCht.Mode>0) command+="MD "+ String.valueOf(this.LocalCht.Mode)+"\r\n";
				if (this.LocalCht.Room.length()>0) command+="RM "+this.LocalCht.Room +"\r\n";
			    if (this.LocalCht.qnumber!=null)
			    {
			    	command+="SZ "+ String.valueOf(this.LocalCht.qnumber.length) +"\r\n";
			    	int len=this.LocalCht.qnumber.length;
				    int buffpos=0;
				    // the payload is sent base64-encoded in chunks of at most 60 bytes
                    do
                    {
                        int rc=Math.min(60,len-buffpos);
					    command+="BF "+ Base64.encodeBytes(this.LocalCht.qnumber,buffpos,rc) +"\r\n";
                        buffpos+=rc;
				    } while (buffpos < len);
			        this.LocalCht.qnumber=null;
			    }

			    // end of item followed by end of request
                command+=".\r\n..\r\n";
                sendMessage(this.sChannel,command);

				this.readBuffer.clear();

				StringBuffer balance = new StringBuffer();

                Chattext temp_cht = new Chattext("");

                readLoop:
                while (true)
                {
                    if (sChannel.read(this.readBuffer) == -1)
                    {
                        Log.d(TAG,"no more data break, balance len="+String.valueOf(balance.length()));
                        break;
                    }

                    // Flips the buffer
                    this.readBuffer.flip();
                    balance.append(asciiDecoder.decode(readBuffer).toString());

                    while (true)
                    {
                        // set when the request terminator was consumed and only its tail is left
                        boolean endFound=false;
                        scan:
                        {
                            if (balance.indexOf("..\r\n")==0)
                            {
                                if (!this.ret_process_id)
                                {
                                    SignageApplication.on_receiving_data=false;
                                    OnceServiceCore.this.sendAMessage(temp_cht, this.process_id);
                                    this.ret_process_id=true;
                                }
                                balance.delete(0, 4);
                                Log.d("CB","found dot dot \r\n, break balance len="+String.valueOf(balance.length()));
                                break scan;
                            }

                            if (balance.indexOf("\r\n..\r\n")==0)
                            {
                                if (!this.ret_process_id)
                                {
                                    SignageApplication.on_receiving_data=false;
                                    OnceServiceCore.this.sendAMessage(temp_cht, this.process_id);
                                    this.ret_process_id=true;
                                }
                                balance.delete(0, 4);
                                Log.d(TAG,"!FOUND double dots! before proceed="+ String.valueOf(balance.length()));
                                if (balance.length()<=2)
                                {
                                    endFound=true;
                                    break scan;
                                }
                            }

                            if (balance.indexOf(".\r\n")==0)
                            {
                                balance.delete(0, 3);
                                if (balance.length()==0) break scan;
                                Log.d(TAG,"found dot \r\n, break balance len="+String.valueOf(balance.length()));
                            }

                            int cpos=balance.indexOf("\r\n.\r\n");
                            if (cpos<0) break scan;

                            String last=balance.substring(0, cpos+5);
                            if (this.process_id==134) Log.d(TAG,String.valueOf(CountChatItem));
                            temp_cht.Init(last);

                            if (temp_cht.FillNext()==1)
                            {
                                CountChatItem++;

                                if (this.bcommand)
                                {
                                    if (this.process_id==124)
                                    {
                                        if (temp_cht.Text.length()>0)
                                        {
                                            SignageApplication.loginok=true;
                                        }
                                        else
                                        {
                                            SignageApplication.loginok=false;
                                        }
                                    }
                                    this.ret_process_id=true;
                                    SignageApplication.SharedChattext.Fromid=temp_cht.Fromid;
                                    SignageApplication.SharedChattext.Room=temp_cht.Room;
                                    SignageApplication.SharedChattext.Status=temp_cht.Status;
                                    SignageApplication.SharedChattext.Mode=temp_cht.Mode;
                                    SignageApplication.SharedChattext.To=temp_cht.To;
                                    SignageApplication.SharedChattext.Text=temp_cht.Text;
                                    SignageApplication.SharedChattext.command_id=temp_cht.command_id;
                                    Log.d(TAG,"count="+String.valueOf(CountChatItem)+
                                            " process_id="+String.valueOf(this.process_id)
                                            +" size="+String.valueOf(temp_cht.Size)+ " status="+String.valueOf(temp_cht.Status)+
                                            " id="+String.valueOf(temp_cht.command_id));
                                    if (temp_cht.Status > 0) if (encode_fromid) SignageApplication.on_receiving_data=true;else SignageApplication.on_receiving_data=false;
                                    else SignageApplication.on_receiving_data=false;
                                    if (!SignageApplication.on_receiving_data)
                                    {
                                        OnceServiceCore.this.sendAMessage(temp_cht, this.process_id);
                                    }
                                    else
                                    {
                                        FilterCommand(temp_cht,true);
                                    }
                                }

                                if (init)
                                {
                                    if (!proceed)
                                    {
                                        Log.d(TAG,"init=true "+last);
                                        if (temp_cht.Status==1)
                                        {
                                            proceed = true;

                                            SignageApplication.DisplayID=temp_cht.To;
                                            if (temp_cht.Text.length()>0) SignageApplication.TerminalID=temp_cht.Text;

                                            Log.d(TAG,"fromid="+temp_cht.Fromid);
                                            StringTokenizer st1 = new StringTokenizer(temp_cht.Fromid);
                                            int i=0;
                                            while (st1.hasMoreElements()) {
                                                String token=(String) st1.nextElement();
                                                i+=1;
                                                Log.d(TAG,"Token="+String.valueOf(i)+" "+token);
                                                if (i==2)
                                                {
                                                    int enabled_next=Integer.parseInt(token);
                                                    if (enabled_next>0) SignageApplication.enabled_next=true; else SignageApplication.enabled_next=false;
                                                }
                                                if (i==3)
                                                {
                                                    SignageApplication.access_right=Integer.parseInt(token);
                                                }
                                            }
                                            Log.d(TAG,"message handler0.2!");

                                            OnceServiceCore.this.sendAMessage(temp_cht, 998);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Log.d(TAG,"ret=0");
                            }

                            /*remove from balance the part that has been processed.*/
                            balance.delete(0, cpos+3);
                            if (this.process_id==134) Log.d(TAG,"3.134="+balance.toString());
                            if (!proceed || (proceededOnce!=0)) continue;
                            proceededOnce=1;
                        }

                        int cpos2r=balance.indexOf("\r\n..\r\n");
                        if (cpos2r>=0 || endFound)
                        {
                            Log.d(TAG,"!FOUND double dots!");
                            if (!encode_fromid)
                            {
                                balance.delete(0, cpos2r+6);
                                Log.d(TAG,"1.Double dots, break");
                                break readLoop;
                            }
                            if (temp_cht.Status==0)
                            {
                                balance.delete(0, cpos2r+6);
                                Log.d(TAG,"Status=0, break");
                                break readLoop;
                            }
                            balance.delete(0, cpos2r+6);
                        }
                        // Clears the buffer
                        this.readBuffer.clear();
                        continue readLoop;
                    }
	            }

               if (this.proceed)
  			   {
                  	this.readBuffer.clear();
                  	while (sChannel.read(this.readBuffer)!=-1)
                  	{
                      // Flips the buffer
                      this.readBuffer.flip();
                      // Received data is appended to the balance buffer
  		              balance.append(asciiDecoder.decode(readBuffer).toString());

 	                  while(true)
	                  {
				        int cpos=balance.indexOf("\r\n.\r\n");
				        if (cpos<0) break;
				        String last=balance.substring(0, cpos+5);
				        temp_cht.Init(last);
          			    while (temp_cht.FillNext()==1)
        		        {
        			       FilterCommand(temp_cht,true);
                        }
				   	    balance.delete(0, cpos+3);
	                  }
                      if (balance.indexOf("\r\n..\r\n")>=0)
                      {
                      	break;
                      }
					  this.readBuffer.clear();

                    }
                  	sendMessage(this.sChannel, ".\r\n..\r\n");

                  	if (init) OnceServiceCore.this.sendAMessage(temp_cht, 107);
				 }
                if (init)
                {
                	OnceServiceCore.this.sendAMessage(temp_cht, 102);
                }

                if ((!this.ret_process_id)	&&(bcommand))
  	            {
                     OnceServiceCore.this.sendAMessage(temp_cht,this.process_id);
                     this.ret_process_id=true;
  	            }

                this.sChannel.close();
                Log.d(TAG, "SOCKET CLOSE"+" id="+String.valueOf(this.process_id));
            }
        	catch (IOException e)
        	{
               	Log.d(TAG, e.getMessage()+" id="+String.valueOf(this.process_id));
        	}
        	catch (Exception e) {
				Log.e(TAG, "Error", e);
				SignageApplication.connected=false;
			}

        }
	}



	class  refreshHijriCalendar extends AsyncTask<Context, ProgressBar, JSONArray>{


		Boolean cancelTask = true;
		protected String download_svr=null;
		protected  String countrycode="MY";


		refreshHijriCalendar(){
			countrycode = PreferenceManager.getDefaultSharedPreferences(OnceServiceCore.this.getApplicationContext()).getString("countrycode","MY");
		    // cloud  link
		    download_svr = "https://www.hijri-service.example/";

		}

		@Override
		protected JSONArray doInBackground(Context... params) {

	/*construct url*/

		  DSolatCalc calc= new  DSolatCalc(OnceServiceCore.this.mOpenHelper.mContext);
		  calc.reloadOffset();
		  calc.hijri_date="";
		  calc.JakimIsyak="";
		  calc.cal=  Calendar.getInstance();

		  calc.calc_GLT=13.75;
		  calc.calc_GBT=100.5167;
		  calc.GMT=8;
		  calc.ignored_timed=true;
		  calc.do_hijri_calc=true;
		  calc.format24hr=true; /*use 24 hours*/
		  calc.TAG="hijri.calc";
		  calc.offset_second=0;
	      Calendar now = Calendar.getInstance();

	      int year = now.get(Calendar.YEAR);
	      int month = now.get(Calendar.MONTH) + 1; // Note: zero based!
	      int day = now.get(Calendar.DAY_OF_MONTH);
	      calc.CalcSolatTime(true, OnceServiceCore.this.mOpenHelper.mContext,year, month, day, "hijri.calc", true);


		  String url = download_svr+"actif_functions.php?id=2002&country_code="+countrycode+"&year="+calc.h_y+"&month="+calc.h_m;
          JSONArray  json = JSONfunctions.getJSONfromURL(url);
          Log.d(atag,"hijri.calendar: link:"+url);

		  return  json;
		}
		@Override
		protected void onPostExecute(JSONArray json) {

			Intent intent=null;
			if (json !=null) {
				try {

					if (json.length()>0) {

						 for(int i = 0; i < json.length(); i++){

							  JSONObject c = json.getJSONObject(i);

							  Log.d("hijri.calendar",c.toString());

							  String offset = c.optString("offset_symbol");
							  String year = c.optString("year");
							  String month = c.optString("month");
							  OnceServiceCore.this.mOpenHelper.save_meta_data("hijri",year+"_"+month+"_maxday",offset);

						 }
					}

				    intent = new Intent("SERVICE_UPDATE");
				    intent.putExtra("update_type",200);

			        sendBroadcast(intent);

				} catch (JSONException e) {
		            Log.d(atag,"main_calc:"+e.getMessage());

				}
			}


		}

		protected void stopIt() {
			cancelTask = false;
		}

	}

	class  refreshQOS extends AsyncTask<Context, ProgressBar, JSONArray>{


		Boolean cancelTask = true;

		@Override
		protected JSONArray doInBackground(Context... params) {

	/*construct url*/
			 String url="";
			if (OnceServiceCore.plugginManager.ward_info) {
			  url = "http://"+ SignageApplication.serverIpAddress +"/actif/actif_functions.php?id=2601&displayid="+SignageApplication.UserID;
			  Log.d(atag,"bed_info:"+url);
			}
			else
			{
      		  url= "http://"+ SignageApplication.serverIpAddress +"/actif/actif_functions.php?id=2600&userid="+OnceServiceCore.plugginManager.qosid+"&ward_info="+OnceServiceCore.plugginManager.ward_info+"&displayid="+SignageApplication.get_userid();
    		  Log.d(atag,"qos_mode:"+url);

			}

			JSONArray  json = JSONfunctions.getJSONfromURL(url);

		  return  json;
		}
		@Override
		protected void onPostExecute(JSONArray json) {

			Intent intent=null;
			try {

				if (json !=null) if (json.length()>0) {

					JSONObject json_chat =null;
					json_chat = json.getJSONObject(0);

					if (OnceServiceCore.plugginManager.ward_info)
					{
						for(int i = 0; i < json.length(); i++){

							 JSONObject json_vote =null;
							 json_vote = json.getJSONObject(i);
							 long size= json_vote.getLong("fsize");
							 String id_str = "bed_info_"+ json_vote.optString("doc_code");
							 String file = json_vote.optString("fileloc");

							 File sdCard= SignageApplication.get_external_path();


				    	     File file2 = new File(sdCard, "uploads"+file);
							 if (!isInsideUploads(sdCard, file2)) continue;
							 if (!file2.exists())
							 {
								String url2 = "http://"+ SignageApplication.serverIpAddress+ file;
								boolean allow_nett = false;

								String first_date="2017-01-01";

								plugginManager.fileAsync.do_svr_action("bed_info", id_str, url2, file, "ward_info", first_date, allow_nett,2601,size);
							 }


						}
 	                    intent = new Intent("SERVICE_UPDATE");
	                    intent.putExtra("update_type", 321);
	                    intent.putExtra("ward_info", plugginManager.ward_info);
	                    intent.putExtra("jarray", json.toString());
	                    intent.putExtra("file", "");

	                    sendBroadcast(intent);

					}
					else if (json_chat.has("userid"))
					{
						 String id_str = "qos_"+ json_chat.optString("userid");
						 /*update meta data*/
						OnceServiceCore.this.mOpenHelper.save_meta_data("qos_mode",id_str,json_chat.toString() );
						String file = "/"+json_chat.optString("fileloc");
						  Log.d(atag,"qos_mode: fileloc:"+file);

				   	     File sdCard= SignageApplication.get_external_path();
				   	     File file2 = new File(sdCard, "uploads"+file);

				   	  if (!isInsideUploads(sdCard, file2))
				   	  {
				   		 Log.d(atag,"qos_mode: invalid fileloc:"+file);
				   	  }
				   	  else if (file2.exists())
				   	  {
				   		 OnceServiceCore.plugginManager.get_qos_image(file2, json_chat);
				   	  }
				   	  else
				   	  {
						  String url2 = "http://" +  SignageApplication.serverIpAddress +"/"+ json_chat.optString("link");
						  plugginManager.fileAsync.do_svr_action("qos_sync", id_str, url2, file, "qos_profile", "2017-01-01",false,2600);
				   	  }


                        Log.d(atag,"qos_mode:"+json_chat.toString());
					}



				}

			} catch (JSONException e) {
			}


		}

		protected void stopIt() {
			cancelTask = false;
		}

	}


}
