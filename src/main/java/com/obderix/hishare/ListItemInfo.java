/*
 * Serializable title and data path carried in a "list" intent extra.
 */
package com.obderix.hishare;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ListItemInfo implements Serializable{
	String title;
	String data;
}
