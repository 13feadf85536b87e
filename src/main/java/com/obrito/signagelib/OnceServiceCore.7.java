package com.obrito.signagelib;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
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
import java.util.StringTokenizer;

public class OnceServiceCore extends BaseService {
	
	private boolean reconnect=false;
	private long time_to_check;
	private long wait_check;
	private long last_time_invoked;
	protected int total_event=0;
	
	
	/**
	 * Each call opens its own connection on a new thread that sends one command 450. The reply is
	 * passed on with process_id.
	 */
	public void ExecuteQuery(int process_id,String command,String to,String fromid ,String room,int mode,int status) {
		ListenClientThread c;
		c =new ListenClientThread();
		c.LocalCht.command_id=450;
		c.LocalCht.Text=command;
		c.LocalCht.Status=status;
		c.LocalCht.Mode=mode;
		c.encode_fromid=true;
		c.LocalCht.Fromid=fromid;
		c.LocalCht.To=to;
		c.LocalCht.Room=room;
		c.IPAddress=SignageApplication.serverIpAddress;
		c.bcommand=true;
		c.process_id=process_id;
		Thread cThread = new Thread(c);
		{
			c.ThreadID= cThread.getId();
		    cThread.start();
		}
	}
	private void verifyPhone(String to,String room) {
		ListenClientThread c;
		c   =new ListenClientThread();
		c.LocalCht.command_id=450;
		c.LocalCht.Text="/verifyphone";
		c.LocalCht.Fromid=SignageApplication.UserID;
		c.LocalCht.To=to;
		c.LocalCht.Room=room;
		c.bcommand=true;
		c.encode_fromid=true;
		c.IPAddress=SignageApplication.serverIpAddress;
	
		// Sent to port 4086 instead of the application's TcpPort.
		c.TcpPort=4086;
		Thread cThread = new Thread(c);
		{
			c.ThreadID= cThread.getId();
			cThread.start();
		}
	}
	
    /**
     * Zero resets the listen thread's counter, and any other value is added to it. Nothing happens
     * if there is no listen thread.
     */
    public synchronized void setCounter(int iCount){
    	if (SignageApplication.ListenThread!=null) {
    		if (iCount==0)
    			SignageApplication.ListenThread.iCount=iCount;
    		else
    			SignageApplication.ListenThread.iCount=SignageApplication.ListenThread.iCount+iCount;
    	}
    }
    
	public class ListenClientThread implements Runnable {
		private SocketChannel sChannel;
		private CharsetDecoder asciiDecoder;
		private ByteBuffer readBuffer;
		private ByteBuffer writeBuffer;
		public Selector readSelector = null;
		public Selector connectSelector = null;
		Thread cThread = null;
		public int TcpPort = 0;
		private boolean listen_init=false;
		public int iCount = 0;
		public int iAlive = 0;
		private final static int BUFFER_SIZE = 4096;
		private final static long CHANNEL_WRITE_SLEEP = 10;
		public long ThreadID;
		public String TAG = "CALLBUTTON";
		public boolean init;
		boolean original_connected = false;
		boolean encode_fromid=false;
		private boolean proceed;
		boolean ret_process_id=false;
		public boolean bcommand;
		public boolean listen_block;
		int CountChatItem = 0;
		public boolean listen_thread = false;
		public Chattext LocalCht;
		public String IPAddress;
		public int process_id;
		public boolean sameidconnected;
		public boolean error_read;
		private int iCountEOF;
		public boolean exit_thread;
		
		/**
		 * Building a thread also clears the shared reconnect and check_alive flags.
		 */
		public ListenClientThread() {
			TcpPort = SignageApplication.TcpPort;
			iCount = 0;
			iAlive = 0;
			init = false;
			proceed=false;
			bcommand=false;
			listen_block = false;
			SignageApplication.reconnect=false;
			LocalCht= new Chattext("");
			IPAddress = "";
			process_id=0;
			SignageApplication.check_alive=false;
			sameidconnected=false;
			error_read=false;
			iCountEOF=0;
			exit_thread=false;
			
		}

		/**
		 * Returns null when the class is unknown or the bytes cannot be read.
		 */
		public Object deserializeObject(byte[] b) {
			try {
				ObjectInputStream in = new ObjectInputStream(
						new ByteArrayInputStream(b));
				Object object = in.readObject();
				in.close();

				return object;
			} catch (ClassNotFoundException cnfe) {
				Log.e(TAG, "class not found error", cnfe);

				return null;
			} catch (IOException ioe) {
				Log.e(TAG, "io error", ioe);
				return null;
			}
		}

		/**
		 * Returns null if serialization fails.
		 */
		public byte[] serializeObject(Object o) {

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				ObjectOutput out = null;

				out = new ObjectOutputStream(bos);
				out.writeObject(o);
				out.close();

				// Get the bytes of the serialized object
				byte[] buf = bos.toByteArray();
				return buf;
			} catch (IOException ioe) {
				Log.e(TAG, "error", ioe);

				return null;
			}
		}
		/**
		 * proceed false resets the idle counter before the record is handed to the service.
		 */
		public void FilterCommand(Chattext LastCht,boolean proceed) {
			if (!proceed)
			iCount=0;
			OnceServiceCore.this.sendAMessage(LastCht,LastCht.command_id);
	
		}
		private void sendMessage(SocketChannel sChannel, String message) {
			   // use the ByteBuffer to send a message
			   prepWriteBuffer(message);
		
			   channelWrite(sChannel, writeBuffer);
			}
			/**
			 * A write may send only part of the buffer, so this repeats with a 10 ms pause between
			 * writes. Any exception ends the loop with bytes still unsent.
			 */
			private void channelWrite(SocketChannel sChannel, ByteBuffer writeBuffer) {
			   long nbytes = 0;
			   long toWrite = writeBuffer.remaining();
			   // loop on the channel.write() call since it will not necessarily
			   // write all bytes in one shot
			   while (nbytes != toWrite) {
			      try {
			    	  nbytes += sChannel.write(writeBuffer);
			       
			    	  try {
			            Thread.sleep(CHANNEL_WRITE_SLEEP);
			          } 
			          catch (InterruptedException e) {
			          }
			      } catch (Exception e) {
			    	  break;
			    	  
			      }
			   }
			   // get ready for another write if needed
			   writeBuffer.rewind();
			}
			
			/**
			 * Uses the platform default charset. A message longer than BUFFER_SIZE bytes makes put
			 * throw BufferOverflowException.
			 */
			private void prepWriteBuffer(String message) {
			   writeBuffer.clear();
			   writeBuffer.put(message.getBytes());
			   writeBuffer.flip();
			}
			public int processSelectionKey(SelectionKey selKey)
					throws IOException {
				// Since each SelectionKey can be either in a connectable, or readable,
				// state, we need to handle them accordingly.
				if (selKey.isValid() && selKey.isConnectable()) {
					// Get channel with connection request
					SocketChannel sChannel = (SocketChannel) selKey.channel();
					// finishConnect completes a non-blocking connect. A false result is treated as
					// a failure and clients get message 104.
					boolean success = sChannel.finishConnect();
					if (!success) {
					
						// An error occurred; print out a message
						selKey.cancel();
						
						SignageApplication.connecting=false;
						Log.d(TAG, "CONNECTION FAILED!");
						// send a failure message
						for (int i = mClients.size() - 1; i >= 0; i--) {
							try {
								Message msg = new Message();
								msg.what = 104;
								((Messenger) mClients.get(i)).send(msg);
							} catch (RemoteException e) {
								// The client in list is dead. Remove it from list,
								mClients.remove(i);
							}
						}
						return 0;
					}
					selKey.cancel();
				
					Log.d(TAG, "CONNECTED!");

					// The key is cancelled before the request is sent, so this channel gets no
					// more connect events.
					ProcessInitialization(sChannel);
					return 1;
				} else if (selKey.isValid() && selKey.isReadable()) {
					// Get channel with waiting data
					SocketChannel sChannel = (SocketChannel) selKey.channel();
					if (listen_thread) {
						Log.d(TAG, "deregister SelectionKey.OP_READ");
						// Read interest is cleared while this key is handled and restored before
						// returning 1. On the return-0 paths it stays cleared and the key is
						// cancelled.
						selKey.interestOps(selKey.interestOps() & ~SelectionKey.OP_READ);
						if (sChannel==SignageApplication.listenSocket) {
							last_time_invoked=System.currentTimeMillis();
							SignageApplication.check_alive=false;
					   		Log.d(TAG, "listen socket invoked!:"+this);
						}
					}
					// Clear the read buffer prior to reading the incoming data.
					readBuffer.clear();
					StringBuffer cb = new StringBuffer();
					Chattext newCht = new Chattext("");
					while (true) {
						int nread;
						// Read chat text from the channel.
						nread=sChannel.read(readBuffer);
						
						// If a read was detected, it means the connection is
						// still alive, otherwise initiate a close operation.
						if (nread == -1) {
							// End of stream with nothing buffered ends the loop. With data still
							// buffered, the loop carries on and parses what is held.
							iCountEOF++;
							if (cb.length() == 0) {
								break;
							}
						}
						iCountEOF=0;
						iCount = 0;

						// Flip the read buffer to make it ready for reading
						readBuffer.flip();
						// Decode the message being read from the channel
						cb.append(asciiDecoder.decode(readBuffer).toString());
						// Handle if the message doesn't end with a newline
						String message = cb.toString();
						while (true) {
							int boundary = message.indexOf("\r\n.\r\n");
							if (boundary >= 0) {
								// If a full line is found, handle it and proceed
								message = message.substring(0, boundary + 5);
								newCht.Init(message);
								// One decoded record may hold several entries, and each one is
								// passed on in turn.
								while (newCht.FillNext() == 1) {
									FilterCommand(newCht,false);
								}
								boundary += 3;
								// Deleting only boundary+3 chars removes the record up to its
								// "\r\n." and keeps the trailing "\r\n". That kept pair lets a
								// following "..\r\n" form the "\r\n..\r\n" end marker checked
								// below.
								cb.delete(0, boundary);
								message = cb.toString();
								continue;
							}
							break;
						} // End InnerWhile
					
						// Without the end-of-batch marker the loop keeps reading into a cleared
						// buffer, while cb keeps any partial record.
						int find=message.indexOf("\r\n..\r\n");
						 if (find==-1) {
							readBuffer.clear();
							continue;
						 }
						 else {	
							 //Finish reading from the channel, break from the while loop...
							 Log.d(TAG,"!FOUND double dots listen!"+" cmdid="+String.valueOf(newCht.command_id));
							 // Acknowledges the batch using the same terminator the client sends.
							 sendMessage(sChannel,".\r\n..\r\n");
							 // Clients get message 146 only for the first batch this thread
							 // completes.
							 if (!listen_init) {
							  listen_init=true;
							  for (int i = mClients.size()-1; i >= 0; i--) {
								  
									try {
										Message msg = new Message();
										msg.what=146;
										((Messenger) mClients.get(i)).send(msg);
									} catch (RemoteException e) {
										// The client is dead.  Remove it from the list;
										// we are going through the list from back to front
										// so this is safe to do inside the loop.
										
										mClients.remove(i);
										
									}
								
								}
							 }
								
								break;
							  
						
						}
			}

	
					// Leftover undelimited text counts as activity, so the key stays registered.
					if (cb.length() > 0) {
						// We have received data, continue waiting...
						
						//re-register...
						if (listen_thread) {
							Log.d(TAG, "re-register SelectionKey.OP_READ:"+cb.length());
							selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);	
						}
						return 1;
					}
					// We won't proceed further if the connection is still
					// active, just return to the original for-loop
					if (sChannel.isConnected()) {
						
						// The peer reached end of stream but the socket still reports connected.
						// The key is dropped and, for the listen socket, a reconnect is flagged.
						if (iCountEOF>=1) {
							 Log.d(TAG,"detect -1>=1");
							 selKey.cancel();
							if (sChannel==SignageApplication.listenSocket) {
								
								// Backdate the last activity so the alive check runs soon
								long t=System.currentTimeMillis();
								// Backdating by (time_to_check + wait_check - 2500) leaves only
								// 2500 ms before that sum has elapsed since the last activity. For
								// example, with 30000 and 10000 the stamp moves back 37500 ms.
								last_time_invoked=t-((time_to_check+wait_check)-2500);
								SignageApplication.check_alive=true;
								SignageApplication.connected=false;
								SignageApplication.disconnected=false;
								reconnect=true;
							}
							return 0;
						}
					 Log.d(TAG,"still connected ret=1");	
					if (listen_thread) {
						//re-register again...
						Log.d(TAG, "re-register SelectionKey.OP_READ:"+cb.length());
						selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);
					
					}
					return 1;
				    }
					Log.d(TAG,"ret=0");
					selKey.cancel();
					if (sChannel==SignageApplication.listenSocket) {
						long t=System.currentTimeMillis();
						last_time_invoked=t-((time_to_check+wait_check)-2500);
						SignageApplication.check_alive=true;
						SignageApplication.connected=false;
						SignageApplication.disconnected=false;
						reconnect=true;
					}
					return 0;
				}
				return 1;
			}
			private void readIncomingMessages() {
				
				int ret = 1;
				try {
				
				boolean init=false;
				do {
					
					// Wait for an event on one of the registered channels
					try {
						// The connect selector is drained until the connection is flagged. Only
						// then does the loop block on the read selector.
						while (!SignageApplication.connected) {
							if (!init) {
								// On the first pass, if original_connected is set, the connected
								// flag is restored so the connect phase is skipped.
								if (original_connected) {
									SignageApplication.connected=true;
								}
								
								init = true;
							}
							SignageApplication.total_event  = connectSelector.select();
							 if (SignageApplication.total_event  > 0) {
							// Iterate over the set of keys for which events are
							// available
							Iterator<SelectionKey> selectedKeys = connectSelector
									.selectedKeys().iterator();
							while (selectedKeys.hasNext()) {
								SelectionKey selKey = (SelectionKey) selectedKeys
										.next();
								selectedKeys.remove();
								try {
									ret = processSelectionKey(selKey);
									if (ret == 0) {
										Log.d(TAG, "cancel selKey.cancel");
										selKey.cancel();
									}
								} catch (IOException ie) {
									Log.d(TAG, "error:" + ie.getMessage());	//connection error
									selKey.cancel();
								}
							}
							Log.d(TAG, "while loop done");
							if (SignageApplication.disconnected) {
								Log.d(TAG, "DISCONNECTED0!");
								return;
							}
							 }
						}
				     		 // Blocks until a registered channel is readable.
				     		 SignageApplication.total_event  = readSelector.select();
					} catch (IOException ie) {
						Log.d(TAG, "wait for event error");	//connection error
						error_read=true;
						return;
					}
					
					// Exit, disconnect and error flags are checked after every wake-up, before any
					// key is processed.
					if (exit_thread) {
						Log.d(TAG, "exit_thread!");
						return;
					}
					
					if (SignageApplication.disconnected) {
						Log.d(TAG, "DISCONNECTED1!");
						return;
					}
					
					if (error_read)
						return;
				
					// Iterate over the set of keys for which events are available
					Iterator<SelectionKey> selectedKeys = readSelector
							.selectedKeys().iterator();
					while (selectedKeys.hasNext()) {
						SelectionKey selKey = (SelectionKey) selectedKeys
								.next();
						selectedKeys.remove();
						try {
										ret=processSelectionKey(selKey);
				
						} catch (IOException ie) {
							Log.d(TAG,"read:"+ie.getMessage());
							selKey.cancel();
						}
					}
					// ret holds the result of the last key processed in this round only.
					if (ret==0) {
						Log.d(TAG,"RET=0");
						error_read=true;
						return;
					}
					
					
					if (ret<0) {
						Log.d(TAG,"RET="+String.valueOf(ret));
						error_read=true;
						return;
					}
					   
					if (SignageApplication.disconnected) {
						Log.d(TAG, "DISCONNECTED!");
						
						long t=System.currentTimeMillis();
						last_time_invoked=t-((time_to_check+wait_check)-2500);
						
						
						SignageApplication.connected=false;
						return;
					}
				
				} while (!sameidconnected && !error_read);
				} catch (Exception e) {
					// Any unexpected exception ends the loop, marks a read error and backdates
					// last activity as above.
					Log.d(TAG,e.getMessage()+" LOOP BREAK!");
					long t=System.currentTimeMillis();
					last_time_invoked=t-((time_to_check+wait_check)-2500);
					error_read=true;
				}
			}
			public boolean ProcessInitialization (SocketChannel Sc)
					throws IOException {
				Log.d(TAG,"C: Connected:"+this.IPAddress);
				//Send Command First ( CD command Fixed NR )
				if (init) 
				SignageApplication.initializing =true;
				
				SignageApplication.disconnected=false;
				String message="";
				int find=0;
				// Header lines are emitted in a fixed order: TX, CD, FR, TO, ST, MD, RM, then
				// SZ/BF.
				if (this.LocalCht.Text.length()>0) {
					message = "TX " + this.LocalCht.Text + "\r\n";
				}
				message = message + "CD " + String.valueOf(this.LocalCht.command_id) + "\r\n";
				if (this.LocalCht.Fromid.length()>0)
				{
					// With encode_fromid set, FR carries the Base64 of UserID followed by Fromid.
					// Fromid may be empty.
					if (encode_fromid) 
					message 	= message+ "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,
							SignageApplication.UserID.length()) + " " +this.LocalCht.Fromid + "\r\n";
					else	
					message = message + "FR " + this.LocalCht.Fromid + "\r\n";
				}
				else {
					if (encode_fromid)
					message 	= message+ "FR " + Base64.encodeBytes(SignageApplication.UserID.getBytes(),0,
							SignageApplication.UserID.length()) + " \r\n";
					
				}
				if (this.LocalCht.To.length()>0)
				message = message + "TO " + this.LocalCht.To + "\r\n";
				if (this.LocalCht.Status>0)
					message = message + "ST " + String.valueOf(this.LocalCht.Status) + "\r\n";
				if (this.LocalCht.Mode>0)
					message = message + "MD " + String.valueOf(this.LocalCht.Mode) + "\r\n";
				if (this.LocalCht.Room.length()>0)
				message = message + "RM " + this.LocalCht.Room + "\r\n";
				
				// SZ carries the total byte count, and BF lines carry Base64 of at most 60 bytes
				// each. For example, 130 bytes are sent as 60, 60 and 10.
				if (this.LocalCht.qnumber!=null) {
					int length=this.LocalCht.qnumber.length;
					message = message + "SZ " + String.valueOf(length) + "\r\n";
					find=0;
					// Send the payload in Base64 chunks of at most 60 bytes
					do {
						int n = Math.min(60,length-find);
						
						message = message + "BF " + Base64.encodeBytes(this.LocalCht.qnumber,find,n) + "\r\n";
							find=find+n;
					} while (find<length);
					// Cleared so the payload is attached to one request only.
					this.LocalCht.qnumber=null;
				}
				
				
				// Ends the request with the same marker the reader looks for.
				message = message + ".\r\n..\r\n";
				Log.d(TAG, "SendMessage");
				sendMessage(Sc,message);
				
				
				// The listen thread returns without reading a reply, and incoming data is then
				// handled through the read selector.
				if (listen_thread) {
				SignageApplication.connected = true;
				Log.d(TAG, "Listen to incoming...listen thread");
				if (!SignageApplication.reconnect)
				OnceServiceCore.this.sendEmptyMessage(102);
				
				return true;
				}
				//Now get the response and check for FIFO
				readBuffer.clear();
				StringBuffer cb  = new StringBuffer();
				int ret=0;
				Ret:
				 while (Sc.read(readBuffer) != -1) {
						// Flip the read buffer to make it ready for reading
						readBuffer.flip();
						// Decode the message being read from the channel
						cb.append(asciiDecoder.decode(readBuffer).toString());
						// Handle if the message doesn't end with a newline
						String message1 = cb.toString();
						InnerWhile:
							while (true) {
								// A bare "..\r\n" or ".\r\n" at the start of the buffer is residue
								// from a terminator and is dropped.
								find = message1.indexOf("..\r\n");
								if (find==0) {
									find=find+4;
									cb.delete(0, find);
									break InnerWhile;
								}
								else
								find = message1.indexOf(".\r\n");
								if (find==0) {
									find=find+3;
									cb.delete(0, find);
									break InnerWhile;
								}
								find  = message1.indexOf("\r\n.\r\n");
								
							if (find >= 0) {
								// If a full line is found, handle it and proceed
								message1 = message1.substring(0, find + 5);
								final Chattext newCht = new Chattext(message1);
								if (newCht.FillNext()==1) {
							
									if (bcommand)
									OnceServiceCore.this.sendAMessage(newCht,process_id);
							
									//notify the caller..
									if (init && !proceed) {
										Log.d(TAG,"init=true "+message1);	
											if (newCht.Status==1) {
												proceed=true;
												SignageApplication.DisplayID=newCht.To;
												if (newCht.Text.length()>0)
												SignageApplication.TerminalID=newCht.Text;
												Log.d(TAG,"fromid="+newCht.Fromid);
												// Fromid is split on whitespace. Token 2 above zero
												// enables FIFO, and token 3 becomes access_right. A
												// token that is not a number throws
												// NumberFormatException.
												StringTokenizer st = new StringTokenizer(newCht.Fromid);
										        int tok=0;
										        while (st.hasMoreElements()) {
													String addr = (String)st.nextElement();
											    	tok++;
											    	Log.d(TAG,"Token="+String.valueOf(tok)+" "+addr);
													if (tok==2) {
														if (Integer.parseInt(addr)>0) {
															SignageApplication.enabled_next=true;
									    				}
												    	else
												    		SignageApplication.enabled_next=false;
											    	}
											    	if (tok==3) {
											    		SignageApplication.access_right=Integer.parseInt(addr);
											    	}
												}
												if (SignageApplication.enabled_next)
												Log.d("CB","FIFO Enabled!");
												else
												Log.d(TAG,"FIFO disabled!");
												OnceServiceCore.this.sendAMessage(newCht,998);
											}
										
											
									}
								
								}
								
						
								find += 3;
								cb.delete(0, find);
									message1 = cb.toString();
							// Once proceed is set, the inner loop stops after the record that set
							// it. ret makes this happen only once.
							if (proceed) {
								if (ret==0) {
								ret=1;
								break  InnerWhile;
							}
							}
								continue;
							}
								
							break;
						} // End InnerWhile
					
						// Removes the reply through its "\r\n..\r\n" marker, which is 6 chars.
						find = message1.indexOf("\r\n..\r\n");
						if (find>=0) {
							cb.delete(0, find + 6);
							break Ret;
						}
						readBuffer.clear();

						
					}
				       
				 // After the accepted reply, every further record is forwarded until the
				 // "\r\n..\r\n" marker, and then an acknowledgement is sent.
				 if (proceed) {
						//forward  all command to companion
							readBuffer.clear();
						
							while (Sc.read(readBuffer) != -1) {
						
								// Flip the read buffer to make it ready for reading
								readBuffer.flip();
						
								// Decode the message being read from the channel
								cb.append(asciiDecoder.decode(readBuffer).toString());
								// Handle if the message doesn't end with a newline
								String message1 = cb.toString();
						
								InnerWhile:
									while (true) {
										find = message1.indexOf("\r\n.\r\n");
										if (find >= 0) {
											// If a full line is found, handle it and proceed
											message1 = message1.substring(0, find + 5);
											final Chattext newCht = new Chattext(message1);
							
											while (newCht.FillNext()==1) {
												//forward always..
												FilterCommand(newCht,true);
											}
											find += 3;
											cb.delete(0, find);
											message1 = cb.toString();
											
										} 
										else
											break;
									
									} 
								
									
									int find1 = message1.indexOf("\r\n..\r\n");
									if (find1>=0) {
										break;
									}
						
								readBuffer.clear();
						
							} // while 

							
						sendMessage(Sc,".\r\n..\r\n");
						
						if (init)
						OnceServiceCore.this.sendEmptyMessage(107);
				}
				
				// The listen thread keeps the socket open and sends an acknowledgement. Other
				// threads close theirs after the exchange.
				if (listen_thread) {
								    		SignageApplication.connected = true;
								    		
											sendMessage(Sc,".\r\n..\r\n");
											Log.d(TAG, "Listen to incoming...listen thread");
											SignageApplication.ErrorString = "Connected!";
											OnceServiceCore.this.sendEmptyMessage(139);
							} 
				else {
					if (init)
					OnceServiceCore.this.sendEmptyMessage(102);

					sChannel.close();
					Log.d(TAG, "SOCKET CLOSE id="+String.valueOf(this.process_id));
				}
				
				return true;
				}
			
			
	}
	
	
	
	public Intent getService() {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The 1080 broadcast is sent only when service_restart is set.
		if (service_restart) {
		Intent i = new Intent("SERVICE_UPDATE");
	    i.putExtra("update_type", 1080);
		Log.i("onceServiceCore","broadcast 1080");
		this.sendBroadcast(i);
		}
		Log.i("onceServiceCore", "Service Stopped.");
		SignageApplication.setDisconnection();
		
		{
			// The listen thread is stopped before its socket is closed and the shared references
			// are cleared.
			if (SignageApplication.ListenThread!=null) {
				stopThread(SignageApplication.ListenThread);
				SignageApplication.ListenThread =null;
				try {
					if (SignageApplication.listenSocket!=null)
					SignageApplication.listenSocket.close();
					SignageApplication.listenSocket=null;
				
				} catch (IOException e) {
				
				}
			}
			
		}
		
	}
	
	
	
}
