/*
 * Listens on TCP port 2019 for one client at a time and exchanges serialized Action messages with
 * it. startServerSocket runs a SetupSocketThread that binds, notifies the start listener and then
 * accepts connections. Each client it keeps gets the shared streams and a ReceiveThread that
 * parses incoming chunks for the shared MessageListener. callInputModule and endInputIME send the
 * editor state stored through the setters; a call-input attempted with no client is remembered in
 * reSendFlag and replayed on the next accept.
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

public class MultiScreenServer {
	private final static String TAG = "MultiScreenServer";
	private static final int IMESERVERPORT = 2019;
	ServerSocket mServerSocket = null;
	Socket clientSocket = null;
	/**
	 * True while no client is being read; the accept loop turns away new connections whenever this
	 * is false.
	 */
	private boolean stop = true;

	private static final int noResponse = 0;
	private SetupSocketThread mServerSocketThread = null;
	private ReceiveThread mRevThread = null;
	private static MessageListener msgListener = null;
	private static VimeStartListener mStartListener = null;
	private SaxVirtualIMEClient saxVirtualIMEClient = null;
	private InputStream inStream = null;
	private OutputStream outStream = null;
	private byte[] msgBuffer = null;

	private int mInputType, mImeOptions;
	private String mText;
	private int mCursor;
	String editTxtBuff = null;
	int curCursor = 0;
	static private final int MSG_LENGTH = 2048;
	final int HANDER_MSG_INPUT = 0x100;
	final int HANDER_MSG_END_INPUT = 0x101;

	/**
	 * Set when a call-input message finds no output stream. The accept loop then sends
	 * callInputModule once the next client connects and clears this flag.
	 */
	boolean reSendFlag = false;

	private static final int SEND_TEXT = 0x5001;
	private static final int CALL_INPUT_MODULE = 0x5002;
	private static final int END_INPUT = 0x5003;

	private static final int TEXT_INDEX = 0;
	private static final int CURSOR_INDEX = 1;

	String sendStr = null;
	Action mTextAction = null;
	/**
	 * Loop condition of the accept thread. Clearing it alone does not wake a waiting accept, so
	 * disconnectServierSocket also closes the server socket.
	 */
	boolean serverAcceptFlag = true;

	boolean tempStop = true;
	boolean connectFlag = false;

	private MultiScreenServer() {
	}

	public MultiScreenServer(MessageListener msgListener) {

		this.msgListener = msgListener;
	}

	public void setInputType(int InputType) {
		this.mInputType = InputType;
	}

	public void setImeOptions(int ImeOptions) {
		this.mImeOptions = ImeOptions;
	}

	public void setText(String Text) {
		this.mText = Text;
	}

	public void setCursor(int cursor) {
		this.mCursor = cursor;
	}

	public void setReSendFlag(boolean flag) {
		reSendFlag = flag;
	}

	public void setMessageListener(MessageListener msgListener) {
		this.msgListener = msgListener;
	}

	public void setVimeStartListener(VimeStartListener listener) {
		this.mStartListener = listener;
	}

	public void startServerSocket() {
		serverAcceptFlag = true;
		mServerSocketThread = new SetupSocketThread(IMESERVERPORT);
		mServerSocketThread.start();
	}

	/**
	 * The order matters. The flags are cleared first so the accept loop will not go on, then the
	 * client socket is closed so a blocked read fails, and closing the server socket makes a
	 * blocked accept throw, which ends SetupSocketThread.
	 */
	public void disconnectServierSocket() {
		serverAcceptFlag = false;
		connectFlag = false;
		closeClientSocket();
		if (mRevThread != null) {
			mRevThread.interrupt();
			mRevThread = null;
		}
		stop = true;
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mServerSocket = null;
		}
		if (mServerSocketThread != null) {
			mServerSocketThread.interrupt();
			mServerSocketThread = null;
		}
	}

	/**
	 * Arguments are added in the fixed order inputType, imeOptions, Text, cursor, so they sit at
	 * indices 0 to 3 of the action's list; no response is requested.
	 */
	public void callInputModule() {
		Action action = new Action(CALL_INPUT_MODULE, "callVirtualInputModule");
		Argument editInfoArgument = new Argument("editorInfo.inputType", "int",
				Integer.valueOf(mInputType));
		Argument imeOptArgument = new Argument("editorInfo.imeOptions", "int",
				Integer.valueOf(mImeOptions));
		Argument textArgument = new Argument("Text", "String", mText);
		Argument curArgument = new Argument("cursor", "int",
				Integer.valueOf(mCursor));

		action.addArgument(editInfoArgument);
		action.addArgument(imeOptArgument);
		action.addArgument(textArgument);
		action.addArgument(curArgument);

		action.setResponseFlag("no");
		action.setResponseId(noResponse);

		action.debugInfor();
		Log.d(TAG, "++++++callInputModule+++++");
		try {
			sendMessage(action);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void endInputIME() {
		Action action = new Action(END_INPUT, "endInput");
		Argument imeOptArgument = new Argument("editorInfo.imeOptions", "int",
				Integer.valueOf(mImeOptions));
		action.addArgument(imeOptArgument);
		action.setResponseFlag("no");
		action.setResponseId(noResponse);

		Log.d(TAG, "-----send the end message------");
		action.debugInfor();
		Log.d(TAG, "++++++endInputIME+++++");
		try {
			sendMessage(action);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean isConect() {
		return connectFlag;
	}

	public boolean getReSendFlag() {
		return reSendFlag;
	}

	/**
	 * Synchronized with closeClientSocket so a write and a close on the same streams cannot
	 * overlap. A null action or a serialization failure returns silently. With no client, only a
	 * call-input action is marked for resending and any other action is dropped.
	 */
	synchronized void sendMessage(Action action) throws IOException {
		try {
			Log.v(TAG, "=========send synchronized =action serialize()===========");
			saxVirtualIMEClient = new SaxVirtualIMEClient();
			if (action == null) {
				Log.d(TAG, "+++++++action  is  null++++++++");
				return;
			} else {
				sendStr = saxVirtualIMEClient.serialize(action);
			}

		} catch (Exception ex) {
			Log.v(TAG, ex.toString());
			return;
		}

		try {
			Log.v(TAG, "==========str.getBytes(\"utf-8\")===========");
			msgBuffer = sendStr.getBytes("utf-8");
			Log.e(TAG, "=========sendMessage=" + sendStr);
		} catch (UnsupportedEncodingException ex) {
			Log.v(TAG, ex.toString());
		}

		if (outStream == null)
		{
			Log.e(TAG, "++++outStream is null++++");
			if(action.getId() == CALL_INPUT_MODULE)
			{
				reSendFlag = true;
			}
		}
		else
		{
			outStream.write(msgBuffer);
			outStream.flush();
		}
	}

	/**
	 * Blank or null input yields null rather than an empty stream; the bytes use the platform
	 * default charset, not the UTF-8 the caller decoded with.
	 */
	private InputStream getStringStream(String sInputString) {
		if (sInputString == null || sInputString.trim().equals("")) {
			return null;
		}
		try {
			ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(
					sInputString.getBytes());
			return tInputStringStream;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	void showTipsToUser(String tips) {
		if (msgListener != null) {
			msgListener.showUserTip(tips);
		}
	}

	private class SetupSocketThread extends Thread {

		Socket tempSocket = null;
		int listenPort;

		public SetupSocketThread(int port) {
			listenPort = port;
		}

		/**
		 * If binding fails, any half-made server socket is closed and the thread ends before the
		 * start listener is notified.
		 */
		public void run() {
			try {
				mServerSocket = new ServerSocket(listenPort);
				mServerSocket.setReuseAddress(true);
				mStartListener.sendStartVimeMSG();
				Log.d(TAG, " SetupSocketThread");
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.d(TAG, " ServerSocket new error");
				if (mServerSocket != null) {
					try {
						mServerSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					mServerSocket = null;
				}
				return;
			}
			try {

				while (serverAcceptFlag) {
					Log.d(TAG, "---------wait accept");
					if (mServerSocket == null) {
						Log.d(TAG, "the serverSocket cannot use");
						return;
					} else {
						// Blocks until a client connects or the server socket is closed.
						tempSocket = mServerSocket.accept();
						// reject the new socket while a client is still connected
						if (!stop) {
							tempSocket.close();
							continue;
						}
						clientSocket = tempSocket;
						Log.d(TAG, "---------after accept");
					}
					if (clientSocket == null) {
						Log.d(TAG, "---after accept--clientSocket is null------");
						continue;
					}
					// These stream fields are shared with sendMessage and ReceiveThread, so from
					// here on outgoing messages go to this client.
					outStream = clientSocket.getOutputStream();
					inStream = clientSocket.getInputStream();
					connectFlag = true;
					if (outStream == null) {
						Log.d(TAG, "outstream is null");
						connectFlag = false;
						continue;
					}
					// Runs before the receive thread starts, replaying a call-input that was
					// attempted while no client was connected.
					if (reSendFlag == true) {
						callInputModule();
						reSendFlag = false;
					}
					mRevThread = new ReceiveThread();
					// Set here so that later accepts are rejected until this client's
					// ReceiveThread ends its loop and sets stop back to true.
					stop = false;
					Log.d(TAG, "txtrevThread is setup");
					mRevThread.start();
				}
			} catch (IOException e) {
				if (mServerSocket != null) {
					try {
						mServerSocket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
						return;
					}
					mServerSocket = null;
					connectFlag = false;
				}
				e.printStackTrace();
			}
		}
	}

	class ReceiveThread extends Thread {
		Action receiveAction = null;
		private byte[] buf = null;
		private String str = null;
		InputStream stringInputStream = null;

		@Override
		public void run() {
			while (!stop) {
				buf = new byte[MSG_LENGTH];
				try {
					int length = inStream.read(buf);
					Log.e("li", "multiscreen  length=" + length);
					if (length < 0) {
						stop = true;
						closeClientSocket();
						break;
					} else if (length > 0) {
						try {
							str = new String(buf, "utf-8");
							// Trimming drops the NUL padding left from decoding the whole
							// 2048-byte buffer.
							str = str.trim();
							Log.e(TAG, "======the paresed str=" + str);
							stringInputStream = getStringStream(str);
							saxVirtualIMEClient = new SaxVirtualIMEClient();
							receiveAction = saxVirtualIMEClient
									.parse(stringInputStream);
							Log.d(TAG, "receive the Action");
							receiveAction.debugInfor();
							msgListener.dealMessage(receiveAction);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					stop = true;
					closeClientSocket();
					break;
				}
			}
		}
	}

	/**
	 * connectFlag is cleared first so isConect reports false even if a close throws. Each stream
	 * is set to null after closing so that a later sendMessage sees no client.
	 */
	synchronized void closeClientSocket() {
		connectFlag = false;
		try {
			if (outStream != null) {
				outStream.close();
				outStream = null;
			}
			if (inStream != null) {
				inStream.close();
				inStream = null;
			}
			if (clientSocket != null) {
				Log.e(TAG, "CLOSE clientSocket");
				clientSocket.close();// 关闭sock
				clientSocket = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
