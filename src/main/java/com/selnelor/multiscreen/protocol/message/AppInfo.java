package com.selnelor.multiscreen.protocol.message;

import java.io.Serializable;

/**
 * An application on the device: the package name that launches it, and its label.
 */
public class AppInfo implements Serializable {
	/**
	 * The fixed id keeps serialized AppInfo readable across builds as long as the fields keep
	 * their names and types.
	 */
	private static final long serialVersionUID = 1L;

	private String mPackageName;
	private String mLabel;

	public AppInfo(String packageName, String label) {
		mPackageName = packageName;
		mLabel = label;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getLabel() {
		return mLabel;
	}
}
