/*
 * Feeds every touch to a pinch detector that scales the image matrix around the fingers' focus
 * point. The zoom is kept between the fitted size (1) and the maximum.
 */
package com.obderix.hishare.artisan;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with two fingers, from the fitted size up to the maximum zoom.
 */
public class TouchImageView extends ImageView {
	private float m_maxZoom = 3f;
	private float m_zoom = 1f;
	private final ScaleGestureDetector m_scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the new zoom; for example, from zoom 2 a pinch factor of 2 gives 4, which
				// is cut to 3.
				float zoom = Math.max(1f, Math.min(m_maxZoom, m_zoom * detector.getScaleFactor()));
				if (zoom == 1f) {
					// Back at 1, the matrix is dropped and the image is simply fitted again.
					setScaleType(ScaleType.FIT_CENTER);
				} else {
					Matrix matrix = new Matrix(getImageMatrix());
					// postScale multiplies onto the current matrix, so only the ratio is applied:
					// going from 2 to 3 scales by 1.5.
					float factor = zoom / m_zoom;
					matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					setScaleType(ScaleType.MATRIX);
					setImageMatrix(matrix);
				}
				m_zoom = zoom;
				return true;
			}
		});
	}

	public void setMaxZoom(float maxZoom) {
		m_maxZoom = maxZoom;
		if (m_zoom > maxZoom) {
			// When the new maximum is below the current zoom, the view goes back to the fitted
			// size.
			m_zoom = 1f;
			setScaleType(ScaleType.FIT_CENTER);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		m_scaleDetector.onTouchEvent(event);
		// Returning true keeps the later events of the gesture coming to this view.
		return true;
	}
}
