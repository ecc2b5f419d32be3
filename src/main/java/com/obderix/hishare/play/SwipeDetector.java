package com.obderix.hishare.play;

import android.view.MotionEvent;
import android.view.View;

/**
 * Watches touches for a horizontal swipe: right to left shows the next item, left to right the
 * previous one. It only watches, so the view still gets the touches.
 */
public class SwipeDetector implements View.OnTouchListener {
	/** How far, in pixels, a finger must travel to count as a swipe. */
	static final int MIN_DISTANCE = 100;

	private final NowPlayActivity m_activity;
	private float m_downX;
	private float m_downY;

	public SwipeDetector(NowPlayActivity activity) {
		m_activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			m_downX = event.getX();
			m_downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - m_downX;
			float deltaY = event.getY() - m_downY;
			// A swipe needs at least MIN_DISTANCE across and more across than down, so vertical
			// scrolls don't count. For example, 150 across and 40 down is a swipe.
			if (Math.abs(deltaX) >= MIN_DISTANCE && Math.abs(deltaX) > Math.abs(deltaY)) {
				if (deltaX < 0) {
					m_activity.doNext();
				} else {
					m_activity.doPre();
				}
			}
			break;
		default:
			break;
		}
		return false;
	}
}
