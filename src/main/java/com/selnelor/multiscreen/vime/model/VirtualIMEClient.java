/*
 * Client side of the message exchange: it connects to a host over TCP, serializes sendText and
 * endInput Actions and writes them, and runs a ReceiveThread that parses incoming data into
 * Actions for the MessageListener. startSocketConnect opens the socket and streams and starts the
 * receiver, and disableSocketConnect closes them. sendMessage reconnects to the last saved host
 * and port when no output stream exists, then writes. The receiver tears down the connection on
 * end of stream or error, but only while that connection is still the current one.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class VirtualIMEClient {

    private static final String TAG = "VirtualIMEClient";
    /**
     * The instance returned by getInstance; objects built with the public constructor are separate
     * from it.
     */
    private static VirtualIMEClient virtualIMEClient = null;
    private String hostIP = null;
    /**
     * Used only until startSocketConnect or setVIMEHostPort replaces it.
     */
    private int hostPort = 2019;
    private Socket clientSocket = null;
    /**
     * False while ReceiveThread should keep reading. startSocketConnect clears it before starting
     * the thread, and disableSocketConnect sets it.
     */
    private boolean stop = true;
    private int length = 0;
    private int MEG_LENGTH = 2048;
    private byte[] msgBuffer = null;
    private String str = new String();
    private SaxVirtualIMEClient saxVirtualIMEClient = null;
    private MessageListener msgListener = null;
    
    InputStream  inStream = null;   
    OutputStream outStream = null;
    private ReceiveThread receiveThread = null;
 
    private VirtualIMEClient (){
        
    }
    public VirtualIMEClient (MessageListener messageListener) {
        msgListener = messageListener;
    }
    
    /**
     * Creates the instance lazily with the private constructor, so its listener stays null until
     * setMessageListener is called.
     */
    public static VirtualIMEClient getInstance () {
        if ( virtualIMEClient == null){
            virtualIMEClient = new VirtualIMEClient() ;
        }
        return virtualIMEClient;
    }
    public void setMessageListener(MessageListener messageListener) {
        msgListener = messageListener;
    }
    
    
    /**
     * Saves host and port before connecting, so sendMessage can reconnect to them later. The
     * Socket constructor either connects or throws. Any exception tears down partial state and
     * returns false; otherwise it returns true.
     */
    public boolean startSocketConnect(String hostIP, int hostPort) {
        boolean result = false ;
        Log.v(TAG, "==========startSocketConnect===========");
        this.hostIP = hostIP ;
        this.hostPort = hostPort ;
        Log.v(TAG, "hostIP="+hostIP+",hostPort="+hostPort);
        try {
            clientSocket = new Socket(hostIP, hostPort);
            if (null != clientSocket && clientSocket.isConnected() ) {
                inStream=clientSocket.getInputStream();   
                outStream= clientSocket.getOutputStream();
                receiveThread = new ReceiveThread( clientSocket);
                // Cleared before start so run enters its loop.
                stop = false ;
                receiveThread.start();
            }                
            result = true ;
        } catch (Exception e) {
            e.printStackTrace();
            disableSocketConnect () ;
        }
        return result;
    }
    
    /**
     * Shares the lock with sendMessage. Closing the stream and socket makes the receiver's
     * blocking read throw, which ends it; the interrupt alone would not. stop is set only when a
     * receiver exists.
     */
    public synchronized void disableSocketConnect () {
        Log.v(TAG, "==========disableSocketConnect()===========");
        try {
            if (null != inStream) {
                inStream.close();
                inStream = null;
            }
            if(null != outStream) {
                outStream.close();
                outStream = null;
            }
            if (null != clientSocket) {
                clientSocket.close();
                clientSocket = null;
            }  
            if (receiveThread != null) {
                stop =true;
                receiveThread.interrupt();
                receiveThread = null;
            }        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        
    /**
     * Builds an Action with a String "Text" argument and an int "cursor" argument. For example,
     * sendText("ab", 2) sends Text=ab and cursor=2. Failures at each stage are logged, not thrown.
     */
    public void sendText (String curText , int cursorIndex){
        Log.v(TAG, "==========sendText()===========");
        
        Action sendText_message = new Action();
        sendText_message.setId( Action.ACTION_ID_SEND_TEXT);
        sendText_message.setName("sendText");
        sendText_message.setResponseFlag("no");
        sendText_message.setResponseId(0);
        
        Argument argument = new Argument();
        argument.setKey("Text");
        argument.setType("String");
        argument.setValue(curText);
        sendText_message.addArgument(argument);
        
        argument = new Argument();
        argument.setKey("cursor");
        argument.setType("int");
        argument.setValue(cursorIndex);
        sendText_message.addArgument(argument);
        
        try {
            Log.v(TAG, "==========SaxVirtualIMEClient.serialize()===========");
            saxVirtualIMEClient = new SaxVirtualIMEClient ();
            str = saxVirtualIMEClient.serialize(sendText_message);
            Log.e(TAG, "+++str="+str);
           
        } catch (Exception e) {            
            e.printStackTrace();
        }
        try {
            Log.v(TAG, "==========str.getBytes(\"utf-8\")===========");
           
            msgBuffer = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.v(TAG, e.toString());
        }
        try {
            Log.v(TAG, "==========outStream.write()===========");
            
            // May first reconnect, through sendMessage, when no output stream exists.
            sendMessage(msgBuffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
    }
     
    /**
     * Sends a single int argument named "editorInfo.imeOptions" carrying the editor's options
     * value.
     */
    public void endInput(int imeOptions){ 
        Log.v(TAG, "==========endInput()===========");
        
        Action endInput_message  = new Action();   
        endInput_message.setId(Action.ACTION_ID_END_INPUT);            
        endInput_message.setName("endInput");
        
        Argument mArgument = new Argument();
        mArgument.setKey("editorInfo.imeOptions");
        mArgument.setType("int");
        mArgument.setValue(new Integer(imeOptions));
        
        endInput_message.addArgument(mArgument);  
        endInput_message.setResponseFlag("no");
        endInput_message.setResponseId(0);
        
        try {
            Log.v(TAG, "==========SaxVirtualIMEClient()===========");
               
            saxVirtualIMEClient = new SaxVirtualIMEClient ();
            str = saxVirtualIMEClient.serialize(endInput_message);
            
        } catch (Exception e) {
            Log.v(TAG, e.toString());         
        }
       
        try {
            Log.v(TAG, "==========str.getBytes(\"utf-8\")===========");
               
            msgBuffer = str.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            Log.v(TAG, e.toString());
        }
        
        try {
            Log.v(TAG, "==========outStream.write()===========");
               
            Log.v(TAG, "msgBuffer="+msgBuffer);
            sendMessage(msgBuffer);            
        } catch (IOException e) {
            e.printStackTrace();
        }      
    }
    

    
    public void responseMessage () {
        
    }
    /**
     * Only stores the address; it takes effect on the next connect, including the reconnect done
     * by sendMessage.
     */
    public void setVIMEHostIP(String ip) {
        hostIP = ip;
    }
    public String getVIMEHostIP() {
        return hostIP;
    }
    public void setVIMEHostPort(int port) {
        hostPort = port;
    }
    public int getVIMEHostPort() {
        return hostPort;
    }
    /*
     * forwards a tip to the listener for display
     */
    void showTipsToUser (String notificationString) {
        if (msgListener != null) {
            msgListener.showUserTip(notificationString);
        }
    }
    /**
     * With no output stream, it closes any leftovers and reconnects to the saved hostIP and
     * hostPort; if that fails, the message is dropped without an exception. For example, after the
     * peer closed and the receiver tore down the streams, the next sendText reconnects before
     * writing.
     */
    synchronized void sendMessage (byte[] temp) throws IOException {        
        if ( outStream == null ){
             disableSocketConnect() ;
             boolean ret = this.startSocketConnect(hostIP, hostPort);
             if (ret == false) {
                 return ;
             }
        }
        Log.e ("sendMessag","sendmssage len="+temp.length);
        outStream.write(temp);
        outStream.flush();
    }
    
    class ReceiveThread extends Thread {
        Action receiveAction = null;
        private byte[] buf;
        private String  str = null;
        ByteArrayInputStream  stringInputStream = null;
        Socket clientSocket = null ;
        
        ReceiveThread (Socket clientSocket) {
            this.clientSocket = clientSocket;
        }
        
        
    public void run() {
        // Each read is parsed as one whole message. A read of 0 or -1 bytes, or any exception,
        // ends the loop.
        while (!stop) {
           buf = new byte[MEG_LENGTH];
           try {
               length = inStream.read(buf);
               Log.e("vime_dev","ReceiveThread virtural ime length="+length);
               if (length > 0) {
                   // trim() strips the NUL padding left in the unused part of the 2048-byte
                   // buffer.
                   str = new String(buf, "utf-8").trim();
                   Log.e(TAG, "str="+str);
                   stringInputStream = new ByteArrayInputStream(str.getBytes());
                   saxVirtualIMEClient = new SaxVirtualIMEClient();
                   receiveAction = saxVirtualIMEClient.parse(stringInputStream);
                   msgListener.dealMessage(receiveAction);
               }else {
                   break ;
               }
           } catch (Exception e) {               
               e.printStackTrace();
               break ;
           }          
        }//end wile
        // a send may have reconnected meanwhile: the new connection is not this thread's
        if (clientSocket == VirtualIMEClient.this.clientSocket) {
            disableSocketConnect() ;
        }
    }
    
    } 
    
}
