/*
 * Checks that Utils.syntheticPicture and Utils.syntheticVideo return a tile for a picture or a
 * video that exists on the mounted card, and null for a file of the other kind or one that does
 * not exist.
 */
package com.obderix.hishare.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.obderix.hishare.bitmapfun.util.Utils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.SdCard;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsRulesTest {

    @Test
    public void tilesAreNullWhenNoPictureCanBeHad() throws Exception {
        File card = SdCard.mount();
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(Utils.syntheticPicture(context, card + "/DCIM/old.jpg", null, null));
        // The audio file gives null from both methods, so callers must be ready for a missing
        // tile.
        assertNull(Utils.syntheticPicture(context, card + "/Music/second.mp3", null, null));
        assertNull(Utils.syntheticPicture(context, card + "/DCIM/missing.jpg", null, null));
        assertNotNull(Utils.syntheticVideo(context, card + "/Movies/clip.mp4", null, null));
        assertNull(Utils.syntheticVideo(context, card + "/Music/second.mp3", null, null));
    }
}
