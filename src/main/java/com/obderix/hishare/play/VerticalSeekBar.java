/*
 * Turns a horizontal SeekBar upright by swapping width and height when it measures and lays out,
 * and by rotating the canvas when it draws. Touches are mapped straight to progress from their
 * height in the view, and this class's own listener is told.
 */
package com.obderix.hishare.play;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar drawn upright: the top is the maximum, the bottom zero.
 */
public class VerticalSeekBar extends SeekBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);
	}

	/**
	 * This is this class's own listener, separate from the one SeekBar keeps.
	 */
	private OnSeekBarChangeListener m_listener;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		m_listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Passing the swapped size lets the base bar lay its track out along the view's height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as if lying down, then swaps the result back to stand upright.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Rotating by -90 degrees and shifting by the height makes the bar's left end the bottom
		// and its right end the top.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// Calling onSizeChanged again makes the base bar place its thumb for the new progress.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A view with no height can't turn a touch into a fraction.
		if (!isEnabled() || getHeight() == 0) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (m_listener != null) {
				m_listener.onStartTrackingTouch(this);
			}
			// fall through: the touch point sets the progress too
		case MotionEvent.ACTION_MOVE:
			setProgressFromTouch(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromTouch(event.getY());
			if (m_listener != null) {
				m_listener.onStopTrackingTouch(this);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (m_listener != null) {
				m_listener.onStopTrackingTouch(this);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void setProgressFromTouch(float y) {
		// Measured from the bottom and clamped to 0..1: with height 200 and y 50, the fraction is
		// 0.75, or 75 of a maximum of 100.
		float fraction = Math.max(0f, Math.min(1f, 1f - y / getHeight()));
		int progress = Math.round(getMax() * fraction);
		// Listeners hear only real changes, not each move event at the same value.
		if (progress != getProgress()) {
			setProgress(progress);
			if (m_listener != null) {
				m_listener.onProgressChanged(this, progress, true);
			}
		}
	}
}
