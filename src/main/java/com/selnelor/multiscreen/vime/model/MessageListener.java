/*
 * Callback through which the network classes deliver each parsed incoming Action and pass tip
 * strings for the user.
 */
package com.selnelor.multiscreen.vime.model;

public interface MessageListener {
	void dealMessage(Action action);

	void showUserTip(String tips);
}
