/*
 * Checks Protocol's frame builders byte for byte against frame(), and its payload helpers against
 * literal arrays. These are the same byte layouts that LedController parses in the other tests.
 */
import com.priridor.score.Protocol;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ProtocolTest {
    /** The layout of Protocol's comment: 0x7e 0x01, 0xfe 0xfe, length, tag, payload, 0xff 0xff, 0x7e 0x00. */
    private static byte[] frame(String tag, int... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The tag is always 4 ASCII bytes, so the length counts it plus the payload. The length is
        // written high byte first.
        int length = 4 + payload.length;
        for (int b : new int[] {0x7e, 0x01, 0xfe, 0xfe, length >> 8, length & 0xff})
            out.write(b);
        out.writeBytes(tag.getBytes());
        for (int b : payload)
            out.write(b);
        for (int b : new int[] {0xff, 0xff, 0x7e, 0x00})
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void framesAreBuiltAsTheCommentsDescribe() {
        assertArrayEquals(frame("NONE"), Protocol.searchScreen());
        // type, then hour, minute and second in BCD: 45 becomes 0x45
        assertArrayEquals(frame("TCNT", 2, 0x12, 0x45, 0x09), Protocol.setAlarm(2, 12, 45, 9));
        assertArrayEquals(frame("EVEN", 0x01, 0x02, 0x40, 0x00), Protocol.setEvent());
        assertArrayEquals(frame("EVEN", 0x07, 0x02, 0xff, 0x00), Protocol.updateWindowCache());
        // rectLeft and rectWidth low byte first
        assertArrayEquals(frame("EVEN", 0x03, 0x08, 0x2c, 0x01, 0x80, 0x00, 0x10, 0x40, 0x00, 0x05),
                Protocol.updateDesktop(5, 300, 16, 128, 64));

        // 10 text bytes give infoLen 30, length 0x0024 and a 46-byte array
        byte[] text = "0123456789".getBytes();
        // Arguments 300 and 260 become 0x2c 0x01 and 0x04 0x01, followed by 16 and 24 as single
        // bytes. 0x0110 and 0x0210 are written high byte first. The 22 payload bytes plus the
        // 4-byte tag put the text at body offset 26, where LedController starts reading.
        byte[] window = Protocol.setWindowText(text, 3, 1, 2, 3, 4, 5, 6, 7, 8, 0x0110, 0x0210, 300, 16, 260, 24);
        assertEquals(46, window.length);
        assertArrayEquals(frame("EVEN", 0x06, 30, 3, 0x2c, 0x01, 0x04, 0x01, 16, 24, 1, 2, 3, 4, 5, 6, 7, 8, 0x00,
                0x01, 0x10, 0x02, 0x10, '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'), window);

        // 257 gives one 0x80 pair per digit, each 0x10 plus that digit.
        assertArrayEquals(new byte[] {(byte) 0x80, 0x12, (byte) 0x80, 0x15, (byte) 0x80, 0x17}, Protocol.getPoint(257));
        assertArrayEquals(new byte[0], Protocol.getBreakRules(0));
        assertArrayEquals(new byte[] {(byte) 0x80, 0x1c, (byte) 0x80, 0x1c}, Protocol.getBreakRules(2));
        assertArrayEquals(new byte[] {(byte) 0x80, 0x1b, 0, 0, 0, 0}, Protocol.getArray(1));
        assertArrayEquals(new byte[] {'1', '2', '3'}, Protocol.setRamProgram());
        assertArrayEquals(new byte[21], Protocol.clearRamProgram());
    }
}
