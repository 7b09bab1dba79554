package com.ixremex.lib;
import android.content.Intent;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import com.bravivex.lib.Base64;
import com.bravivex.lib.BaseService;
import com.bravivex.lib.Chattext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class OnceServiceCore extends BaseService {

    private int iCount;
    private String atag;
   
    private long wait_check;
    private long last_time_invoked;
    private boolean reconnect;
    private long time_to_check;
    
    private int counter;
    
    protected int total_event;
    

    public class ListenClientThread implements Runnable {
        private CharsetDecoder asciiDecoder;
        private ByteBuffer writeBuffer, readBuffer;
        private SocketChannel sChannel;
        public Selector readSelector = null;
        public Selector connectSelector = null;
        Thread cThread = null;
        public int TcpPort = 0;
        private static final long CHANNEL_WRITE_SLEEP = 10L;
        private static final int BUFFER_SIZE = 4096;
        private boolean listen_init = false;
        public int iCount = 0;
        public int iAlive = 0;

        private boolean proceed;

        public String TAG = "CALLBUTTON";
        public boolean error_read;
        public long ThreadID;
        private int iCountEOF;
        public boolean exit_thread;
        public boolean init;

        public boolean bcommand;

        public boolean listen_block;
        public Chattext LocalCht;
        public String IPAddress;
        public int process_id;

        public boolean sameidconnected;

        public ListenClientThread() {
    		TcpPort = SignageApplication.TcpPort;
            iCount = 0;
            iAlive = 0;
            init = false;
            proceed = false;
            bcommand = false;
            listen_block = false;
            SignageApplication.reconnect = false;
        	LocalCht = new Chattext("");
        	IPAddress = "";
        	process_id=0;
            SignageApplication.check_alive = false;
            sameidconnected = false;
            error_read = false;
            iCountEOF = 0;
            exit_thread = false;
        }

        public Object deserializeObject(byte[] b) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b));
                Object object = in.readObject();
                in.close();

                return object;
            } catch (ClassNotFoundException cnfe) {
                android.util.Log.e(TAG, "class not found error", cnfe);

                return null;
            } catch (IOException ioe) {
                android.util.Log.e(TAG, "io error", ioe);

                return null;
            }
        }

        public byte[] serializeObject(Object object) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                ObjectOutput out = new ObjectOutputStream(bos);
                out.writeObject(object);
                out.close();

                // Get the bytes of the serialized object
                byte[] buf = bos.toByteArray();

                return buf;
            } catch(IOException ioe) {
                android.util.Log.e(TAG, "error", ioe);

                return null;
            }
        }

        public boolean listen_thread = false;
		boolean original_connected = false;
		boolean encode_fromid=false;
		boolean ret_process_id=false;
		int CountChatItem=0;

        public void FilterCommand(Chattext cht, boolean register) {        	
        	if (!register) iCount = 0;
        	sendAMessage(cht,cht.command_id);
        }
        
        private void sendMessage(SocketChannel iChannel,String mesg) {
            prepWriteBuffer(mesg);
            channelWrite(iChannel, writeBuffer);
        }

        private void channelWrite(SocketChannel channel, ByteBuffer writeBuffer) {
            long nbytes = 0;
            long toWrite = writeBuffer.remaining();

            // loop on the channel.write() call since it will not necessarily
            // write all bytes in one shot
            try{
	            while (nbytes != toWrite) {
	                nbytes += channel.write(writeBuffer);
	
	                try {
	                    Thread.sleep(CHANNEL_WRITE_SLEEP);
	                } catch (InterruptedException e) {
	                }
	            }
            }catch (Exception ex)
            {
            }	

            writeBuffer.rewind();

            return;
        }

        private void prepWriteBuffer(String mesg) {
            writeBuffer.clear();
            writeBuffer.put(mesg.getBytes());
            writeBuffer.flip();

            return;
        }

        public int processSelectionKey(SelectionKey selKey) throws IOException {
            if(selKey.isValid() && selKey.isConnectable()) {
            	// Get channel with connection request
                SocketChannel sChannel = (SocketChannel)selKey.channel();

                boolean success = sChannel.finishConnect();
                
                if (!success) {
                    selKey.cancel();
                    SignageApplication.connecting = false;

                    Log.d(TAG,"CONNECTION FAILED!");
                    
                    //Client Update
    				for (int i=mClients.size()-1; i>=0; i--) {
    		            try {
    		                Message msg = new Message();
    		                msg.what = 104;
    		                mClients.get(i).send(msg);
    		            } catch (RemoteException e) {
    		                // The client is dead. Remove it from the list;
    		                // we are going through the list from back to front
    		                // so this is safe to do inside the loop.
    		                mClients.remove(i);
    		            }
    				}

    				return 0;
                }

                selKey.cancel();

                Log.d(TAG,"CONNECTED!");

                ProcessInitialization(sChannel);
                return 1;
            }
           
            if(selKey.isValid() && selKey.isReadable()){
                // Get channel with incoming bytes
                SocketChannel sChannel = (SocketChannel)selKey.channel();

                if (listen_thread)
                {
                    Log.d(TAG,"deregister SelectionKey.OP_READ");
                    selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_READ);
                   
                    if (sChannel == SignageApplication.listenSocket) {
                    	last_time_invoked = System.currentTimeMillis();
                    	SignageApplication.check_alive = false;

                    	Log.d(TAG,"listen socket invoked!:"+this);
                    }
                }
            	readBuffer.clear();
            	StringBuffer unProcessedInput = new StringBuffer();
        		Chattext mycht = new Chattext("");

        		String inputString;
            	while (true) {
            		if (sChannel.read(readBuffer) == -1) {
            			iCountEOF++;
            			if (unProcessedInput.length() == 0) break;
            		}
                    iCountEOF=0;
                    iCount=0;

                    readBuffer.flip();
	                inputString = asciiDecoder.decode(readBuffer).toString();
            		unProcessedInput.append(inputString);
		            
	                inputString = unProcessedInput.toString();            	
            		int pos = inputString.indexOf("\r\n.\r\n");
	                while (pos >= 0) {
            			mycht.Init(inputString.substring(0, pos+2+3));
            			while (mycht.FillNext()==1) 
            			{
            				FilterCommand(mycht,false);
            			}
            			//delete the processed data, the trailing "\r\n" stays for the end marker
            			unProcessedInput.delete(0, pos+3);
            			inputString = unProcessedInput.toString();
            			pos = inputString.indexOf("\r\n.\r\n");
	                }
        			pos = inputString.indexOf("\r\n..\r\n");
            		if (pos != -1) {
            			Log.d(TAG,"!FOUND double dots listen! cmdid="+String.valueOf(mycht.command_id));
            			sendMessage(sChannel,".\r\n..\r\n");
            			if (!listen_init)
            			{
            				listen_init = true;
            				for (int i=mClients.size()-1; i>=0; i--) {
            					try {
            						Message msg = new Message();
            						msg.what = 146;
            						mClients.get(i).send(msg);
            					} catch (RemoteException e) {
            						mClients.remove(i);
            					}
            				}
            			}
            			break;
            		} 
                    readBuffer.clear();
                }
            	inputString = unProcessedInput.toString();
            	if (inputString.length()>0) 
            	{
            		if (listen_thread)
            		{
                        Log.d(TAG,"re-register SelectionKey.OP_READ:"+inputString.length());

                        selKey.interestOps(selKey.interestOps()| SelectionKey.OP_READ);
            		}
            		
            		return 1;
            	}
            	
                if (sChannel.isConnected()) {
			        if (iCountEOF>=1)
			        {
                        Log.d(TAG,"detect -1>=1");
                        selKey.cancel();

                        if (sChannel == SignageApplication.listenSocket) {
	            			//summon alive check now
	                    	last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
	                    	SignageApplication.check_alive = true;
	                        SignageApplication.connected = false;
	                		SignageApplication.disconnected = false;
	                		reconnect = true;
                		}

                		return 0;
			        }

                    Log.d(TAG,"still connected ret=1");
			        //register SelectionKey.OP_READ: read incoming messages
			        if (listen_thread)
			        {
                        Log.d(TAG,"re-register SelectionKey.OP_READ:0");
                        selKey.interestOps(selKey.interestOps()| SelectionKey.OP_READ);
			        }

            	    return 1;
                }

                Log.d(TAG,"ret=0");
                selKey.cancel();

                if (sChannel == SignageApplication.listenSocket) {
        			//summon alive check now
                	last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
                	SignageApplication.check_alive = true;
                    SignageApplication.connected = false;
        			SignageApplication.disconnected = false;
        			reconnect = true;
        		}

            	return 0;                   
            }
        	
            return 1;
        }
		
		private void readIncomingMessages() {
            boolean ret = true;
            
	        try {
	        	int m = 1;
		        do
		        {
		        	try {		        	
						while (!SignageApplication.connected)
						{
			            	if (ret)
			            	{
			            		if (original_connected) SignageApplication.connected = true;
						        ret = false;
			            	} 
			            	
			                SignageApplication.total_event = connectSelector.select();

			                // process selected keys...
			                if (SignageApplication.total_event > 0) {
								// Get set of ready objects
								Set<SelectionKey> aSet = connectSelector.selectedKeys();
								Iterator<SelectionKey> iter = aSet.iterator();
			
								while (iter.hasNext()) {
							        SelectionKey selKey = (SelectionKey) iter.next();
		
							        // remove key from selected set, it's been handled
							        iter.remove();
		
							        try {
							           	m = processSelectionKey(selKey);
							            
		    				           	if (m==0)
		    			           	    {
				    	        	    	Log.d(TAG,"cancel selKey.cancel");
				    	        	    	
							    	    	selKey.cancel();
		    			           	    }
							        } catch (IOException e) {
						            	Log.d(TAG,"error:"+e.getMessage());
			
							            selKey.cancel();
							        }
								}
								
						    	Log.d(TAG,"while loop done");

						    	if (SignageApplication.disconnected)
						    	{
						    		Log.d(TAG,"DISCONNECTED0!");
						    		return;
						    	}
			                }
						}

			            // wait for socket data for this client
				        SignageApplication.total_event = readSelector.select();
		        	} catch (IOException e) {
		        		Log.d(TAG,"wait for event error");
		        		error_read = true;
		                break;
		            }

		        	if (exit_thread)
	        		{
	        	    	Log.d(TAG,"exit_thread!");
	                    break;
	        		}

		        	if (SignageApplication.disconnected)
		        	{
		    	    	Log.d(TAG,"DISCONNECTED1!");
		        		break;
		        	}

		        	if (error_read)
		        	{
		        		break;
		        	}

		            // Get set of ready objects
			        Set<SelectionKey> aSet = readSelector.selectedKeys();
			        Iterator<SelectionKey> iter = aSet.iterator();

			        while (iter.hasNext()) {
			            SelectionKey selKey = (SelectionKey) iter.next();

				        // remove key from selected set, it's been handled
				        iter.remove();

				        try {
				            m = processSelectionKey(selKey);
				        } catch (IOException e) {
			            	Log.d(TAG,"read:"+e.getMessage());
				            selKey.cancel();
				        }
			        }
			        if (m < 0) {
		    			Log.d(TAG,"RET="+String.valueOf(m));
		    			error_read = true;
		    			break;
		    		}
			        else if(m == 0){
			        	
		    			Log.d(TAG,"RET=0");
		    			error_read = true;
		    			break;
			        }

		        	if (SignageApplication.disconnected)
		        	{
		    	    	Log.d(TAG,"DISCONNECTED!");
		        		
		    			last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
		                SignageApplication.connected = false;

	    				return;        		
		        	}
	            }while (!sameidconnected && !error_read);
	        
            } catch(Exception ex) {
            	Log.d(TAG, ex.getMessage()+" LOOP BREAK!");

    			last_time_invoked = System.currentTimeMillis() - (time_to_check+wait_check - 2500);
    			error_read = true;
            }	        
		}
		
        public boolean ProcessInitialization(SocketChannel mSocket) throws IOException {
    		int m;
    	    Log.d(TAG,"C: Connected:"+IPAddress);

    	    if (init) SignageApplication.initializing = true;
    	    SignageApplication.disconnected = false;
    	    
			String msgSent = "";
				
			if (LocalCht.Text.length()>0) msgSent = "TX "+LocalCht.Text+"\r\n";
			msgSent += "CD "+String.valueOf(LocalCht.command_id)+"\r\n";
			if (LocalCht.Fromid.length()>0) 
			{
				if (encode_fromid) msgSent += "FR "+Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" "+LocalCht.Fromid+"\r\n";
				else msgSent += "FR "+LocalCht.Fromid+"\r\n";
			}
			else if (encode_fromid)
				msgSent += "FR "+Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,SignageApplication.UserID.length())+" \r\n";
			if (LocalCht.To.length()>0) msgSent += "TO "+LocalCht.To+"\r\n";
			if (LocalCht.Status>0) msgSent += "ST "+String.valueOf(LocalCht.Status)+"\r\n";
			if (LocalCht.Mode>0) msgSent += "MD "+String.valueOf(LocalCht.Mode)+"\r\n";
			if (LocalCht.Room.length()>0) msgSent += "RM "+LocalCht.Room+"\r\n";
			if (LocalCht.qnumber!=null)
			{
				msgSent += "SZ "+String.valueOf(LocalCht.qnumber.length)+"\r\n";
				int i=0;
				int l=LocalCht.qnumber.length;
				do{
					int sz = Math.min(60, l-i);
					msgSent += "BF "+Base64.encodeBytes(LocalCht.qnumber, i, sz)+"\r\n";
					i+=sz;
				}while(i < l);
				LocalCht.qnumber = null;
			}
			msgSent += ".\r\n..\r\n";

        	Log.d(TAG,"SendMessage");

        	sendMessage(mSocket,msgSent);

            if (listen_thread)
    	    {
    		    SignageApplication.connected = true;
    		    Log.d(TAG,"Listen to incoming...listen thread");
    		    	
    		    if (!SignageApplication.reconnect) sendEmptyMessage(102);
    		    
    			return true;
    		}


            //begin processing
    		m=0;
        	readBuffer.clear();
        	StringBuffer unProcessedInput = new StringBuffer();
    		String inputString;
    		String cmdString;
    		int pos;
    		Chattext mycht;
    		
        	while (mSocket.read(readBuffer) != -1) {
                readBuffer.flip();
            	inputString = asciiDecoder.decode(readBuffer).toString();
        		unProcessedInput.append(inputString);
	            inputString = unProcessedInput.toString();            	
    			
	            while (true)
	            {
	    			pos = inputString.indexOf("..\r\n");
	    			if (pos==0)
	    			{
	    				//delete the processed data
		            	unProcessedInput.delete(0, pos+4);
	    				break;
	    			}
	    			pos = inputString.indexOf(".\r\n");
	    			if (pos==0)
	    			{
	    				//delete the processed data
		            	unProcessedInput.delete(0, pos+3);
	    				break;
	    			}

	    			pos = inputString.indexOf("\r\n.\r\n");
	    			if (pos < 0) break;

	    			//analyse unprocessed input
        			cmdString = inputString.substring(0, pos+2+3);
                    mycht = new Chattext(cmdString);
        			if (mycht.FillNext()==1) 
        			{
						if (bcommand) 
						{
							sendAMessage(mycht,process_id);
						}
	
						if (init && !proceed)
						{
							Log.d(TAG, "init=true "+cmdString);
							
							if (mycht.Status==1) 
							{
								proceed = true;
								SignageApplication.DisplayID = mycht.To;
								if (mycht.Text.length()>0) SignageApplication.TerminalID = mycht.Text;
								Log.d(TAG, "fromid="+mycht.Fromid);
								//receive init information: ENABLED - ACCESS RIGHT
		
								StringTokenizer st = new StringTokenizer(mycht.Fromid);
		
								int iToken=0;
								while(st.hasMoreElements())
								{
									String token = (String) st.nextElement();
									iToken++;
									Log.d(TAG,"Token="+String.valueOf(iToken)+" "+token);
		
									if (iToken==2)
									{
										if (Integer.parseInt(token)>0)
											SignageApplication.enabled_next = true;
										else SignageApplication.enabled_next = false;
									}
									if (iToken==3)
									{
										SignageApplication.access_right = Integer.parseInt(token);
									}
								}
								
							    if (SignageApplication.enabled_next) Log.d("CB","FIFO Enabled!");
							    else Log.d(TAG,"FIFO disabled!");
		
		        				sendAMessage(mycht,998); 
							}
						}
			      	}	    			
					//delete the processed data, the trailing "\r\n" stays for the end marker
	            	unProcessedInput.delete(0, pos+3);
	            	inputString = unProcessedInput.toString();
            	    if (proceed && m==0)
            	    {
            	    	m=1;
	            		break;
            	    }
	            }
    			pos = inputString.indexOf("\r\n..\r\n");
        		if (pos >= 0) {
	            	unProcessedInput.delete(0, pos+6);
        			break;
        		} 
            	readBuffer.clear();
            }            		 

           	if (proceed)
	    	{
	        	readBuffer.clear();
	        	while (mSocket.read(readBuffer) != -1) {
	                readBuffer.flip();
	            	inputString = asciiDecoder.decode(readBuffer).toString();
	        		unProcessedInput.append(inputString);
	        		while (true)
		            {
		            	inputString = unProcessedInput.toString();            	
		    			pos = inputString.indexOf("\r\n.\r\n");
		    			if (pos < 0) break;
	    			
		    			//analyse unprocessed input
	        			inputString = inputString.substring(0, pos+2+3);
	        			mycht = new Chattext(inputString);
	        			while (mycht.FillNext()==1) FilterCommand(mycht, true);
	        			
	        			//delete the processed data, the trailing "\r\n" stays for the end marker
		            	unProcessedInput.delete(0, pos+3);
		            }
	    			pos = inputString.indexOf("\r\n..\r\n");
	        		if (pos != -1) {
	        			break;
	        		} 
		            	            	
	            	readBuffer.clear();
	            }            		 
		        
	            sendMessage(mSocket,".\r\n..\r\n");
        		if (init) sendEmptyMessage(107);
	    	}
            
    		if (listen_thread)
    	    {
        	    SignageApplication.connected = true;
        	    sendMessage(mSocket,".\r\n..\r\n");
        	    Log.d(TAG,"Listen to incoming...listen thread");
        	    
        	    SignageApplication.ErrorString = "Connected!";
        	    
        	    sendEmptyMessage(139);
        		return true;
    	    }        	            
        	else
        	{
        		if (init) sendEmptyMessage(102);
        	}

        	sChannel.close();
	    	Log.d(TAG,"SOCKET CLOSE id="+String.valueOf(process_id));
	    			                	
        	return true;
        }
    }

	public synchronized void setCounter(int value){
		if (SignageApplication.ListenThread!=null)
		{
			if (value==0) SignageApplication.ListenThread.iCount = value;
			else SignageApplication.ListenThread.iCount += value;    			
		}
    }
	
	private void registerPatientAppoinment(String meta_value)
	{
		ListenClientThread call_thread = new ListenClientThread();
		
		call_thread.LocalCht.command_id = 450;
		call_thread.LocalCht.Text = "/registerappt";
        call_thread.LocalCht.Fromid = SignageApplication.UserID;
        call_thread.bcommand = true;
        call_thread.encode_fromid = true;
        call_thread.IPAddress = SignageApplication.serverIpAddress;
        call_thread.TcpPort = 4086;

        call_thread.LocalCht.qnumber = meta_value.getBytes();

        Thread thread = new Thread(call_thread);
		call_thread.ThreadID = thread.getId();
        thread.start();
		
	}
	
	public void ExecuteQuery(int LocalProcessID, String CmdTxt, String To, String FromId, String Room, int Mode, int Status)
	{
		ListenClientThread call_thread = new ListenClientThread();
		
		call_thread.LocalCht.command_id = 450;
		call_thread.LocalCht.Text = CmdTxt;
		call_thread.LocalCht.Status = Status;
		call_thread.LocalCht.Mode = Mode;
        call_thread.encode_fromid = true;
        call_thread.LocalCht.Fromid = FromId;
		call_thread.LocalCht.To = To;
		call_thread.LocalCht.Room = Room;

        call_thread.IPAddress = SignageApplication.serverIpAddress;
        call_thread.bcommand = true;
        call_thread.process_id = LocalProcessID;

        Thread thread = new Thread(call_thread);
		call_thread.ThreadID = thread.getId();
        thread.start();
		
	}

	private void verifyPhone(String PhoneNum, String verifycode)
	{
		ListenClientThread call_thread = new ListenClientThread();
		
		call_thread.LocalCht.command_id = 450;
		call_thread.LocalCht.Text = "/verifyphone";
        call_thread.LocalCht.Fromid = SignageApplication.UserID;
        call_thread.LocalCht.To = PhoneNum;
        call_thread.LocalCht.Room = verifycode;
        call_thread.bcommand = true;
        call_thread.encode_fromid = true;
        call_thread.IPAddress = SignageApplication.serverIpAddress;
        call_thread.TcpPort = 4086;

        Thread thread = new Thread(call_thread);
		call_thread.ThreadID = thread.getId();
        thread.start();
		
	}

	public Intent getService()
	{
		return null;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
		counter = 0;
    	if (service_restart)
    	{
    		Log.i(atag,"broadcast 1080");
    		
        	Intent broadcastIntent = new Intent("SERVICE_UPDATE");
			broadcastIntent.putExtra("update_type", 1080);
			sendBroadcast(broadcastIntent);
    	}
    	
        Log.i(atag, "Service Stopped.");
        
        SignageApplication.setDisconnection();

        if (SignageApplication.ListenThread!=null)
        {
	   		 stopThread(SignageApplication.ListenThread);
			 SignageApplication.ListenThread = null;
    		 try{
    			 if (SignageApplication.listenSocket!=null) SignageApplication.listenSocket.close();
    			 SignageApplication.listenSocket = null;
    		 }catch (IOException ex){}
        }    	
    }

}
