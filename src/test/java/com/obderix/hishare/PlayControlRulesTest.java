/*
 * Checks two rules of PlayControlActivity without starting it: urlEncoder, reached by reflection,
 * and how getMediaType maps the private mtype field.
 */
package com.obderix.hishare;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlayControlRulesTest {

    @Test
    public void urlEncodingTouchesOnlySpacesAndCharactersBeyondAscii() {
        PlayControlActivity play = new PlayControlActivity();
        String encoded = ReflectionHelpers.callInstanceMethod(play, "urlEncoder",
                ClassParameter.from(String.class, "http://198.51.100.2:8077/a b/\u00e9t\u00e9/\u0101\u5149.jpg"));
        // Only the space and the non-ASCII characters change: the space becomes %20, and each
        // other character becomes its UTF-8 bytes, two for é and three for the last one; the
        // scheme, colons, slashes, digits and dot stay as they are.
        assertEquals("http://198.51.100.2:8077/a%20b/%C3%A9t%C3%A9/%C4%81%E5%85%89.jpg", encoded);
    }

    @Test
    public void browserTypesMapToTheBoxsMediaTypes() {
        PlayControlActivity play = new PlayControlActivity();
        int[][] types = { { 0, PlayControlActivity.MEDIA_TYPE_VEDIO }, { 1, PlayControlActivity.MEDIA_TYPE_AUDIO },
                { 2, PlayControlActivity.MEDIA_TYPE_IMAGE }, { 5, 0 } };
        for (int[] type : types) {
            ReflectionHelpers.setField(play, "mtype", type[0]);
            assertEquals(type[1], play.getMediaType());
        }
    }
}
