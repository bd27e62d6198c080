/*
 * Runs a TCP connection to one host and port on background threads and reports through a Handler
 * with codes from Common: connected, each chunk received, send failure and disconnect. startClient
 * opens the socket on a new thread, which then stays in a read loop until mRun is cleared or the
 * peer closes. sendMessage writes on its own short thread through the writer that loop created. A
 * send made before the connect completes or after stopClient finds no writer and reports a send
 * failure.
 */
package net.jaldanix.DDPS;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class Class_TcpClient
{
    private static final String TAG = "TcpClient";

    private String mServerMessage;
    /**
     * These defaults are replaced by the constructor's arguments.
     */
    private String strIP = "192.168.1.8";
    private int nPort = 1234;

    /**
     * Volatile because the reader thread polls it while stopClient and isRunning use it from other
     * threads.
     */
    private volatile boolean mRun = false;
    private PrintWriter mBufferOut;
    private BufferedReader mBufferIn;

    private Handler mHandler = null;

    public Class_TcpClient(String strIP, int nPort, Handler handler)
    {
        this.strIP = strIP;
        this.nPort = nPort;
        this.mHandler = handler;
    }

    /**
     * Each call starts a new thread, so the write stays off the caller's thread. Several quick
     * sends are not ordered relative to each other.
     */
    public void sendMessage(final String message) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "sendMessage(), message=[" + message + "]");
                try {
                    if (mBufferOut == null) {
                        Log.e(TAG, "  -- mBufferOut = null");
                    } else
                        Log.i(TAG, "mBufferOut.checkError()=" + mBufferOut.checkError());

                    // checkError flushes and reports any earlier write failure, so a broken stream
                    // is reported as a send failure instead of written to.
                    if (mBufferOut != null && !mBufferOut.checkError()) {
                        mBufferOut.print(message);
                        mBufferOut.flush();
                        Log.i(TAG, "  -- sent.");
                    }
                    else
                    {
                        Log.e(TAG, "  -- send error?");
                        mHandler.sendEmptyMessage(Common.TCP_SEND_FAILED);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "sendMessage(), e=" + e.toString());
                }
            }
        });
        thread.start();
    }

    public void stopClient() {
        Log.i(TAG, "stopClient()");
        mRun = false;
        // Closing the writer closes the socket's output stream and with it the socket, so a read
        // blocked in startClient's loop fails and that thread ends through its disconnect message.
        if (mBufferOut != null) {
            mBufferOut.flush();
            mBufferOut.close();
        }
        mBufferIn = null;
        mBufferOut = null;
        mServerMessage = null;
    }

    /** False once stopClient() was called or the reader thread has ended. */
    public boolean isRunning() {
        return mRun;
    }

    public void startClient() {
        Log.i(TAG, "startClient()... start");
        mRun = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Name lookup and connect run on this thread. A failure in either goes to the
                    // outer catch and straight to the disconnect message.
                    InetAddress serverAddr = InetAddress.getByName(strIP);
                    Log.i(TAG, "Connecting to " + strIP + ":" + nPort + "...");
                    Socket socket = new Socket(serverAddr, nPort);

                    try {
                        mBufferOut = new PrintWriter(socket.getOutputStream());
                        mBufferIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                        // sent once the writer exists, so a send made on 80 goes out
                        Message msg = new Message();
                        msg.what = Common.TCP_CONNECTED;
                        msg.obj = strIP;
                        mHandler.sendMessage(msg);
                        char[] buff = new char[1024];

                        while (mRun) {
                            // Reads up to 1024 characters; -1 means the peer closed the stream.
                            int size = mBufferIn.read(buff);
                            // 對方關閉連線
                            if (size < 0)
                                break;
                            // buff still holds characters from earlier, longer reads past size, so
                            // only the first size characters are kept. A 5-character read after a
                            // 20-character one sends just those 5.
                            mServerMessage = new String(buff).substring(0, size);
                            if (mServerMessage != null) {
                                Message msgSM = new Message();
                                msgSM.what = Common.TCP_RECEIVED;
                                msgSM.obj = mServerMessage;
                                mHandler.sendMessage(msgSM);
                            }
                            mServerMessage = null;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "error=" + e.getMessage());
                    } finally {
                        try {
                            // Closed on every way out of the loop, including a stopClient call or
                            // a read error.
                            socket.close();
                        } catch (IOException e1) {
                            Log.e(TAG, "socket.close(), error=" + e1.getMessage());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error=" + e.getMessage());
                }

                // Code 81 is sent on every exit path, including a failed connect, where no 80 was
                // sent. mRun is cleared first, so the service can tell this client has ended.
                mRun = false;
                Message msg = new Message();
                msg.what = Common.TCP_DISCONNECTED;
                msg.obj = strIP;
                mHandler.sendMessage(msg);
                Log.i(TAG, "startClient()... end");
            }
        });

        thread.start();
    }
}
