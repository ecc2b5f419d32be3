/*
 * Connects out to a host over TCP, sends serialized Action messages as UTF-8 and hands each parsed
 * reply to the shared MessageListener. startSocketConnect opens the socket and starts a
 * ReceiveThread, which reads until the stream ends or fails and then tears the connection down
 * through disableSocketConnect. enableVirtualIME and disableVirtualIME each build an Action,
 * serialize it and send it through sendMessage, which reconnects first when no output stream
 * exists. The stop flag is the shared switch between the connect and teardown paths and the
 * receive loop.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

public class MultiScreenClient {
	private static final String TAG = "MultiScreenClient";
	/**
	 * This field is static, so setting it through any instance, including the public constructor,
	 * replaces the listener for every instance and for the singleton.
	 */
	private static MessageListener msgListener = null;
	/**
	 * getInstance creates this lazily without synchronization; instances made through the public
	 * constructor are separate objects but still share msgListener.
	 */
	private static MultiScreenClient multiScreenClient = null;
	public String hostIP = null;
	public int hostPort = 2015;
	public int componentName = 0;

	private Socket clientSocket = null;
	private ReceiveThread receiveThread = null;
	private OutputStream outStream = null;
	private InputStream inStream = null;

	private boolean stop = true;

	private byte[] msgBuffer = null;
	/**
	 * Each receive read fills at most this many bytes, and each read is parsed as one complete
	 * message.
	 */
	private int MEG_LENGTH = 2048;
	private int length = 0;
	private String str = new String();

	private SaxVirtualIMEClient saxVirtualIMEClient = null;
	private int SOCKET_SEND_BUF_MAX_SIZE = 0x100000;

	private MultiScreenClient() {

	}

	public MultiScreenClient(MessageListener msgListener) {

		this.msgListener = msgListener;
	}

	public static MultiScreenClient getInstance() {
		if (multiScreenClient == null) {
			multiScreenClient = new MultiScreenClient();
		}
		return multiScreenClient;
	}

	public void setMessageListener(MessageListener msgListener) {
		this.msgListener = msgListener;

	}

	public boolean startSocketConnect(String multiscreenHostIP, int hostPort) {
		boolean ret = false;
		Log.v(TAG, "==========startSocketConnect===========");
		this.hostIP = multiscreenHostIP;
		this.hostPort = hostPort;

		try {
			// The Socket constructor blocks until it connects or throws; a throw lands in the
			// catch, which closes whatever was already opened.
			clientSocket = new Socket(hostIP, hostPort);// 链接服务器
			if ((clientSocket != null) && clientSocket.isConnected()) {
				Log.v(TAG, "==========new Socket= success==========");
				clientSocket.setSendBufferSize(SOCKET_SEND_BUF_MAX_SIZE);
				inStream = clientSocket.getInputStream(); // 获得clientSocket的输入流和输出流
				outStream = clientSocket.getOutputStream();
				receiveThread = new ReceiveThread();// 创建一个新的接收信息线程
				// Cleared before start so that the new thread's loop condition sees a live
				// connection.
				stop = false;
				receiveThread.start(); // 启动接收信息线程
			}
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			disableSocketConnect();
		}
		return ret;
	}

	/**
	 * The streams are closed before the socket. The receive thread is only dropped, not stopped,
	 * but closing the socket makes a read blocked in that thread fail, which ends its loop.
	 */
	public void disableSocketConnect() {
		Log.v(TAG, "==========disable MultiScreen SocketConnect()===========");
		try {
			if (inStream != null) {
				inStream.close();
				inStream = null;
			}

			if (outStream != null) {
				outStream.close();
				outStream = null;
			}

			if (clientSocket != null) {
				clientSocket.close();// 关闭sock
				clientSocket = null;
			}

			if (receiveThread != null) {
				receiveThread = null;
			}

			stop = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds the enable Action, serializes it, encodes it as UTF-8 and sends it. A failure at any
	 * step is logged and returns false; true means only that the bytes were written and flushed.
	 */
	public boolean enableVirtualIME() {
		boolean ret = false;
		Log.v(TAG, "==========enableVirtualIME()===========");
		String str = new String();
		Action enable_message = new Action();
		enable_message.setId(Action.ACTION_ID_ENABLE_VIME);
		enable_message.setName("enableVirtualIME");
		enable_message.setResponseFlag("yes");
		enable_message.setResponseId(0x1101);

		try {
			Log.v(TAG, "==========SaxVirtualIMEClient.serialize()===========");
			saxVirtualIMEClient = new SaxVirtualIMEClient();
			str = saxVirtualIMEClient.serialize(enable_message);
		} catch (Exception ex) {
			Log.v(TAG, ex.toString());
			return ret;
		}

		byte[] msgBuffer;
		try {
			Log.v(TAG, "==========str.getBytes(\"utf-8\")===========");
			msgBuffer = str.getBytes("utf-8");
		} catch (UnsupportedEncodingException ex) {
			Log.v(TAG, ex.toString());
			return ret;
		}

		try {
			Log.v(TAG, "==========outStream.write()===========");
			sendMessage(msgBuffer);
			ret = true;
		} catch (IOException ex) {
			Log.v(TAG, ex.toString());
		}

		return ret;
	}

	public boolean disableVirtualIME() {
		boolean ret = false;
		Log.v(TAG, "==========disableVirtualIME()===========");
		Action disable_message = new Action();
		disable_message.setId(Action.ACTION_ID_DISABLE_VIME);
		disable_message.setName("disableVirtualIME");
		disable_message.setResponseFlag("no");
		disable_message.setResponseId(0);

		try {
			Log.v(TAG, "==========SaxVirtualIMEClient()===========");
			saxVirtualIMEClient = new SaxVirtualIMEClient();
			str = saxVirtualIMEClient.serialize(disable_message);
		} catch (Exception ex) {
			ex.printStackTrace();
			return ret;
		}

		try {
			Log.v(TAG, "==========str.getBytes(\"utf-8\")===========");
			msgBuffer = str.getBytes("utf-8");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			return ret;
		}

		try {
			Log.v(TAG, "==========outStream.write()===========");
			sendMessage(msgBuffer);
			ret = true;
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return ret;
	}

	public void responseMessage() {

	}

	public void setMultiScreenHostIP(String host_ip) {
		hostIP = host_ip;
	}

	public String getMultiScreenHostIP() {
		return hostIP;
	}

	public void setMultiScreenHostPort(int hostPort) {
		this.hostPort = hostPort;
	}

	public int getMultiScreenHostPort() {
		return hostPort;
	}

	void showTipsToUser(String tips) {
		if (msgListener != null) {
			msgListener.showUserTip(tips);
		}
	}

	/**
	 * Synchronized so writes from different threads do not interleave. With no output stream it
	 * tears down and reconnects to the stored hostIP and hostPort before writing, and throws
	 * IOException if that fails.
	 */
	synchronized void sendMessage(byte[] buffer) throws IOException {

		if (outStream == null) {
			disableSocketConnect();
			boolean re = startSocketConnect(hostIP, hostPort);
			if (re == false) {
				throw new IOException("cannot connect to " + hostIP + ":" + hostPort);
			}
		}

		// If the peer has closed the input side, the output is shut down, state is cleared and the
		// caller gets an IOException instead of a write.
		if (clientSocket.isInputShutdown() == true) {
			Log.e(TAG, "clientSocket.isInputShutdown");
			clientSocket.shutdownOutput();
			disableSocketConnect();
			throw new IOException("connection closed by " + hostIP);
		}

		outStream.write(buffer);
		outStream.flush();
	}

	public boolean getSocketStatus() {
		if (stop == false) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Decodes each raw chunk as UTF-8, trims it and parses it into an Action for the listener. A
	 * parse or listener failure skips that chunk, while a read error or end of stream ends the
	 * loop.
	 */
	class ReceiveThread extends Thread {
		Action receiveAction = null;
		private byte[] buf;
		private String str = null;
		ByteArrayInputStream stringInputStream = null;

		@Override
		public void run() {
			while (!stop) {
				buf = new byte[MEG_LENGTH];
				try {
					length = inStream.read(buf);
					Log.e("li", "multiscreen  length=" + length);
					if (length < 0) {
						stop = true;
						break;
					} else {
						try {
							str = new String(buf, "utf-8");
							// The whole buffer is decoded, so unused trailing zero bytes become
							// NUL characters; trim removes them because it strips every character
							// at or below a space.
							str = str.trim();
							Log.e(TAG, "str=" + str);
							stringInputStream = new ByteArrayInputStream(
									str.getBytes());
							saxVirtualIMEClient = new SaxVirtualIMEClient();
							receiveAction = saxVirtualIMEClient
									.parse(stringInputStream);
							msgListener.dealMessage(receiveAction);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					stop = true;
				}
			}
			// Runs on this thread after the loop, so a close from the server side also resets the
			// client's state.
			disableSocketConnect();
		}
	}
}
