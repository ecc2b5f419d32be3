/*
 * Checks MulticastMessage framing. A message written with getBytes must be read back by
 * fromByteArray even from a larger zero-padded buffer, short or malformed packets must raise
 * IOException, and a CheckNetworkRequest must pack into six bytes and keep its tag.
 */
package com.selnelor.multiscreen.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selnelor.multiscreen.protocol.message.CheckNetworkRequest;
import com.selnelor.multiscreen.protocol.message.MulticastMessage;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class FramingTest {

    @Test
    public void messageIsReadBackFromTheWholeReceiveBuffer() throws IOException {
        MulticastMessage sent = new MulticastMessage();
        sent.mRequestId = 7;
        sent.mType = MulticastMessage.TYPE_RESPONSE;
        sent.mBody = "<Services/>".getBytes("UTF-8");
        // Padded with zeros to 1024 bytes like a receive buffer; the body read back must still
        // equal what was sent, without the padding.
        byte[] buffer = Arrays.copyOf(sent.getBytes(), 1024);
        MulticastMessage read = MulticastMessage.fromByteArray(buffer);
        assertEquals(7, read.mRequestId);
        assertEquals(MulticastMessage.TYPE_RESPONSE, read.mType);
        assertArrayEquals(sent.mBody, read.mBody);
    }

    @Test
    public void shortOrBadPacketsAreRefused() throws IOException {
        MulticastMessage sent = new MulticastMessage();
        sent.mBody = "getServices".getBytes("UTF-8");
        byte[] whole = sent.getBytes();
        // The first 10 bytes, every byte except the last, and a hand-made 16-byte packet must each
        // be refused with IOException; the fail message gives the length that was wrongly
        // accepted.
        for (byte[] bad : new byte[][] { Arrays.copyOf(whole, 10), Arrays.copyOf(whole, whole.length - 1),
                { 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, -1, -1, -1 } }) {
            try {
                MulticastMessage.fromByteArray(bad);
                fail("read " + bad.length + " bytes");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void checkNetworkFitsSixBytesAndKeepsItsTag() {
        // The tag 9 has to survive the trip to bytes and back.
        byte[] data = new CheckNetworkRequest((short) 9, 5).getData();
        assertEquals(6, data.length);
        assertEquals(9, new CheckNetworkRequest().getCheckNetworkRequestfromBytes(data).getTag());
    }
}
