/*
 * Wraps one UDP socket bound to a fixed port and used both to receive and to send.
 * start_udp_listener opens the socket on demand and starts a background thread that polls receive
 * and passes text datagrams starting with one of four prefixes to the supplied Handler as
 * UDP_RECEIVED messages. end_udp_listener clears a volatile flag; the loop then exits and closes
 * the socket. send_udp_broadcast and send_to_client each start their own thread that sends a
 * string a given number of times through the same socket, to the broadcast address or to one host.
 */
package net.jaldanix.DDPS;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class Class_Udp {
	
	/**
	 * Value of Message.what for every forwarded datagram, so the receiving Handler can tell these
	 * messages apart.
	 */
	public static final int UDP_RECEIVED = 5001;
    private static final String TAG = "Udp";
	
	/**
	 * 1 while the listener loop runs and 0 to stop it; volatile so the listener thread sees the
	 * write from end_udp_listener on its next loop pass.
	 */
	volatile int m_nListening_udp=0;
	int m_nUdpPort = 0;
	DatagramSocket m_socketUDP_server = null;
	/**
	 * Serializes broadcast threads, because setBroadcast changes an option of the socket that all
	 * senders share.
	 */
	private final Object m_lockBroadcast = new Object();
	Handler handler_mother = null;

	public  Class_Udp ( int v_nUdpPort, Handler v_handler_mother ) {
		m_nUdpPort = v_nUdpPort;
		handler_mother = v_handler_mother;
	}

	public void set_handler ( Handler v_handler_mother) {
		handler_mother = v_handler_mother;
	}

	public void init_udp_socket ( ) {
	
		Log.i(TAG,"init_udp_socket()");
	    // Creates a socket only when none exists, so repeated calls reuse it. On failure the field
	    // stays null, and callers test for that.
	    if ( m_socketUDP_server == null ) {
		    try {
		    	InetAddress loc_addr = InetAddress.getByName("0.0.0.0");
		        m_socketUDP_server = new DatagramSocket(m_nUdpPort);
		        m_socketUDP_server.setSoTimeout(5000);
		        loc_addr = m_socketUDP_server.getLocalAddress();
		        Log.i(TAG,"init_udp_socket(), m_socketUDP_server... OK!");
	    	} catch(SocketException se) {
	    		Log.e(TAG,"init_udp_socket(), "+se.getMessage());
		    } catch(UnknownHostException uhe) {
		    	Log.e(TAG,"init_udp_socket(), "+uhe.getMessage());
		    } catch(Exception ee) {
		    	Log.e(TAG,"init_udp_socket(), "+ee.getMessage());
		    }
	    }
    }

	/**
	 * The field is set to null even if close throws, so the next init_udp_socket builds a new
	 * socket.
	 */
	public void destroy_udp_socket ( ) {
		Log.i(TAG,"destroy_sid_socket()");
        if ( m_socketUDP_server != null ) {
        	try{
        		m_socketUDP_server.disconnect();
        		m_socketUDP_server.close();
        	} catch ( Exception e) {
        		Log.e(TAG,"destroy_udp_socket(), error="+ e.getMessage());
        	}
        }
        m_socketUDP_server = null;
	}

	/**
	 * Synchronized so two concurrent starts cannot both see the flag at 0 and launch two loops;
	 * the end-of-loop cleanup locks the same monitor.
	 */
	public synchronized void start_udp_listener ( ) {
		Log.i(TAG,"start_udp_listener()");
		if ( m_socketUDP_server == null ) {
			init_udp_socket ( ); 
		}
		if ( m_socketUDP_server == null ) { 
			Log.e(TAG,"start_udp_listener()... exit becuase m_socketUDP_server is null");
			return;
		}
		if ( m_nListening_udp == 0 ) {
		    Log.i(TAG,"start_udp_listener()... start");
			m_nListening_udp = 1;
			
			try{
	    		// With a short timeout, receive returns regularly and the loop rechecks
	    		// m_nListening_udp, so a stop takes effect within about 250 ms.
	    		m_socketUDP_server.setSoTimeout(250);  	
		    } catch ( SocketException se ) {
		    	Log.e(TAG,"start_udp_listener()-1a, "+se.getMessage());
		    } catch ( Exception e ) {
		    	Log.e(TAG,"start_udp_listener()-1b, "+e.getMessage());
		    }
		    
		    // start
		    Thread thread = new Thread(new Runnable() {
				public void run() {
					while(m_nListening_udp > 0) {
						if ( m_socketUDP_server == null ) {
							Log.i(TAG,"start_udp_listener()... bypass due to m_socketUDP_server is null");
							 try {
								 Thread.sleep(500);
							 } catch ( InterruptedException ie1 ) {}
							continue; 
						}
						// initial datagram packet
					    DatagramPacket loc_msgPack = new DatagramPacket(new byte[512], 512);
					    try {				
					        m_socketUDP_server.receive(loc_msgPack);
	                    } catch(IOException ioe) {
                            // An idle socket times out every 250 ms, so timeouts, recognised by
                            // their message text, are not logged.
                            if ( ioe.getMessage()!=null && !ioe.getMessage().equals("Poll timed out") ) { 
						        Log.e(TAG,"start_udp_listener()-2a, error="+ioe.getMessage());
                            }
	                    } catch ( Exception e2) {
					        if ( e2.getMessage()!=null ) {
					        	Log.e(TAG,"start_udp_listener()-2b, error="+e2.getMessage());
					        }
	                    }

					    try {
						    // After a timeout the packet keeps its initial length of 512, so the
						    // string is 512 zero chars, matches no prefix and is dropped. Decoding
						    // uses the platform default charset.
						    String loc_strData = new String(loc_msgPack.getData(), 0, loc_msgPack.getLength());
						    // only known message types are passed on to the handler
						    if ( loc_strData.startsWith("JALDANIX_MESH;")
								    || loc_strData.startsWith("LIST NODE;")
								    || loc_strData.startsWith("MAX NODE;")
								    || loc_strData.startsWith("CONTROL;")
								    ) {
			                    // The whole string, prefix included, goes to the handler as
			                    // msg.obj.
			                    Message msg = Message.obtain();
			                    msg.what = UDP_RECEIVED;
			                    msg.obj = loc_strData;
			                    handler_mother.sendMessage(msg);
						    }
					    } catch( Exception e31) {
					    	Log.e(TAG,"start_udp_listener()-3, error="+e31.getMessage());
					    }

					}  // end of while loop
					Log.i(TAG,"start_udp_listener()... end");
                    // The socket is closed when the loop ends, so a later start_udp_listener
                    // builds a fresh one through init_udp_socket; a listener started again
                    // meanwhile keeps it.
                    synchronized (Class_Udp.this) {
                        if ( m_nListening_udp == 0 )
                            destroy_udp_socket();
                    }
				}
		    });
		    thread.start();
		    
		} else {
			Log.i(TAG,"  -- listener already started, bypass" );
		}
	}
	
	public void end_udp_listener ( ) {
		Log.i(TAG,"end_udp_listener()");
		// Only clears the flag; the thread stops after its current receive returns and then closes
		// the socket.
		m_nListening_udp = 0;
	}
	
	
	/**
	 * Returns at once; the thread sends v_nRepeat copies, and zero or a negative count sends
	 * nothing.
	 */
	public void send_udp_broadcast ( String v_strCmd, int v_nRepeat ) {
        Thread thread = new Thread(new Runnable() {
			public void run() {
				// One broadcast at a time, so none switches broadcast off while another sends.
				synchronized (m_lockBroadcast) {
					try{
						m_socketUDP_server.setBroadcast(true);	
						if ( m_socketUDP_server.getLocalAddress()!=null) {
							Log.i(TAG,"Send "+v_strCmd);
						} else {
							Log.e(TAG,"search m_socketUDP_server not bound");				
						}

					} catch ( SocketException se ) {
						Log.e(TAG,"send_udp_command(), "+se.getMessage());
					} catch ( Exception e ) {
						Log.e(TAG,"send_udp_command(), "+e.getMessage());
					}
					InetAddress ia1 = null;
					try {
						// If resolving fails, ia1 stays null and nothing is sent, but broadcast is
						// still switched off afterwards.
						ia1 = InetAddress.getByName(Common.IP__UDP_BROADCAST);
					} catch (IOException e) {
						Log.e(TAG,"send_udp_command(), "+e.getMessage());
					} catch ( Exception e ) {
						Log.e(TAG,"send_udp_command(), "+e.getMessage());
					}
			        byte[] loc_msg_data = v_strCmd.getBytes();
			        if ( ia1 != null ) {
	                    DatagramPacket dgLocPacketUDP = new DatagramPacket(loc_msg_data,loc_msg_data.length,ia1,m_nUdpPort);
		                // With v_nRepeat 3, three packets go out with a 500 ms sleep after each
		                // one, including the last, so the lock is held for about 1.5 s. With 1
		                // there is no sleep.
		                for ( int i=0; i<v_nRepeat; i++ ) {
			                try {
		    	                m_socketUDP_server.send(dgLocPacketUDP);
		    	            } catch ( Exception e2 ) {
							    Log.e(TAG,"send_udp_command(), "+e2.getMessage());
			                }
		                	if ( v_nRepeat > 1 ) {
		                		try {
			                		Thread.sleep(500);
		                		} catch ( InterruptedException e ) {
							        Log.e(TAG,"send_udp_command(), "+e.getMessage());
		                		}
		                	}
		    	        }
		            }
					try{
						// Switched off inside the lock, so the next broadcast thread always sets
						// it again itself.
						m_socketUDP_server.setBroadcast(false);	
					} catch ( SocketException se ) {
						Log.e(TAG,"send_udp_command(), "+se.getMessage());
					} catch ( Exception e ) {
						Log.e(TAG,"send_sid_command(), "+e.getMessage());
					}                
				}
			}
        });
        thread.start();
	}
	
	/**
	 * Not serialized with broadcasts. Sends from the shared socket's local port, so replies to
	 * that port reach the listener if it is running.
	 */
	public void send_to_client ( final String _ip, final int _port, final String _str, final int _count ) {
        	Thread thread = new Thread(new Runnable() {
			public void run() {
				Log.i(TAG,"send_to_client(), ip="+_ip+", port="+_port+", str="+_str);
	    		// Creates the socket on demand, so sending works without a running listener.
	    		if ( m_socketUDP_server == null ) {
	    			try {
	    				init_udp_socket(); 
	    			} catch ( Exception e ) {
	    				Log.e(TAG,"send_to_client(), error="+e.getMessage());
	    			}
	    		}
	    		if ( m_socketUDP_server == null ) {
	    			Log.e(TAG,"send_to_client(), m_socketUDP_server is null, can not send");
	    			return ;
	    		}
	    	
	    	    try {
	                InetAddress m_inetLocIP = InetAddress.getByName(_ip);
	                byte[] loc_data = _str.getBytes();
	                DatagramPacket msg = new DatagramPacket(loc_data, loc_data.length, m_inetLocIP, _port);
		    	    // A 150 ms pause follows each send, so _count 4 takes about 600 ms. An
		    	    // IOException from resolving the host or from a send skips the remaining
		    	    // copies.
		    	    for ( int j=0; j<_count; j++ ) {
	    	            m_socketUDP_server.send(msg);
                        try {
                            Thread.sleep(150);  //每次傳訊後壓時間
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
	            } catch ( IOException ioe ) {
	                Log.e(TAG,"send_to_client, error="+ioe.getMessage());
	            }
			}
        });
        thread.start();
    }
}  ////////  end of Class_Udp
