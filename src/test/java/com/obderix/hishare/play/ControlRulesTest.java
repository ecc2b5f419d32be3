/*
 * Pins down the touch arithmetic of VerticalSeekBar and the distance and direction rules of
 * SwipeDetector by sending synthetic MotionEvents straight to each.
 */
package com.obderix.hishare.play;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {

    @Test
    public void verticalSeekBarMapsTheTouchFromTheBottomUp() {
        VerticalSeekBar bar = new VerticalSeekBar(Robolectric.buildActivity(android.app.Activity.class).get(), null);
        bar.setMax(50);
        bar.layout(0, 0, 40, 200);
        // The bar is 200 high with max 50, and progress counts up from the bottom: y 0 gives 50,
        // 200 gives 0, 100 gives 25 and 150 gives 13, while y above or below the bar clamps to 50
        // or 0.
        float[][] touches = { { 0, 50 }, { 200, 0 }, { 100, 25 }, { 150, 13 }, { -30, 50 }, { 260, 0 } };
        for (float[] touch : touches) {
            // Progress is reset to 7 before each touch, so a touch that left it unchanged would
            // fail.
            bar.setProgress(7);
            long t = SystemClock.uptimeMillis();
            bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, touch[0], 0));
            assertEquals("y " + touch[0], (int) touch[1], bar.getProgress());
        }
    }

    @Test
    public void swipeNeedsItsDistanceAndGoesByItsDirection() {
        final StringBuilder heard = new StringBuilder();
        // doNext and doPre are overridden only to record their calls, so the detector runs without
        // real playback.
        NowPlayActivity activity = new NowPlayActivity() {
            @Override
            public void doNext() {
                heard.append("next ");
            }

            @Override
            public void doPre() {
                heard.append("pre ");
            }
        };
        SwipeDetector detector = new SwipeDetector(activity);
        // Each row gives down x, up x and up y, with down y always 100: the swipes move 99 left,
        // 100 left, 100 right, and 150 right with 200 down. Only two of them may fire, and the
        // heard text must be exactly next then pre.
        float[][] swipes = { { 300, 201, 100 }, { 300, 200, 100 }, { 100, 200, 100 }, { 100, 250, 300 } };
        for (float[] s : swipes) {
            long t = SystemClock.uptimeMillis();
            detector.onTouch((View) null, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, s[0], 100, 0));
            detector.onTouch((View) null, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, s[1], s[2], 0));
        }
        assertEquals("next pre ", heard.toString());
    }
}
