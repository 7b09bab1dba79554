/*
 * Runs one server request at a time on an AsyncTask and queues further requests until the current
 * one finishes. The do_*_action methods take _mutex and start a getNews task when bloading is
 * false; when it is true, the queueing variants append an ActionQueue entry instead. getNews asks
 * the getUrl hook for an address and fetches a JSON array by GET or POST using the shared
 * querystr. On completion it feeds the items through the onPreAction, onPreprocess, InsertItems
 * and onPostAction hooks. It then clears bloading under _mutex and starts the oldest queued
 * action, so the queue drains first-in first-out, one request after another.
 */
package com.bravivex.lib;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class coreAsync
{
	/**
	 * Chooses the transport in doInBackground: false sends a GET with querystr appended after '?',
	 * true sends querystr as a form-encoded POST body.
	 */
	protected boolean post_method=false;
	/**
	 * Query or body of the request in flight. There is one per instance, so it is replaced only
	 * when a new action starts or a queued action carries its own string.
	 */
	public String querystr = "";
	/**
	 * Set true once any item reaches InsertItems.
	 */
	public boolean data_loaded=false;
	protected boolean bfirst_init=false;
	/**
	 * True while a getNews task is running; it is read and written under _mutex and cleared only
	 * when post-processing finishes.
	 */
	public boolean bloading=false;
	/**
	 * Target of send_message; while it is null, every send_message call does nothing.
	 */
	public Handler mHandler = null;
	public String keyid="id";
	public String userid="";
	public String TAG="coreasync";
	/**
	 * When true, result handling runs on a new plain Thread instead of the UI thread that runs
	 * onPostExecute, so the hooks then run off the UI thread.
	 */
	public boolean thread_safe=false;
	
	/**
	 * Waiting actions in arrival order; index 0 is taken next.
	 */
	private Vector<ActionQueue> pendingActions = new Vector<ActionQueue>();
	/**
	 * Fair reentrant lock guarding bloading, querystr and pendingActions. Because it is reentrant,
	 * the thread holding it may lock it again, as do_server_action does.
	 */
	public final Lock _mutex = new ReentrantLock(true);
	protected Context context;
	/**
	 * Base64 of the UTF-8 bytes. Base64.DEFAULT wraps long output into lines and ends it with a
	 * newline, and an unsupported encoding yields an empty string.
	 */
	protected String encode64(String input)
	{
		String s;
		byte[] data;
		try {
			data = input.getBytes("UTF-8");
			s = Base64.encodeToString(data, Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			s="";
		}

		return s;
	}
	
	public coreAsync(final Context acontext,boolean post)
	{
		context=acontext;
		post_method=post;
	}
	
	public coreAsync(final Context acontext,boolean post,Handler tempHandler)
	{
		context=acontext;
		post_method=post;
		mHandler=tempHandler;
	}
	/**
	 * Starts cmd at once when idle; otherwise it queues cmd with its own query string qs, which is
	 * copied into querystr only when the action is dispatched. Example: with 300 entries waiting,
	 * a busy call still adds a 301st; the next busy call sees more than 300 and returns false, so
	 * the queue holds at most 301.
	 */
	public boolean do_svr_action(int cmd,View obj,View orig,final String qs)
	{
		_mutex.lock();
		if (!bloading) {
			Log.d(TAG,"start action cmd="+cmd);
			// A cmd of zero or less starts nothing but still reports success.
			if (cmd>0)
			{
				bloading=true;
				querystr=qs;
				// executeOnExecutor exists only from API 11, so older versions fall back to
				// execute().
				if (android.os.Build.VERSION.SDK_INT>=11)
					new getNews(cmd,obj,orig).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);	
				else
					new getNews(cmd,obj,orig).execute(context);	
			}
			_mutex.unlock();
			return true;
		}
		else
		{
			if (pendingActions.size()>300)
			{
				Log.d(TAG,"queue > 300 abort "+cmd);
				_mutex.unlock();
				return false;
			}
			// A duplicate cmd is only logged; it is still queued and will run again.
			for (int i = 0; i < pendingActions.size(); i++) {
				if (pendingActions.get(i).cmd==cmd)
					Log.d(TAG,"already exist ="+cmd+" queue size="+String.valueOf(pendingActions.size()));
			}
			Log.d(TAG,"insert into queue ="+cmd+" queue size="+String.valueOf(pendingActions.size())+" querystr:"+qs);

			ActionQueue a=new ActionQueue(cmd,obj,orig,qs);
			pendingActions.add(a);	
		}
		if (!bloading) {
			if (pendingActions.size()>0) {
				ActionQueue a=pendingActions.get(0);
				pendingActions.remove(0);
				{
					bloading=true;
					querystr=a.querystr;
					if (android.os.Build.VERSION.SDK_INT>=11)
						new getNews(cmd,obj,orig).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);	
					else
						new getNews(cmd,obj,orig).execute(context);	    
				}
			}
		}
		_mutex.unlock();
		
		return true;
	}		
	/**
	 * Same start path as the String variant, but querystr is left untouched. When busy, it queues
	 * only if queue is true, storing no query string; otherwise it returns false.
	 */
	public boolean do_svr_action(int cmd,View obj,View orig,boolean queue)
	{
		_mutex.lock();
		if (!bloading) {
			Log.d(TAG,"start action cmd="+cmd);
			if (cmd>0)
			{
				bloading=true;
				if (android.os.Build.VERSION.SDK_INT>=11)
					new getNews(cmd,obj,orig).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);	
				else
					new getNews(cmd,obj,orig).execute(context);	
			}
			_mutex.unlock();
			return true;
		}
		if (queue)
		{
			if (pendingActions.size()>300)
			{
				Log.d(TAG,"queue > 3 abort "+cmd);
				_mutex.unlock();
				return false;
			}
			for (int i = 0; i < pendingActions.size(); i++) {
				if (pendingActions.get(i).cmd==cmd)
					Log.d(TAG,"already exist ="+cmd+" queue size="+String.valueOf(pendingActions.size()));
			}
			Log.d(TAG,"insert into queue ="+cmd+" queue size="+String.valueOf(pendingActions.size()));

			ActionQueue a=new ActionQueue(cmd,obj,orig);
			pendingActions.add(a);
			_mutex.unlock();
			return true;
		}
		_mutex.unlock();
		return false;
	}
	
	/**
	 * Starts cmd only when idle and never queues, so it returns false while a request is running.
	 * Completion uses it to dispatch queued actions once bloading has been cleared.
	 */
	public boolean do_server_action(int cmd,View obj,View orig)
	{
		_mutex.lock();
		if (!bloading) {
			Log.d(TAG,"start action cmd="+cmd);
			if (cmd>0)
			{
				// The reentrant lock balances this inner lock and unlock pair, so the hold count
				// is back to one afterwards.
				_mutex.lock();
				bloading=true;
				_mutex.unlock();
				if (android.os.Build.VERSION.SDK_INT>=11)
					new getNews(cmd,obj,orig).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);	
				else
					new getNews(cmd,obj,orig).execute(context);	
			}
			_mutex.unlock();
			return true;
		}
		_mutex.unlock();
		return false;
	}

	public void showMsg(final String r)
	{
		Log.d("Core",r);
		Toast toast = Toast.makeText(context, r, Toast.LENGTH_LONG); 
	    toast.setGravity(Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2); 
	    toast.show();
	}
	
	/**
	 * Only logs; the context argument is not used and nothing is shown.
	 */
	public void showMsg(final Context thecontext,final String r)
	{
		Log.d(TAG,r);
	}
	
	/**
	 * Prefixes function_id: cmd 5 with querystr "a=1" gives "function_id=5&a=1". The prefix stays
	 * in querystr even when do_server_action refuses the call because a request is running.
	 */
	protected void execute(int cmd,View obj)
	{
		querystr="function_id="+String.valueOf(cmd)+"&"+querystr;
		do_server_action(cmd,obj,null);
		
	}


	public void send_message(int what, int arg1, int arg2,Object obj)
	{
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = what;       
			msg.arg1= arg1;
			msg.arg2= arg2;
			msg.obj = obj;     
			mHandler.sendMessage(msg);
		}
	}

	public void send_message(int what, int arg1, Object obj)
	{
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = what;       
			msg.arg1= arg1;
			msg.obj = obj;     
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Sends the view when atv is set and the JSON object otherwise, so only what tells the
	 * receiver which one to expect.
	 */
	public void send_message(int what, View atv,JSONObject msg_json)
	{
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = what;       
			if (atv == null)
				msg.obj = msg_json;
			else
				msg.obj = atv;     
			mHandler.sendMessage(msg);
		}
	}
	// Called before executing task, if the task need to retrieve from server then return url
	protected String getUrl(int cmd,View obj)
	{
		// Null skips the request: doInBackground returns null and completion reports err as true.
		return null;
	}
	
	// Called when the task is created, before getUrl
	protected void onInitAction(final int command_id,View obj, View orig)
	{
		
	}
	
	// Called before call InsertItems
	protected void onPreAction(final int command_id,View obj, JSONArray json)
	{
		
	}
	
	// Called before InsertItems for each item
	protected boolean onPreprocess(final int cmd, View obj,JSONObject json,boolean isfirst)
	{
		// The default passes the flag through unchanged, so it stays false for every item.
		return isfirst;
	}
	
	// Called after all insert items are finished
	protected void onPostAction(final int command_id,final View obj,boolean err)
	{
		
	}
	// Called after fetch each json object from server
	protected void do_background_process(final int cmd,final JSONObject json,int index)
	{
		
	}
	// Insert item to listview or anywhere
	protected void InsertItems(final int command_id,final View obj,final JSONArray json,final int index)
	{
		
	}
	
	public void Clear()
	{
		
	}
	/**
	 * Task for one action: the constructor runs on the caller's thread, doInBackground on a pool
	 * thread and onPostExecute on the UI thread.
	 */
	public class getNews extends AsyncTask<Context, Void, JSONArray> {


		private View obj=null;
		private View orig=null;
		private int command_id=0;
		getNews(int cmd,View o,View o2)
		{
			obj=o;
			orig=o2;		
			command_id=cmd;
			// Highlights the triggering view green until the non-thread_safe completion path
			// restores its background.
			if (orig!=null)
				orig.setBackgroundColor(Color.rgb(0, 255, 0));
			onInitAction(cmd,obj,orig);
		}
		  @Override
		    protected JSONArray doInBackground(Context... urls) { 
			  
			  String url = getUrl(command_id,obj);
			  if (post_method==false)
			  {
			  	  if (url!=null)
			  	  {
			  		Log.i(TAG,url+"?"+querystr);
					Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
					return JSONfunctions.getJSONfromURL(url+"?"+querystr);
			  	  }
			  }
			  else
			  {
				  if (url!=null)
				  {
				  Log.i(TAG,url+"?"+querystr); 
				  return get_post_method(url);
				  }
			  }
			return null;
		  }

		  /**
		   * Posts querystr as a form body and parses the reply as a JSON array. It returns null on
		   * a non-200 status, an I/O or URL error, or a reply that is not an array of objects.
		   * Before returning, it calls do_background_process for each element on this background
		   * thread.
		   */
		  protected JSONArray get_post_method(String urlStr)
		  {
			StringBuilder sb = new StringBuilder();
			URL url;
			HttpURLConnection  urlConn = null;
			JSONArray json=null;
			try {
				Log.d(TAG,"start...:"+urlStr); 

				// getBytes() uses the platform default charset, and Content-Length is the
				// resulting byte count, not the character count.
				byte[] postData = querystr.getBytes();
				int postDataLength = postData.length;
				url = new URL(urlStr);
				urlConn = (HttpURLConnection) url.openConnection();
						
				urlConn.setDoOutput(true);
				// Redirects are not followed, so a 3xx reply fails the 200 check and yields null.
				urlConn.setInstanceFollowRedirects(false);
				urlConn.setRequestMethod("POST");
				urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				urlConn.setRequestProperty("charset", "utf-8");
				urlConn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			    urlConn.setUseCaches(false);
				DataOutputStream wr = new DataOutputStream(urlConn.getOutputStream());
				wr.write( postData );
				int response = urlConn.getResponseCode();
				String rs= urlConn.getResponseMessage();
				Log.i(TAG, "HTTP Response is : "+ rs + ": " + response);
			    wr.flush();
			    wr.close();
			    if (response != 200) {
		            System.out.println(urlConn.getResponseMessage());
		         } else {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            urlConn.getInputStream(), "utf-8"));
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with newlines, which the JSON parser treats as
                        // whitespace.
                        sb.append(line + "\n");
                        Log.d(TAG,line);
                    }
                    reader.close();
                    json=null;
					try {
						Log.d(TAG,"f="+sb.toString());
			            JSONArray parsed = new JSONArray(sb.toString());
						int total = parsed.length();
						for (int i = 0; i < total; i++) {
							JSONObject aobj = parsed.getJSONObject(i);
							do_background_process(command_id,aobj,i);
						}
						// Assigned only after every element has been processed. A non-object
						// element therefore leaves the result null, even though earlier elements
						// already reached do_background_process.
						json = parsed;
					} 
					catch (JSONException e) 
					{
						Log.e(TAG, "Error parsing data " + e.toString()+" url:"+urlStr );
					}	
					System.out.println(""+sb.toString());
		        }			
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			finally
			{
				// Disconnect runs on every path, including errors.
				if (urlConn != null)
					urlConn.disconnect();
			}
			
			return json;
		  }

		  @Override
		  protected void onPostExecute(final JSONArray json) {
		
			if (thread_safe)
			{
				ThreadSavePostExecute itemsPostProcess=new ThreadSavePostExecute(json);
				Thread t=new Thread(itemsPostProcess);
				t.start();
			}
			else
			{
				boolean err=true;
			    if (json!=null) {
			    	err=false;
			    	
			    	onPreAction(command_id,obj,json);
			    	
			    	Log.d(TAG,"before cmd="+String.valueOf(command_id)+" count="+String.valueOf(json.length()));
					// onPreprocess receives the previous item's return value as isfirst, starting
					// from false; skipped items leave it unchanged.
					boolean first_element=false;
			    	// items carrying gmt_datetime are skipped
			    	for (int i = 0; i < json.length(); i++) {
						try {
							if (!json.getJSONObject(i).has("gmt_datetime"))
							{
								first_element=onPreprocess(command_id,obj,json.getJSONObject(i),first_element);
								data_loaded=true;
								// InsertItems receives the whole array and the index, not the
								// single item.
								InsertItems(command_id,obj,json,i);
							}
							else
								Log.d(TAG,"got gmt_datetime");
						} catch (JSONException e) {
							// A non-object element is logged and the loop moves on to the next
							// index.
							Log.d(TAG,e.getMessage());
						}
					}
					if (bfirst_init==false)
					{
						bfirst_init=true;	
					}
				}
				// bloading is cleared before onPostAction, so a hook that starts a new action is
				// accepted rather than refused.
				_mutex.lock();
				bloading=false;
				onPostAction(command_id,obj,err);
				if (orig!=null)
					orig.setBackgroundResource(R.drawable.button_bg_transparent);
				// If onPostAction started a request, bloading is true again and the queue waits
				// for that request's completion.
				if (pendingActions.size()>0 && !bloading) {
					ActionQueue a=pendingActions.get(0);
					pendingActions.remove(0);
					Log.d(TAG,"do queue action cmd="+a.cmd+" query:"+a.querystr+" vs:"+pendingActions.size());
					if (a.querystr != "")
						querystr = a.querystr;
					// The lock is released before dispatch; do_server_action takes it again and
					// sets bloading.
					_mutex.unlock();
					do_server_action(a.cmd,a.obj,a.orig);
				}
				else
					_mutex.unlock();
			}
		}
		/**
		 * Repeats onPostExecute's item handling on its own thread, but does not restore orig's
		 * background.
		 */
		public class ThreadSavePostExecute implements Runnable {
			JSONArray json=null;
			public ThreadSavePostExecute(final JSONArray json1)
			{
				json=json1;
			}
			@Override
			public void run() {
				
				Log.d(TAG,"start thread safe operation PostExecute: vsize:"+pendingActions.size());
				boolean err=true;
			    if (json!=null) {
			    	err=false;
			    	
			    	onPreAction(command_id,obj,json);
			    	
			    	Log.d(TAG,"before cmd="+String.valueOf(command_id)+" count="+String.valueOf(json.length()));
					boolean first_element=false;
			    	// items carrying gmt_datetime are skipped
			    	for (int i = 0; i < json.length(); i++) {
						try {
							if (!json.getJSONObject(i).has("gmt_datetime"))
							{
								first_element=onPreprocess(command_id,obj,json.getJSONObject(i),first_element);
								data_loaded=true;
								InsertItems(command_id,obj,json,i);
							}
							else
								Log.d(TAG,"got gmt_datetime");
						} catch (JSONException e) {
							Log.d(TAG,e.getMessage());
						}
					}
					if (bfirst_init==false)
					{
						bfirst_init=true;	
					}
				}
				_mutex.lock();
				bloading=false;
				onPostAction(command_id,obj,err);
				if (pendingActions.size()>0) {
					ActionQueue a=pendingActions.get(0);
					pendingActions.remove(0);
					if (a.querystr != "")
						querystr = a.querystr;
					//do queue order
					Log.d(TAG,"do queue action cmd="+a.cmd+" vs:"+pendingActions.size()+" querystr:"+querystr);

					// Released before dispatch, as in onPostExecute.
					_mutex.unlock();
					do_server_action(a.cmd,a.obj,a.orig);
				}
				else
					_mutex.unlock();
			}	
		}			
		  		  
	}

}
