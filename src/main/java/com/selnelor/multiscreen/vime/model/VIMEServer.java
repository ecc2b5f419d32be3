/*
 * Runs a TCP server that serves one peer at a time: it reads serialized Action messages from the
 * peer, hands each parsed Action to a MessageListener, and writes serialized Actions back.
 * startVIMEServerSocket starts CtrSocketThread, which binds the port and loops on accept. For each
 * accepted connection taken while no client is active, it opens the streams and starts a
 * ReceiveThread. The stop flag is the shared state between these threads: false while a client is
 * served, and true again after closeClientSocket, end of stream or disconnect, so the accept loop
 * takes the next client. sendMessage and closeClientSocket share the object lock, so a write and a
 * close never interleave.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;

public class       VIMEServer {
    private static final String TAG = "VIMEServer";
    /**
     * Static, so every VIMEServer instance shares one listener; each constructor call or
     * setMessageListener call replaces it for all of them. ReceiveThread passes every parsed
     * Action to it.
     */
    private static MessageListener msgListener = null;
    private static final int CTRSERVERPORT = 2015;
    /**
     * Each read fills a fresh buffer of at most this many bytes, and that read is parsed as one
     * complete message on its own.
     */
    private static final int MSG_LENGTH = 2048;

    private static final int RET_ENABLE_VIRTUAL_IME = 4354;// 0x1102

    /**
     * True while no client is being served. CtrSocketThread sets it false just before starting a
     * ReceiveThread, and that thread's loop runs only while it stays false.
     */
    private boolean stop = true;
    private CtrSocketThread mCtrSocketThread = null;
    private ReceiveThread mRevThread = null;
    private SaxVirtualIMEClient saxVirtualIMEClient = null;
    
    private InputStream inStream = null;
    private OutputStream outStream = null;

    /**
     * Holds the UTF-8 bytes of the last serialized outgoing message; only sendMessage writes it,
     * under the object lock.
     */
    private byte[] msgBuffer = null;
    /**
     * Values carried in the "result" argument built by retEnableMsg: 0 when enabling succeeded, 1
     * when it failed.
     */
    private static final int callSucess =0 ;
    private static final int callFail = 1;
    
    /**
     * this socket is for the new phone
     * use the socket to get the text from the phone,
     * get the text information, request show the text to the IME
     */
    ServerSocket mServerSocket = null;
    Socket clientSocket = null;
    
    
    String editTxtBuff = null;
    int curCursor = 0;

    final int HANDER_MSG_INPUT = 256 ;
    final int HANDER_MSG_END_INPUT = 257;

    /**
     * Response id placed on replies that expect no answer.
     */
    private static final int noResponse = 0x0;
    
    boolean reSendFlag = false;             //set by setReSendFlag().
    /**
     * Overwritten on every sendMessage call, so it holds the most recently serialized outgoing
     * message.
     */
    String sendStr = null;                  //record the message having sent before.
    
    Action mTextAction = null;
    boolean serverAcceptFlag = true;      //set by startVIMEServerSocket(), cleared by disconnectServierSocket()
    boolean tempStop = true;
    
    
    private VIMEServer (){
        
    }
    /**
     * Stores the listener in the static field, replacing whatever listener an earlier instance
     * installed.
     */
    public VIMEServer (MessageListener messageListener) {
        msgListener = messageListener;
    }


    /**
     * @param flag
     *            the resend flag to set
     */
    public void setReSendFlag(boolean flag) {
        this.reSendFlag = flag;
    }

    
    // replaces the shared message listener.
    public void setMessageListener (MessageListener messageListener ){
        msgListener = messageListener ;
    }
    
    
    //监听该Server SetupSocketThread（一直处于监听状态），当有Socket连接时，请求建立socket连接。
    public void startVIMEServerSocket() {
        // The flag is set before the thread starts so the accept loop enters its while on the
        // first check.
        serverAcceptFlag = true;
        mCtrSocketThread = new CtrSocketThread(CTRSERVERPORT);
        mCtrSocketThread.start();
    }
    
    private class CtrSocketThread extends Thread{
        int listenPort;
        Socket tempSocket = null;
        
        public CtrSocketThread(int port){
            listenPort = port;
        }
        public void run(){
            // initialize server socket
            try {
                mServerSocket = new ServerSocket(listenPort);
                mServerSocket.setReuseAddress(true);
                Log.d(TAG, " SetupSocketThread");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, " ServerSocket new error");
                // When binding fails, any server socket still referenced is closed and cleared,
                // and the thread ends without accepting anything.
                if (mServerSocket != null)
                {
                    try {
						mServerSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
	                mServerSocket = null;
                }
                return;
            }

            try{
                // Loops until disconnectServierSocket clears the flag. A blocked accept only
                // returns when disconnectServierSocket closes the server socket, which throws and
                // ends the thread through the catch below.
                while (serverAcceptFlag == true) {
                    Log.d(TAG, "---------wait accept");
                    if (mServerSocket == null) {
                        Log.d(TAG, "the serverSocket cannot use");
                        return;
                    }
                    tempSocket = mServerSocket.accept();
                    // reject the new socket while a client is still connected
                    if (!stop) {
                        tempSocket.close();
                        tempSocket = null;
                        continue;
                    }
                    // Received a socket request...
                    clientSocket = tempSocket; // for closing of socket later
                    Log.d(TAG, "---------after accept");
                    if (clientSocket == null) {
                        stop = true;
                        Log.d(TAG, "---after accept--clientSocket is null------");
                        continue;
                    }
                    outStream = clientSocket.getOutputStream();
                    inStream = clientSocket.getInputStream();
                    // If no output stream is available, the client is dropped and stop stays true,
                    // so the next accepted connection can be served.
                    if (outStream == null) {
                        Log.d(TAG, "outstream is null");
                        stop = true;
                        if (clientSocket != null) {
                            clientSocket.close();
                            clientSocket = null;
                        }
                        continue;
                    }
                    mRevThread = new ReceiveThread();
                    // stop must be false before start, because the receive loop exits at once
                    // while stop is true.
                    stop = false;
                    Log.d(TAG, "txtrevThread is setup");
                    mRevThread.start();
                }
            }
            catch (IOException ex) {
                // Any IOException ends the listener for good, including the one raised when the
                // server socket is closed during accept. The server socket is closed and cleared,
                // and only a new startVIMEServerSocket call listens again.
                if (mServerSocket != null)
                {
                    try {
						mServerSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
	                mServerSocket = null;
                }
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Order matters here. Clearing serverAcceptFlag first keeps the accept loop from going round
     * again. Closing the client socket makes the receiver's blocking read fail, which interrupt
     * alone does not do on a socket read. Closing the server socket makes a pending accept throw,
     * so CtrSocketThread ends.
     */
    public void disconnectServierSocket(){
        serverAcceptFlag = false;
        if(mRevThread != null)
        {
        	closeClientSocket();
        	mRevThread.interrupt();
        	mRevThread = null;
        }
        // Set even when no receive thread existed, so a later start accepts clients.
        stop = true;
        if (mCtrSocketThread != null)
        {
            try {
                if (mServerSocket != null)
                {
                	mServerSocket.close();
                	mServerSocket = null;
                }
                mCtrSocketThread.interrupt();
                mCtrSocketThread = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /*
     * Sends the result of enabling the virtual IME to the peer.
     */
    public void retEnableIME(boolean isOK) {
        // Write failures are only logged; no reconnect or retry is attempted.
        Action retAction = retEnableMsg(isOK);
        try {
            sendMessage(retAction);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Builds a reply with id RET_ENABLE_VIRTUAL_IME, responseFlag "no" and a single int argument
     * "result". For example, retEnableMsg(false) carries result=1.
     */
    public Action retEnableMsg (boolean isOK){
        Action retAction = new Action(RET_ENABLE_VIRTUAL_IME, "retEnableVirtualIME");
        retAction.setResponseFlag("no");
        retAction.setResponseId(noResponse);
        
        Argument res_argument = null;
        if (isOK) {
            res_argument = new Argument("result", "int", callSucess);
        } else {
            res_argument = new Argument("result", "int", callFail);
        }
        retAction.addArgument(res_argument);
        
        return retAction;
        
    }
    
    /*
     * add synchronize:  ensure the msg send in order
     */
    synchronized void sendMessage (Action action) throws IOException {
        // send the message to peer
        try {
            Log.v(TAG, "=========send synchronized =action serialize()===========");
            // A null action is dropped without writing anything.
            if (action == null) {
                Log.d(TAG, "+++++++action  is  null++++++++");
                return ;
            }
            saxVirtualIMEClient = new SaxVirtualIMEClient();
            sendStr = saxVirtualIMEClient.serialize(action);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
            return ;
        }
        try {
            Log.v(TAG, "==========str.getBytes(\"utf-8\")===========");
            msgBuffer = sendStr.getBytes("utf-8");

            Log.e(TAG, "=========sendMessage=" + sendStr);
        } catch (UnsupportedEncodingException e) {
            Log.v(TAG, e.toString());
        }
        // With no connected client, outStream is null and the message is dropped silently. A
        // failing write propagates to the caller as IOException.
        if (outStream != null) {
            outStream.write(msgBuffer);
            outStream.flush();
        }
    }
    
    /**
     * Returns null for null, empty or all-blank input, such as "  ". Otherwise it wraps the
     * string's bytes in the platform default charset.
     */
    private InputStream getStringStream(String sInputString) {
        if (sInputString != null && !sInputString.trim().equals("")) {
            try {
                ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(sInputString.getBytes());
                return tInputStringStream;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Shares the object lock with sendMessage, so a close cannot happen in the middle of a write.
     * It sets stop first so both thread loops see that no client is active. Nulling the fields
     * makes later sends drop their messages.
     */
    public synchronized void closeClientSocket() {
        try {
            stop = true;
            if (null != outStream) {
                outStream.close();
                outStream = null;
            }
            if (null != inStream) {
                inStream.close();
                inStream = null;
            }
            if (null != clientSocket) {
	            Log.e(TAG, "~~~~~~~~~clientSocket is not null~~~~~~~");
                clientSocket.close();
                clientSocket = null;
            }            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class ReceiveThread extends Thread {
        Action receiveAction = null;
        private byte[] buf = null;
        private String str = null;
        InputStream stringInputStream = null;

        public void run() {
            while (!stop) {
                // A fresh zero-filled buffer is used on each pass. For a 40-byte read, the other
                // 2008 bytes decode as NUL characters, which trim() strips because they are below
                // space.
                buf = new byte[MSG_LENGTH];
                try {
                    int length = inStream.read(buf);
                    Log.e(TAG, "multiscreen  length=" + length);
                    // A negative length means the peer closed the connection, so the client is
                    // released and the accept loop may serve a new one.
                    if (length < 0) {
                        closeClientSocket();
                        stop = true;
                        break;
                    } else {
                        // A zero-length read is ignored and the loop reads again.
                        if (length > 0) {
                            try {
                                str = new String(buf, "utf-8").trim();
                                Log.e(TAG, "str=" + str);
                                stringInputStream = getStringStream(str);
                                saxVirtualIMEClient = new SaxVirtualIMEClient();
                                receiveAction = saxVirtualIMEClient.parse(stringInputStream);
                                Log.d(TAG, "receive the Action");
                                receiveAction.debugInfor();
                                msgListener.dealMessage(receiveAction);
                            } catch (Exception e1) {
                                e1.printStackTrace();

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    closeClientSocket();
                    break;
                }
            }
        }
    } //end class ReceiveThread

}
