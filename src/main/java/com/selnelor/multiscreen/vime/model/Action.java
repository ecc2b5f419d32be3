/*
 * Holds one protocol message: a numeric id, a name, a response flag and response id, and an
 * ordered list of Argument entries. The client and server build these before serializing them and
 * get them back from parsing. debugInfor logs the header fields and then each argument in list
 * order.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.util.ArrayList;

public class Action {
	/**
	 * The three 0x500x ids have the same values as the server's private SEND_TEXT,
	 * CALL_INPUT_MODULE and END_INPUT constants.
	 */
	public static int ACTION_ID_SEND_TEXT = 0x5001;
	public static int ACTION_ID_CALL_INPUT = 0x5002;
	public static int ACTION_ID_END_INPUT = 0x5003;

	public static int ACTION_ID_ENABLE_VIME = 0x1101;
	public static int ACTION_ID_DISABLE_VIME = 0x1103;

	protected int id = 0;
	protected String name = null;
	protected String responseFlag = null;
	protected int responseId = 0;
	String tag = "Action";
	protected ArrayList<Argument> argumentList = new ArrayList<Argument>();

	public Action() {
	}

	public Action(int id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getResponseId() {
		return responseId;
	}

	public void setResponseId(int responseId) {
		this.responseId = responseId;
	}

	public String getResponseFlag() {
		return responseFlag;
	}

	public void setResponseFlag(String ack) {
		this.responseFlag = ack;
	}

	public void addArgument(Argument argument) {
		argumentList.add(argument);
	}

	/**
	 * An index at or past the end gives null, but a negative index still throws from
	 * ArrayList.get.
	 */
	public Argument getArgument(int index) {
		if (index >= argumentList.size()) {
			return null;
		}
		return argumentList.get(index);
	}

	/**
	 * Returns the live list, so changes made through it alter this action.
	 */
	public ArrayList<Argument> getArgumentList() {
		return argumentList;
	}

	public void debugInfor() {
		Log.d(tag, "id=" + this.id);
		Log.d(tag, "name=" + this.name);
		Log.d(tag, "responseFlag=" + this.responseFlag);
		Log.d(tag, "responseId=" + this.responseId);
		int tmp_i = 0;

		for (tmp_i = 0; tmp_i < argumentList.size(); tmp_i++) {
			Argument tmp_arg = argumentList.get(tmp_i);
			tmp_arg.debugInfor();
		}
	}
}
