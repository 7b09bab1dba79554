/*
 * Downloads a remote file over a TCP connection to port 4082, resuming from however many bytes the
 * partial output file already holds. openConnection builds a line-based request and sends it
 * through sendMessage, prepWriteBuffer and channelWrite, which share one 4096-byte write buffer.
 * It then reads replies through a shared read buffer into a text accumulator until the server
 * reports whether the file exists and how large it is. The Base64 data lines that follow are
 * decoded and appended to the output file, and progress is broadcast through publishResults. When
 * the written byte count reaches the announced size and storage allows, the output file replaces
 * the destination file.
 */
package com.bravivex.lib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class ActifConnection 
{
    /**
     * Used to send progress broadcasts and to reach the application helper when a metadata entry
     * is removed.
     */
    private Context context;
	private int TcpPort = 4082;
	private String IPAddress = "127.0.0.1";
	/**
	 * Partial download that received bytes are appended to; its existing length sets the resume
	 * offset.
	 */
	private File output;
	/**
	 * Final destination; the output file is renamed onto it after a complete download.
	 */
	private File file;
	private String file_path;
	/**
	 * A value of 400 makes a reply without the file delete the metadata entry keyed by sync_id and
	 * id.
	 */
	private int cmdid;
    private SocketChannel sChannel;
	private ByteBuffer writeBuffer;
    private ByteBuffer readBuffer;
    private CharsetDecoder asciiDecoder;
    private static final long CHANNEL_WRITE_SLEEP = 10;
    private final static int BUFFER_SIZE = 4096;
    public BufferedReader reader;
    public String UserID = "";
    public String id = "";
    public String sync_id = "";

    public static final String NOTIFICATION = "DOWNLOAD_PROGRESS";
    public static final String FILEPATH = "filepath";
    public static final String RESULT = "result";
	
	public ActifConnection(Context context, String ipaddress, String filepath, File output, File file)
	{
        this.context = context;
		this.IPAddress = ipaddress;
		this.file_path = filepath;
		this.output = output;
		this.cmdid = 0;
		this.file = file;
		this.writeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        this.readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        this.asciiDecoder = Charset.forName("US-ASCII").newDecoder();
	}
	
	/**
	 * Same as the other constructor, except that cmdid is set from CommandID instead of 0.
	 */
	public ActifConnection(Context context, String ipaddress, String filepath, File output, File file, int CommandID)
	{
        this.context = context;
		this.IPAddress = ipaddress;
		this.file_path = filepath;
		this.output = output;
		this.cmdid = CommandID;
		this.file = file;
		this.writeBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        this.readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        this.asciiDecoder = Charset.forName("US-ASCII").newDecoder();
	}
	
    /**
     * The message must fit in BUFFER_SIZE bytes, because prepWriteBuffer reuses the single write
     * buffer.
     */
    private void sendMessage(SocketChannel channel, String mesg){
        prepWriteBuffer(mesg);
        channelWrite(channel, writeBuffer);
    }
    
    /**
     * clear then flip leaves position 0 and limit at the message length, so channelWrite sends
     * exactly the message bytes. A message longer than 4096 bytes makes put throw
     * BufferOverflowException.
     */
    private void prepWriteBuffer(String mesg){
        writeBuffer.clear();
        writeBuffer.put(mesg.getBytes());
        writeBuffer.flip();
    } // end of prepWriteBuffer()
    
    /**
     * On a non-blocking channel write may take only part of the buffer, so it is repeated with a
     * 10 ms pause until the byte count reaches what was remaining. Any exception ends the loop
     * silently, leaving the message partly sent.
     */
    private void channelWrite(SocketChannel channel, ByteBuffer writeBuffer) 
    {
        long nbytes = 0;
        long to_send = writeBuffer.remaining();

        while (nbytes != to_send) 
        {
          try 
          {
	          nbytes += channel.write(writeBuffer);
	          try 
	          {
	                Thread.sleep(CHANNEL_WRITE_SLEEP);
	          } 
	          catch(InterruptedException e)
	          {
	            
	          }
          } 
          catch (Exception exc) 
          {
        	break;
          }
        }  // end of while (nbytes != to_send)
        // Moves the position back to 0 so the same bytes could be written again.
        writeBuffer.rewind();
    } // end of channelWrite()

    /**
     * Every call in this class passes result code 150; receivers filter on the DOWNLOAD_PROGRESS
     * action and read the path, percent, fraction and key extras.
     */
    private void publishResults(String CurKey, String outputPath, int resultCode, int progress, float download_progress)
    {
    	Intent intent = new Intent(NOTIFICATION);
        
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(RESULT, resultCode);
        intent.putExtra("PROGRESS", progress);
        intent.putExtra("download_progress", download_progress);
        intent.putExtra("KEY", CurKey);
        context.sendBroadcast(intent);
    } 
        
    public boolean openConnection()
    {
    	
    	Chattext msg = new Chattext("");
		msg.command_id = 99;
		msg.Fromid = UserID;
		msg.Text = file_path;
		// Resume point: an output file already holding 5000 bytes sends "TO 5000", and the
		// progress count later starts at 5000.
		long offset = 0;
    	if(output.exists())
    	{
    		offset = output.length();
    		msg.To = String.valueOf(offset);
    	}
    	else
    		msg.To = "0";
    	
    	FileOutputStream fos = null;
    	Log.d("actif.connection", "progress:"+IPAddress+":"+file_path+" offset:"+String.valueOf(offset));
    	InetSocketAddress iNetAddress = new InetSocketAddress(IPAddress, TcpPort);
    	boolean found = false;
    	boolean last_flush_done = false;
        try 
        { 
	      	sChannel = SocketChannel.open();
	    	sChannel.connect(iNetAddress);
	    	sChannel.socket().setSoTimeout(10*1000);
	    	// Connect has already completed in blocking mode; from here on, read returns 0 when
	    	// nothing is waiting, so the loops below time their own 10-second silence limits.
	    	sChannel.configureBlocking(false);
	    	
	    	String send_message = "";
	    	
			// Example request for path a.mp4 and user u1 with no partial file: "TX a.mp4", "CD
			// 99", "FR u1", "TO 0". ST, MD and RM lines are added only when those fields are
			// positive or non-empty.
			if(msg.Text.length() > 0)
				send_message += "TX " + msg.Text+"\r\n";
	              
			send_message += "CD " + String.valueOf(msg.command_id)+"\r\n";
			
			if(msg.Fromid.length() > 0)
				send_message += "FR " + msg.Fromid+"\r\n";
			if(msg.To.length() > 0)
				send_message += "TO " + msg.To+"\r\n";
			if(msg.Status > 0)
				send_message += "ST " + String.valueOf(msg.Status)+"\r\n";
			if(msg.Mode > 0)
				send_message += "MD " + String.valueOf(msg.Mode)+"\r\n";
			if(msg.Room.length() > 0)
				send_message += "RM " + msg.Room+"\r\n";
			
			// A "." line ends the fields and a ".." line ends the request, the same markers the
			// reply parser looks for.
			send_message += ".\r\n" + "..\r\n";
			
			sendMessage(sChannel, send_message);
			
			readBuffer.clear();
			
			StringBuffer balance = new StringBuffer();
			Chattext recv_msg = new Chattext("");
			long size = 0;
			// Progress is re-broadcast once more than 204800 bytes have been written since the
			// last report.
			long x_limit = 200 * 1024 * 1;
			boolean file_found = false;
			boolean reply_done = false;
			long reply_start_ms = System.currentTimeMillis();
			while (true)
			{
				// A return of -1 means the peer closed the stream. A return of 0 only counts
				// toward the 10-second silence limit, which each non-empty read resets.
				long nbytes = sChannel.read(readBuffer);
				if(nbytes == -1)
				{
					Log.d("actif.connection", "progress: no more data break, balance len="+String.valueOf(balance.length()));
					break;
				}
				if(nbytes > 0)
					reply_start_ms = System.currentTimeMillis();
				else if(System.currentTimeMillis() - reply_start_ms > 10*1000)
				{
					Log.d("actif.connection", "progress: no reply so break");
					break;
				}
				readBuffer.flip();
				// The decoder reports malformed input, so a byte outside US-ASCII throws
				// CharacterCodingException, which the IOException handler turns into a false
				// result.
				balance.append(asciiDecoder.decode(readBuffer).toString());
				found = false;
				
				String tmp_balance = balance.toString();
				// handle the replies received so far; keep scanning until the file reply is handled
				while (true)
				{
					// A ".." line at the very start ends the reply list; it is removed and the
					// outer check below decides whether to stop reading.
					int p = tmp_balance.indexOf("..\r\n");
					if(p == 0)
					{
						p = 4;
						balance.delete(0, p);
						Log.d("actif.connection", "progress: found dot dot \r\n, break balance len="+String.valueOf(balance.length()));
						tmp_balance = balance.toString();
						int l = balance.length();
						break;
					}
					
					// A reply is trimmed so that it leaves its own "\r\n" in front. A following
					// "\r\n..\r\n" therefore matches at index 0, and if no more than two
					// characters remain after removing four, the list is complete.
					p = tmp_balance.indexOf("\r\n..\r\n");
					if(p == 0)
					{
						p = 4;
						balance.delete(0, p);
						tmp_balance = balance.toString();
						Log.d("actif.connection", "!FOUND double dots! before proceed="+String.valueOf(balance.length()));
						if(balance.length() <= 2)
						{
							found = true;
							break;
						}
					}
					p = tmp_balance.indexOf(".\r\n");
					if(p == 0)
					{
						p = 3;
						balance.delete(0, p);
						tmp_balance = balance.toString();
						if(balance.length() == 0)
							break;
						Log.d("actif.connection", "progress:found dot \r\n, break balance len="+String.valueOf(balance.length()));
					}
					
					// A complete reply ends with "\r\n.\r\n", and the substring passed to Chattext
					// includes that terminator.
					p = tmp_balance.indexOf("\r\n.\r\n");
					if(p >= 0)
					{
						recv_msg.Init(tmp_balance.substring(0,p+5));
						// A parse result of 1 with status 1 means the file exists, and the reply
						// text holds its total size in bytes.
						if(recv_msg.FillNext() == 1)
						{
							Log.d("actif.connection", "progress: size:"+recv_msg.Text+" status:"+recv_msg.Status);
							if(recv_msg.Status == 1)
							{
								file_found = true;
								size = Long.valueOf(recv_msg.Text);
							}
							else
							{
								if(cmdid == 400)
								{
									String arg_tmp2_key = "local_video_content_" + this.sync_id;
									BravivexApplication.getHelper(context).delete_meta_data_entry(arg_tmp2_key, this.id);
								}
							}
						}
						else
							Log.d("actif.connection", "progress: ret=0");
						
						// Deletes the reply through its "." but keeps the final "\r\n", so the
						// end-of-list check can still match at the start of the text.
						p += 3;
						balance.delete(0, p);
						tmp_balance = balance.toString();
						// Replies before the file reply are skipped so parsing continues. After
						// the first file reply the loop stops, which leaves any following data in
						// the text.
						if(!file_found || reply_done)
							continue;
						reply_done = true;
					}
					break;
				}

				// Once the "\r\n..\r\n" terminator is seen, everything up to and including it is
				// removed, and whatever remains is the start of the file data.
				int p1 = tmp_balance.indexOf("\r\n..\r\n");
				if(p1 >= 0 || found)
				{
					Log.d("actif.connection", "progress: !FOUND double dots!");
					p1 += 6;
					balance.delete(0, p1);
					Log.d("actif.connection", "progress: 1.Double dots, break");
					break;
				}
				
				readBuffer.clear();
			}
			
			if(file_found)
			{
		    	readBuffer.clear();
		    	// Append mode keeps the bytes already present, matching the offset sent in the
		    	// request.
		    	fos = new FileOutputStream (String.valueOf(output.getPath()), true);// true - append
		    	long nbytes = 0;
				int len = 0;
				long len2 = offset;
				long balance_len = 0;
				int chunkLen = 0;
	    	
				int timeout = 1000*10;
				long start_tm_ms = System.currentTimeMillis();
				
		    	long time_lapse = 0;
		    	
			    byte[] buffer = null;
			    
			    // Data that arrived with the last reply packet is decoded first, before any more
			    // reads.
			    String start_data = balance.toString();
			    Log.d("actif.connection", "progress: start:"+start_data);
			    reader = new BufferedReader(new StringReader(start_data), 8196);
			    // incomplete line kept to be joined with the next one
			    String tmp_fld_s = "";
			    String line = "";
			    while((line = reader.readLine()) != null)
			    {
			    	if (line.length() > 0)
		    		{
			    		if(line.equals("..") || line.equals("."))
			    		{
			    			file_found = false;
			    			break;
			    		}
			    		
			    		if(line.equals("..."))
			    		{
			    			Log.d("actif.connection", "progress: ignoring....1");
			    			tmp_fld_s = "";
			    			continue;
			    		}
			    		
		    			if(tmp_fld_s.length() > 0)
	    				{
				    	 	line = tmp_fld_s+line;
				    	 	tmp_fld_s = "";
	    				}
	    				
	    				if(line.equals("..."))
	    				{
	    					Log.d("actif.connection", "progress: ignoring....1");
	    					tmp_fld_s = "";
	    					continue;
	    				}
	    				
		    			// A line that decodes to at least 60 bytes is treated as a full chunk and
		    			// written straight away. A shorter line, or one under 4 characters, is
		    			// held in tmp_fld_s to be prefixed to the next line.
		    			if(line.length() >= 4)
		    			{
			    			buffer = Base64.decode(line);
			    			len = buffer.length;
			    			
			    			if(len >= 60)
			    			{
				    			if(chunkLen == 0)
				    				Log.d("actif.connection", "progress:"+chunkLen+"]"+line);
				    			
				    			fos.write(buffer, 0, len);
				    			balance_len += len;
				    			len2 += len;
				    			chunkLen++;
				    			continue;
			    			}
		    			}
		    			
		    			// too short to be a full chunk, wait for the rest
		    			tmp_fld_s = line;
		    			break;
		    		}
		    	}
			    
			    balance.setLength(0);
			    readBuffer.clear();
			    int complete_len = 0;
			    // Runs until a "." or ".." line, end of stream, or 10 seconds without data.
			    while(file_found)
			    {
			    	if(System.currentTimeMillis() - start_tm_ms > timeout)
			    	{
			    		Log.d("actif.connection", "progress: no activity so break");
			    		break;
			    	}
			    	nbytes = sChannel.read(readBuffer);
			    	if(nbytes == -1)
			    	{
			    		Log.d("actif.connection", "progress: 2:nbytes < 0");
			    		break;
			    	}
			    	
			    	if(nbytes > 0)
			    	{
			    		start_tm_ms = System.currentTimeMillis();
			    		readBuffer.flip();
			    		balance.append(asciiDecoder.decode(readBuffer).toString());
			    		// only whole lines are decoded, the rest waits for more data
			    		complete_len = balance.lastIndexOf("\n") + 1;
			    		reader = new BufferedReader(new StringReader(balance.substring(0, complete_len)), 8196);
			    		while((line = reader.readLine()) != null)
			    		{
			    			if(System.currentTimeMillis() - start_tm_ms > timeout)
			    			{
			    				Log.d("actif.connection", "progress: no activity so break:"+nbytes);
			    				break;
			    			}
			    			if(line.length() == 0)
			    				continue;
			    			
			    			if(line.equals("..") || line.equals("."))
			    			{
			    				file_found = false;
			    				break;
			    			}
			    			if(line.equals("..."))
			    			{
			    				tmp_fld_s = "";
			    				continue;
			    			}
			    			
			    			if(tmp_fld_s.length() > 0)
			    			{
			    				line = tmp_fld_s+line;
			    				tmp_fld_s = "";
			    			}
			    			
			    			if(line.equals("..."))
			    			{
			    				tmp_fld_s = "";
			    				continue;
			    			}
			    			
			    			if(line.length() < 4)
			    			{
			    				tmp_fld_s = line;
			    				break;
			    			}
			    			
			    			buffer = Base64.decode(line);
			    			len = buffer.length;
			    			
			    			if(len < 60)
			    			{
			    				tmp_fld_s = line;
			    				break;
			    			}
			    			
			    			if(chunkLen == 0)
			    				Log.d("actif.connection", "progress:"+chunkLen+"]"+line);
			    			
			    			fos.write(buffer, 0, len);
			    			balance_len += len;
			    			len2 += len;
			    			
			    			// report progress on the first chunk and then every x_limit bytes
			    			if(balance_len > x_limit || !last_flush_done)
			    			{
			        			time_lapse = System.currentTimeMillis()-start_tm_ms;
			        			double progress = len2 / (double) size;
			        			int progress_percent = (int) (progress * 100.0);
			        			publishResults(file_path, file.getAbsolutePath(), 150, progress_percent, (float) progress);
			        			long available_space = BravivexApplication.get_external_path().getUsableSpace();
			        			Log.d("actif.connection", "progress: size:"+String.valueOf(len2)+"/"+String.valueOf(size)+" len:"+String.valueOf(len)+" available space="+String.valueOf(available_space)+" time_lapse:"+String.valueOf(time_lapse));
			        			balance_len = 0;
			        			last_flush_done = true;
			        		}
			    			
			        		chunkLen++;
			    		}
			    	}
			    	
			    	if(!file_found)
			    	{
			    		// A leftover fragment is padded with "=" to at least four characters
			    		// before decoding, so "QQ" becomes "QQ==".
			    		if(tmp_fld_s.length() > 0)
			    		{
			    			while(tmp_fld_s.length() < 4)
			    			{
			    				tmp_fld_s += "=";
			    			}
			    			buffer = Base64.decode(tmp_fld_s);
			    			fos.write(buffer, 0, buffer.length);
			    			len = buffer.length;
			    			len2 += len;
			    			Log.d("actif.connection", "progress: 1. size:"+String.valueOf(len2)+"/"+String.valueOf(size)+" len:"+String.valueOf(len)+" str:"+tmp_fld_s);
			    			tmp_fld_s = "";
			    		}
			    		else if(line != null)
			    			Log.d("actif.connection", "progress: size:"+String.valueOf(len2)+"/"+String.valueOf(size)+" len:"+String.valueOf(len)+" str:"+line);
			    		break;
			    	}
			    	
			    	balance.delete(0, complete_len);
			    	complete_len = 0;
			    	readBuffer.clear();
			    }
			
				// Covers exits by timeout or end of stream, where the fragment was not flushed
				// inside the loop.
				if(tmp_fld_s.length() > 0)
				{
				  	while(tmp_fld_s.length() < 4)
			    	{
			    		tmp_fld_s += "=";
			    	}
				  	buffer = Base64.decode(tmp_fld_s);
		    	 	fos.write(buffer, 0, buffer.length);
		    	 	len = buffer.length;  //body size
		    	 	len2 += len;
		    	 	Log.d("actif.connection", "progress: 2. size:"+String.valueOf(len2)+"/"+String.valueOf(size)+" len:"+String.valueOf(len)+" str:"+tmp_fld_s);
			    }
	
				Log.d("actif.connection", "progress: size:"+String.valueOf(len2)+"/"+String.valueOf(size)+" len:"+String.valueOf(len));
				
	        	fos.close();
	        	sChannel.close();
	        	// len2 includes the resume offset, so success means the whole announced size is
	        	// now on disk. A size of 0 never counts as complete.
	        	if(len2 >= size && size > 0)
	        	{
	        		double progress = 1;
	    			publishResults(file_path, file.getAbsolutePath(), 150, 100, (float) progress);
	    			long available_space = BravivexApplication.get_external_path().getUsableSpace();
	        		// The usable space must exceed the downloaded length before the destination is
	        		// replaced. The method returns true even if the rename fails, which is only
	        		// logged.
	        		if (available_space > len2)
	        		{
	        			
	        			Log.d("actif.connection", "progress: close:"+String.valueOf(len2));
	    	        	Log.d("actif.connection", "progress: delete:"+String.valueOf(len2));
	        			if(file.exists())
	        				file.delete();
	    	        	Log.d("actif.connection", "progress: rename:"+String.valueOf(len2));
	    	        	output.renameTo(file);
	    	        	if(file.exists())
	    	        		Log.d("actif.connection", "progress: rename_success:"+String.valueOf(len2));
	    	        	else
	    	        		Log.d("actif.connection", "progress: rename_failed:"+String.valueOf(len2));
	    	        	
	    	        	return true;
	        		}
	        		else
	        		{
	        			// Without enough space the partial file is deleted, so the next attempt
	        			// starts from offset 0.
	        			if(output != null && output.exists())
	        				output.delete();
	        			return false;
	        		}
	        		
	        	}
			}
			
			// Reached when the file was not reported or the download stopped short. The partial
			// output is kept, so a later call resumes from its length.
			sChannel.close();
			Log.d("actif.connection", "close connection");
        } 
        catch (SocketTimeoutException ex1) 
        {
        	Log.d("actif.connection", "error0:"+ex1.getMessage());
        	try 
        	{
        		if(fos != null)
        			fos.close();
		    	sChannel.close();
		    } catch (IOException exc1) {}
        	
        	// Each failure path closes the stream and channel and reports false, and whatever
        	// partial output was written stays on disk.
        	return false;
        }
        catch (IOException ex2) 
        {
        	Log.d("actif.connection", "error1:"+ex2.getMessage());
        	try
        	{
        		if(fos != null)
        			fos.close();
        		if(sChannel != null)
        			sChannel.close();
        	} catch (IOException exc2) {}
        	return false;
        }
        catch(Exception e) 
        {
        	Log.d("actif.connection", "error2:"+e.getMessage());
        	try
        	{
        		if(fos != null)
        			fos.close();
        		if(sChannel != null)
        			sChannel.close();
        	} catch (IOException exc3) {}
        	return false;
        }
        
    	return false;
    }

}
