/*
 * Pairs a string key and a free-form type label with a value object of any class; the label is
 * stored as given and never checked against the value's class. debugInfor logs the key and type,
 * then prints the value through the first boxed-type check that matches.
 */
package com.selnelor.multiscreen.vime.model;

import android.util.Log;

import java.util.Date;

public class Argument {
	String tag = "Argument";
	protected String key;
	protected Object value;
	protected String type;

	public Argument() {

	};

	public Argument(String mkey, String mtype, Object mvalue) {
		this.key = mkey;
		this.type = mtype;
		this.value = mvalue;
	}

	public void setKey(String mKey) {
		this.key = mKey;
	}

	public String getKey() {
		return this.key;
	}

	public void setValue(Object obj) {
		this.value = obj;
	}

	public Object getVaule() {
		return this.value;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the String field widened to Object, so callers that need text must cast.
	 */
	public Object getType() {
		return this.type;
	}

	public void debugInfor() {
		Log.d(tag, "key=" + this.key);
		Log.d(tag, "type=" + this.type);

		// The checks run top to bottom and only the first match logs. A null value matches none of
		// them and reaches the unknown-type branch, as does any unlisted class such as Short or
		// Character.
		if (value instanceof Integer) {
			Integer tmp_i = (Integer) value;
			Log.d(tag, "value=" + tmp_i.toString());
		} else if (value instanceof String) {
			String tmp_string = (String) value;
			Log.d(tag, "value=" + tmp_string);
		} else if (value instanceof Boolean) {
			Boolean tmp_boolean = (Boolean) value;
			Log.d(tag, "value=" + tmp_boolean.toString());
		} else if (value instanceof Float) {
			Float tmp_float = (Float) value;
			Log.d(tag, "value=" + tmp_float.toString());
		} else if (value instanceof Double) {
			Double tmp_double = (Double) value;
			Log.d(tag, "value=" + tmp_double.toString());
		} else if (value instanceof Byte) {
			Byte tmp_byte = (Byte) value;
			Log.d(tag, "value=" + tmp_byte.toString());
		} else if (value instanceof Long) {
			Long tmp_long = (Long) value;
			Log.d(tag, "value=" + tmp_long.toString());
		} else if (value instanceof Long) {
			Long tmp_bcd = (Long) value;
			Log.d(tag, "value=" + tmp_bcd.toString());
		} else if (value instanceof java.util.Date) {
			java.util.Date tmp_date = (java.util.Date) value;
			Log.d(tag, "value=" + tmp_date.toString());
		}

		else {
			Log.d(tag, "unknow type !!");
		}

	}
}
