package com.obderix.hishare.activity;

import java.io.File;

public class UtilMethod {

	/** The file's last modification, in milliseconds; 0 when it doesn't exist. */
	public static long getModifiedTime(String path) {
		return new File(path).lastModified();
	}
}
