/*
 * Callback interface with one no-argument notification and one method that takes tip text for the
 * user.
 */
package com.selnelor.multiscreen.vime.model;

public interface NetStatListener {
	void netAffectIME();
	void showUserTips(String tips);
}
