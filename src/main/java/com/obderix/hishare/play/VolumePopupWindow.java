/*
 * Wraps a PopupWindow that holds a vertical volume seek bar and sends the chosen level to the
 * current renderer when the user lets go. RendererControlView2 creates one instance, opens it
 * below the volume button and closes it from its timer. It also sets the bar's range and level
 * from renderer callbacks through getVolumeSeekBar, so the progress the user picks is in the
 * renderer's own volume units.
 */
package com.obderix.hishare.play;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.obderix.hishare.R;
import com.obderix.hishare.artisan.StaticValue;
import com.obderix.hishare.processor.interfaces.DMRProcessor;

public class VolumePopupWindow {

    private Context context;

    private PopupWindow m_popupWindow;

    private VerticalSeekBar m_sb_volume;

    public VolumePopupWindow(Context context) {
        this.context = context;

        View view = LayoutInflater.from(context).inflate(R.layout.volumepopupwindow, null);

        m_sb_volume = (VerticalSeekBar) view.findViewById(R.id.sb_volume);

        m_popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A background drawable is set because older Android versions need one before touches
        // outside the popup or the back key will close it.
        m_popupWindow.setBackgroundDrawable(new BitmapDrawable());

        m_sb_volume.setOnSeekBarChangeListener(onSeekListener);

    }

    private VerticalSeekBar.OnSeekBarChangeListener onSeekListener = new VerticalSeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(VerticalSeekBar seekBar) {
            // Only the released position is sent, so one drag produces one volume request.
            DMRProcessor dmr = StaticValue.UPNP_PROCESSOR.getDMRProcessor();

            if (dmr != null) {
                dmr.setVolume(seekBar.getProgress());

                Log.e("xp", "seekBar.getProgress()" + seekBar.getProgress() + "");
            }


        }

        @Override
        public void onStartTrackingTouch(VerticalSeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(VerticalSeekBar seekBar, int progress,
                                      boolean fromUser) {
        }
    };

    public boolean isShowing() {
        return m_popupWindow.isShowing();
    }

    public void show(View view) {
        // The popup opens below the anchor, shifted by the popmenu offsets. Outside touch and
        // focus are set after showing, so update() applies them to the window that is already
        // open.
        m_popupWindow.showAsDropDown(view, context.getResources().getDimensionPixelSize(R.dimen.popmenu_xoff), context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));

        m_popupWindow.setOutsideTouchable(true);
        m_popupWindow.setFocusable(true);
        m_popupWindow.update();
    }

    public void dismiss() {
        m_popupWindow.dismiss();
    }

    public VerticalSeekBar getVolumeSeekBar() {
        return m_sb_volume;
    }
}
