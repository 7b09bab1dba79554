/*
 * Downloads files in the background one at a time. do_svr_action starts a LoadFileTask on
 * AsyncTask's thread pool when the static bloading flag is clear; otherwise it appends the request
 * as a JSON record to this instance's queue v, skipping ids already queued. The task streams the
 * response into a timestamp-named temporary file under the external path, broadcasts progress
 * intents, renames the temporary file onto the target and can post a completion message to the
 * Handler. onPostExecute clears bloading, records the sync date on success and passes the head of
 * v back to do_svr_action, so queued requests start in the order they were added. Because bloading
 * is static while v belongs to each instance, a running download in any instance makes every
 * instance queue its new requests.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download files asynchronously. 
 *
 */
public class FileAsync{
	/**
	 * Used by each task to send progress broadcasts and to look up the database helper.
	 */
	protected Context 		context;
	protected	boolean 	post_method = false;
	public Handler	mHandler	=	null;
	public static String	UserID	=	"";
	/**
	 * Set to uri+filename for local-server requests and to uri otherwise; it is only read in log
	 * messages.
	 */
	public String	current_uri=	"";
	/**
	 * Pending requests, oldest first. Each entry's obj is a JSONObject with the keys id, uri,
	 * filename, sync_date, sync_id, local_svr, cmdid, tag and size. onPostExecute removes entries
	 * from index 0.
	 */
	public Vector<ActifQueue>	v = new Vector<ActifQueue>();
	/**
	 * Static, so it is shared by every instance. It becomes true when a task is started and false
	 * again in that task's onPostExecute.
	 */
	public static boolean bloading = false;
    public final Lock _mutex = new ReentrantLock(true);

	/**
	 * The handler may be null; in that case no completion message is posted.
	 */
	public FileAsync(Context c,Handler tempHandler)
	{
		this.context 	= c;
		this.mHandler	=	tempHandler;
	}

	/**
	 * The shorter overloads default local_svr to false, cmdid to 0 and total_size to 0. With cmdid
	 * 0 no Handler message is sent because that needs cmdid > 0, and with total_size 0 progress
	 * broadcasts carry no percentage.
	 */
	public boolean do_svr_action(String tag,String id,String uri,String filename,String sync_id,String sync_date)
	{
		return do_svr_action(tag,id,uri,filename,sync_id,sync_date,false, 0, 0);
	}

	public boolean do_svr_action(String tag,String id,String uri,String filename,String sync_id,String sync_date,boolean local_svr)
	{
		return do_svr_action(tag,id,uri,filename,sync_id,sync_date,local_svr, 0, 0);
	}

	public boolean do_svr_action(String tag,String id,String uri,String filename,String sync_id,String sync_date,boolean local_svr, int cmdid)
	{
		return do_svr_action(tag,id,uri,filename,sync_id,sync_date,local_svr, cmdid, 0);
	}

	/**
	 * Returns true in every case: whether the download starts, is queued, or is dropped as a
	 * duplicate.
	 */
	public boolean do_svr_action(String tag,String id,String uri,String filename,String sync_id,String sync_date,boolean local_svr, int cmdid, long total_size)
	{
		Log.d("timer","sync_data:"+id+", 1. uri:"+uri+" file:"+filename+" sync_id:"+sync_id+" sync_date:"+sync_date+" loading:"+bloading+" local_svr:"+local_svr+" size:"+total_size);
		// The flag is set before the task is created, so any later call made while this task runs
		// goes to the queue instead.
		if(!bloading)
		{
			if(local_svr){
				bloading = true;
				Log.d("timer",id+", 2. uri:"+uri+" file:"+filename+" sync_id:"+sync_id+" sync_date:"+sync_date+" size:"+total_size+" current_uri:"+current_uri);
				// Both branches start the same task and differ only in what they log into
				// current_uri.
				current_uri	=	uri+filename;
				LoadFileTask mRejectMsgsTask	=	new LoadFileTask(context, tag,id,mHandler, uri, filename,sync_id,sync_date, local_svr, cmdid, total_size);
				// The context argument is passed through, but doInBackground does not read its
				// arguments.
				mRejectMsgsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);				
			}else{
				bloading = true;
				Log.d("timer",id+", 3. uri:"+uri+" file:"+filename+" sync_id:"+sync_id+" sync_date:"+sync_date+" current_uri:"+current_uri);
				current_uri	=	uri;
				LoadFileTask mRejectMsgsTask	=	new LoadFileTask(context, tag,id,mHandler, uri, filename,sync_id,sync_date, local_svr, cmdid, total_size);
				mRejectMsgsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, context);				
			}
		}else
		{
			Log.d("timer",id+", 4. uri:"+uri+" file:"+filename+" sync_id:"+sync_id+" sync_date:"+sync_date);
			try{
				boolean bexist = false;
				// Duplicates are detected by id alone. If "7" is already queued, a second request
				// with id "7" is dropped even when its uri or filename differ. The running
				// download's id is not in v, so a repeat of that id is still queued.
				for(int ii=0;ii<v.size();ii++)
				{
					ActifQueue q = v.get(ii);
					JSONObject j = (JSONObject)q.obj;
					if(j.optString("id").equals(id))
					{
						bexist = true;
						Log.d("sync_file","already exist ="+id+" queue size="+String.valueOf(v.size()));
						break;
					}
				}				
				if(!(bexist))
				{
					JSONObject j = new JSONObject();
					j.put("id", id);
					j.put("uri", uri);
					j.put("filename", filename);
					j.put("sync_date", sync_date);
					j.put("sync_id", sync_id);
					j.put("local_svr", local_svr);
					j.put("cmdid", cmdid);
					j.put("tag", tag);
					// Stored so that onPostExecute can restore the expected size when it starts
					// this entry.
					j.put("size", total_size);
					Log.d("timer",id+" 5 uri:"+uri+" file:"+filename+" sync_id:"+sync_id+" sync_date:"+sync_date);
					ActifQueue q = new ActifQueue(0, j, null);
					v.add(q);
					Log.d("timer",id+" uri:"+uri+" file:"+filename+" sync_id:"+sync_id+" sync_date:"+sync_date);
				}				
			}catch(JSONException e)
			{
				
			}
		}
		return true;
	}
	/**
	 * The actual task that this class performs. 
	 * It downloads the file to a temporary location and broadcasts its progress and results.
	 *
	 */
	class LoadFileTask extends AsyncTask<Context, Void, Boolean>
	{
		/**
		 * Action and extra keys for the intents sent by publishResults.
		 */
		public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
		public static final String  RESULT		=	"result";
		public static final String	FILEPATH	=	"filepath";
		private Handler	mHandler						=	null;
		protected String mUri = null;
		private String	id;
		private String	tag = "filesync";
		protected	boolean	cached = false;
		private	boolean	local_svr	=	false;
		private	long 	total_size	=	0;
		public	int 	cmdid	=	0;
		protected Context context;
		private	String	sync_id,sync_date;
		
		/**
		 * Relative file name. It forms the local path, is sent as the file parameter to the local
		 * server, and keys the temporary-name record in the database.
		 */
		private String fileloc;
		
		DatabaseHandler	mOpenHelper;
		
		public LoadFileTask(Context c, String xtag,String p1,Handler tHandler,String uri,String filename,String xsync_id,String xsync_date,boolean xlocal_svr,int xcmdid, long xtotal_size) 
		{
			this.context = c;
			this.mHandler	=	tHandler;
			this.mUri = uri;
			this.id	=	p1;
			this.tag	=	xtag;
			this.total_size	=	xtotal_size;
			this.fileloc	=	filename;
			this.sync_date	=	xsync_date;
			this.sync_id	=	xsync_id;
			this.local_svr	=	xlocal_svr;
			this.cmdid	=	xcmdid;
			this.cached	=	true;
			// The database helper is used for the temporary-name records and for saving the sync
			// date.
			mOpenHelper = BravivexApplication.getHelper(c);
		}
		
		@Override

		protected Boolean doInBackground(Context... args)
		{
			// The path is built without a separator, so fileloc should start with "/" to land
			// inside the uploads folder. For example, "/a/b.mp4" becomes "uploads/a/b.mp4" under
			// the external path.
			boolean bsuccess	=	download_file("uploads"+fileloc,mUri);
			return bsuccess;
		}
		
		/**
		 * KEY carries the temporary file name on progress broadcasts and an empty string on error
		 * broadcasts.
		 */
		private void publishResults(String CurKey,String outputPath, int result,int incr,float progress)
		{
			Intent intent = new Intent(NOTIFICATION);
			intent.putExtra(FILEPATH,outputPath);
			intent.putExtra(RESULT,result);
			intent.putExtra("PROGRESS",incr);
			intent.putExtra("download_progress",progress);
			intent.putExtra("KEY", CurKey);
			context.sendBroadcast(intent);
		}
		
    	/**
    	 * Download a file from a remote server.
    	 * @param local	the local path to save the file, relative to the external storage directory
    	 * @param xuri	the remote URI of the file, or the host of the local server
    	 * @return		whether the file download was successful
    	 */
    	boolean download_file(String local,String xuri)
    	{
    	    File fdir = BravivexApplication.get_external_path();
    		String uri = xuri;
    		Log.d("timer","sync_data: "+tag+": 1. remote file:"+xuri);
    		File file = new File(fdir,local);
    		// A directory at the target path has its plain files deleted and is then deleted
    		// itself. Subdirectories are left in place, and a directory that is not empty cannot
    		// be deleted.
    		if(file.exists() && file.isDirectory())
    		{
    			for(String cd:file.list()){
    				File f = new File(file,cd);
    				if(!f.isDirectory()){
		        		Log.d("timer","sync_data:"+tag+": Delete File"+f.getPath());
    					boolean res = f.delete();
    					if(!(res))
		        			Log.d("timer","sync_data:"+tag +": DELETE FAIL" );
    						
    				}
    			}
    			file.delete();
    		}
    		Log.d("timer","sync_data:"+tag+": remote file:"+xuri);
    		// Anything still at the target path counts as already present, and the method returns
    		// true without contacting the server.
    		if(!file.exists())
    		{
    			if(!file.getParentFile().exists())
    			{
					String uri_path = file.getParent();
					uri_path+="/";
    				File ff    = new File(uri_path);
    				ff.mkdirs();
    			}
    			// For a local server, xuri is only the host. The request URL is built from it,
    			// fileloc and cmdid.
    			if(local_svr)
    				uri = "http://"+xuri+"/actif/actif_functions.php?id=4001&subid=40&file="+fileloc+"&cmdid="+cmdid;

        		Log.d("timer","sync_data: "+tag+": 3. remote file:"+uri+" local:"+local_svr);

        		context.getCacheDir();
    			Log.d("timer","sync_data: "+tag+": 4. remote file:"+uri);
            	InputStream in = null;
            	OutputStream tempOutput = null;
            	File tempFile = null;
            	try {
    				String remote_uri = uri;
    				// On API 20 and below, every occurrence of "https" in the URL is replaced with
    				// "http", including any in the path or query.
    				if(Build.VERSION.SDK_INT<=20){
    				    remote_uri = uri.replace("https", "http");
    					Log.e("timer","api19 url:"+remote_uri);
    				}

    				Log.e("timer","api:"+Build.VERSION.SDK_INT);
    				if(Build.VERSION.SDK_INT<=20)
    				{
    					remote_uri = uri.replace("https", "http");
    					Log.e("timer"," api19 url:"+remote_uri);
    				}
    				Log.d("timer",remote_uri);
    				// The temporary name recorded earlier for this sync_id and fileloc pair is
    				// looked up and that file removed. A fresh name is then recorded before
    				// downloading, so a file left behind by an interrupted attempt is removed on
    				// the next attempt.
    				String fsource = mOpenHelper.get_meta_data(sync_id,fileloc);
	    			File f_src = new File(fdir,fsource);
    				if(f_src.exists())
	    				f_src.delete();
    				String filename = System.currentTimeMillis()+".prefix";
	    			mOpenHelper.save_meta_data(sync_id,fileloc,filename);
	    			tempFile = new File(fdir,filename);
	    			if(tempFile.exists())
	    				 tempFile.delete();
	        		// Only spaces are percent-encoded; other characters are passed as they are.
	        		String url_=remote_uri.replace(" ", "%20");

	        		Log.d("timer","sync_data: "+tag+": Start downloading..."+url_);
           			URL url = new URL(url_);
           		    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
           			connection.setRequestMethod("GET");
           			// The 120-second limit applies to each blocking read, not to the whole
           			// download.
           			connection.setReadTimeout(1000*120);
           			connection.setDoOutput(true);
           			Log.d("timer","sync_data: "+tag+": Start downloading...1.."+url_);

					connection.connect();
					Log.d("timer","sync_data: "+tag+": Start downloading...2.."+url_);
					in = connection.getInputStream();
	            	tempOutput = null;
	            	// Set to 10 only when the two-minute check below fires; later code treats 10
	            	// as an aborted download.
	            	int tries = 0;

					tempOutput = new FileOutputStream(tempFile.getPath());
					long	time_lapse	=	0;
					long	total_	=	0;
					byte[] buf = new byte[4096];
					int len=0;
	                	
	                long initial_time	=	System.currentTimeMillis();
	                long curtime		=	System.currentTimeMillis();
	                boolean	bshow_progress	=	false;
					// read returns -1 at end of stream, which ends the loop; a blocking stream
					// with a non-empty buffer does not return 0.
					while ((len = in.read(buf)) > 0) 
					{
						tempOutput.write(buf, 0, len);
                		time_lapse += len;
                		total_	+=len;
                		
                		// give up after two minutes without a progress update
           				if((System.currentTimeMillis() - curtime)> (1000*120))
           				{
           					tries	=	10;
           					break;
           				}
                		
                		// A broadcast goes out for the first chunk and then once more than 32 KB
                		// has built up since the last one. If every read fills the 4096-byte
                		// buffer, that is every 9 reads, since 9 × 4096 = 36864 > 32768.
                		if((!bshow_progress) || (time_lapse>(32*1024)))
                		{
                			curtime	=	System.currentTimeMillis();
                			if(total_size>0){
                				long time_lapse1 = System.currentTimeMillis()-initial_time;
                				// For example, 5,000,000 of 20,000,000 bytes gives 0.25 and a
                				// PROGRESS extra of 25. The value goes above 1 if the server sends
                				// more than total_size.
                				double progress	=	(double)total_ / total_size;
                				publishResults(filename,file.getAbsolutePath(), 150,(int)(100.0*progress),(float)progress);
                				long availableSpace	= BravivexApplication.get_external_path().getUsableSpace();
                				Log.d("timer","sync_data: "+tag+": progress: size:"+total_+"/"+total_size+" len:"+len+" available space:"+availableSpace+" time_lapse:"+time_lapse1+" path:"+url_.toString());
                				// Reset so the logged time_lapse1 covers only the interval since
                				// the last progress broadcast.
                				initial_time	=	System.currentTimeMillis();
                			}else{
                				Log.d("timer","sync_data: "+tag+": size:"+total_+" len:"+len+" current_uri:"+current_uri);
                				publishResults(filename,file.getAbsolutePath(), 250,0,(float)0);
                			}
                			bshow_progress	=	true;
                			time_lapse	=	0;
                		}
					}
					// Sent once the loop ends, including after a timeout abort.
					publishResults(filename,file.getAbsolutePath(), 350,0,(float)0);
					Log.d("timer","sync_data: "+tag+": close:"+String.valueOf(total_));
                	tempOutput.close();
                	Log.d("timer","sync_data: "+tag+": delete:"+String.valueOf(total_));
                	// On a timeout the partial temporary file is discarded and false is returned;
                	// the finally block still runs.
                	if(tries==10){
                		tempFile.delete();
                		return false;
                	}else{
                		if(file.exists())
                			file.delete();
                		Log.d("timer","sync_data: "+tag+": rename:"+String.valueOf(total_));
                		// After a successful rename the temporary path no longer exists, so the
                		// cleanup in finally finds nothing to delete. If the rename did not
                		// happen, finally deletes the temporary file.
                		tempFile.renameTo(file);
                	}
                	if(!(file.exists())){
                		Log.d("timer","sync_data: "+tag+": rename_failed:"+String.valueOf(total_));
                	}else{
                		Log.d("timer","sync_data: "+tag+": rename_success:"+String.valueOf(total_));                			
                	}
                	// msg.what is the caller's cmdid, obj is a JSONObject holding the id, and arg1
                	// is 100. A JSONException from put is caught by the general handler below.
                	if(mHandler!=null && cmdid>0)
            		{
		    			Message msg	=	new Message();
		    			msg.what	=	cmdid;
		    			JSONObject xj = new JSONObject();
		    			xj.put("id", id);
		    			msg.obj		=	xj;
		    			msg.arg1	=	100;
		    			mHandler.sendMessage(msg);
            		}
            	} catch (IOException e) {
					Log.d("timer","sync_data: "+tag+": error1:"+e.getMessage()+" current_uri:"+uri);
            	    // I/O failures broadcast status 350 with an empty key. For cmdid 400 they also
            	    // remove the meta entry "local_video_content_"+sync_id for this id. The
            	    // temporary-name record saved earlier is left in the database.
            	    publishResults("",file.getAbsolutePath(), 350,0,(float)0);
            	    
            	    if(cmdid == 400)
            	    {
        				BravivexApplication.getHelper(context).delete_meta_data_entry("local_video_content_"+sync_id, id);
            	    }
            	    if(tempFile!=null && tempFile.exists())
            	    	tempFile.delete();
            	    return false;
            	}catch (Exception e)
            	{
					// Catches everything else, including JSONException and a null return from
					// getParentFile or get_meta_data.
					Log.d("timer","sync_data: "+tag+": error2:"+e.getMessage()+" current_uri:"+current_uri);
            	    publishResults("",file.getAbsolutePath(), 350,0,(float)0);
            	    e.printStackTrace();
            	    if(tempFile!=null && tempFile.exists())
            	    	tempFile.delete();
            	    return false;
            	}
            	finally {
            	    // Runs after every return above. Both streams are closed, and whatever remains
            	    // of the temporary file is deleted.
            	    if (in != null) {
            	        try {
							in.close();
            	        } catch (IOException e) 
            	        {
        					Log.d("timer","sync_data: "+tag+": error3:"+e.getMessage()+" current_uri:"+current_uri);
        					publishResults("",file.getAbsolutePath(), 350,0,(float)0);
        					e.printStackTrace();
						}
            	        if(tempFile!=null && tempFile.exists())
            	        	tempFile.delete();
            	    }
            	    if (tempOutput != null) {
            	        try {
            	        	tempOutput.close();
            	        } catch (IOException e) 
            	        {
        					Log.d("timer","sync_data: "+tag+": error4:"+e.getMessage()+" current_uri:"+current_uri);
        					publishResults("",file.getAbsolutePath(), 350,0,(float)0);
            	        	e.printStackTrace();
						}
            	        if(tempFile !=null && tempFile.exists())
            	        {
            	        	tempFile.delete();
            	        }
            	    }
            	}
        		return true;
    		}else
    		{
				Log.d("timer","sync_data: "+tag+": local file exist:"+file.getAbsolutePath());
    			return true;
    		}
    	}	
    	/**
    	 * Sends xquery as a form-encoded POST body and parses the reply as a JSON array. It
    	 * returns null when the response code is not 200, when the body is not a JSON array, or on
    	 * a URL or I/O error. Redirects are not followed, so a 3xx response also yields null. The
    	 * same https-to-http rewrite applies on API 20 and below.
    	 */
    	protected JSONArray get_post_method(String xgenurl,String xquery)
    	{
    		JSONArray obj = null;
    		StringBuilder builder = new StringBuilder();
			HttpURLConnection connection = null;
			String charset = "utf-8";
			try {
				String genurl = xgenurl;
				
				if (android.os.Build.VERSION.SDK_INT <= 20)
				{
				    genurl = genurl.replace("https", "http");
					Log.e("sync_file","api19 url:"+genurl);
				}
				
				byte[] outputInBytes = xquery.getBytes();
				int postDataLength=outputInBytes.length;
				connection = (HttpURLConnection)new URL(genurl).openConnection();
				connection.setDoOutput( true );
				connection.setInstanceFollowRedirects( false );
				connection.setRequestMethod( "POST" );
				connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty( "charset", charset);
				connection.setRequestProperty( "Content-Length", Integer.toString(postDataLength));
				connection.setUseCaches( false );
				Log.d("trace",genurl+""+xquery);
				
				DataOutputStream wr = new DataOutputStream( connection.getOutputStream());
				wr.write( outputInBytes);
				
				
				// Reading the response code completes the request; the writer is flushed and
				// closed only afterwards.
				int responseCode = connection.getResponseCode();
				Log.i("POST", "HTTP Response is : "+ connection.getResponseMessage()+": " + responseCode);
				
				wr.flush();
				wr.close();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					//read the result from the server
					BufferedReader reader = new BufferedReader( new InputStreamReader(connection.getInputStream() ,"utf-8"));
					String line = null;
					while ((line = reader.readLine()) != null)
					{
						// Each line gets a trailing newline, which JSONArray parsing ignores as
						// whitespace.
						builder.append(line  + "\n");
						Log.d("sync_file",line);
					}

					reader.close();
					try {
						Log.d("sync_file","f="+builder.toString());
						obj = new JSONArray(builder.toString());
					}
					catch(JSONException e)
					{       
						Log.e("sync_file", "Error parsing data "+e.toString());
					}
			        System.out.println(""+builder.toString());
				}
				else
				{
			        System.out.println(connection.getResponseMessage());
				}
			}
			catch( MalformedURLException e ){
				e.printStackTrace();
			}
			catch( IOException e ){
				e.printStackTrace();
			}
			finally {
				if( connection != null ) connection.disconnect();
			}
			return obj;    		
    	}
    	
    	/**
    	 * Copies src to dst in 1 KB chunks. total_ grows only when more than 80 KB has built up,
    	 * so the logged size counts completed batches, not every byte written.
    	 */
    	public void copy(File src, File dst) throws IOException {
    	    InputStream in = new FileInputStream(src);
    	    OutputStream out = new FileOutputStream(dst);

    	    // Transfer bytes from in to out
    	    byte[] buf = new byte[1024];
    	    int len;
    	    long buf_size	=	0;
    	    long total_	=	0;
    	    while ((len = in.read(buf)) > 0) {
        	    buf_size+=len;
        		if(buf_size > (80*1024))
        		{
        			total_+=buf_size;
        			buf_size	=	0;
        			Log.d("sync_file","size:"+total_);
        		}
    	        out.write(buf, 0, len);
    	    }
    	    in.close();
    	    out.close();
    	}
    	
	     /**
		   * Called after the download finishes. Saves the sync date on success and
		   * starts the next queued download, if any.
		   */
	    @Override
	    protected void onPostExecute(Boolean success) 
	    {
	        // Runs on the main thread, so the queue and the flag are changed there rather than on
	        // the worker thread.
	        super.onPostExecute(success);	    	
			// Cleared before taking the next entry, so do_svr_action starts that entry at once
			// instead of queueing it again.
			bloading = false;
			// The date is stored under "sync_date" for this sync_id only when the download
			// reported success and the date is not empty.
			if(success.booleanValue() && sync_date.length()>0)
			{
				mOpenHelper.save_meta_data("sync_date", sync_id, sync_date);
			}
			if(v.size() > 0 && !(bloading))
			{
				ActifQueue j = v.get(0);
				// The entry is removed before it is started, so a new request with the same id can
				// be queued again while it runs.
				v.remove(0);
				JSONObject xj = (JSONObject)j.obj;
				Log.d("sync_file","do queue action id="+xj.optString("id"));
				long xtotal_size=0;
				// Entries without a size fall back to 0, which gives progress broadcasts with
				// status 250 and no percentage.
				if(xj.has("size"))
					xtotal_size = xj.optLong("size");
				do_svr_action(xj.optString("tag"),xj.optString("id"),xj.optString("uri"),xj.optString("filename"),xj.optString("sync_id"),xj.optString("sync_date"),xj.optBoolean("local_svr"),xj.optInt("cmdid"),xtotal_size);
			}	
	    }
	}
}
