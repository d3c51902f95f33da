/*
 * Builds the byte arrays the app sends to the controller. Six builders fill one frame shape by
 * hand: 0x7e 0x01, two 0xfe bytes, a big-endian two-byte size, a four-letter ASCII tag, the
 * payload, and then 0xff 0xff 0x7e 0x00. The size counts the bytes from the tag up to just before
 * 0xff 0xff. Sent frames start 0x7e 0x01, while HandleChar expects received frames to start 0x7e
 * 0x02. getPoint, getBreakRules and getArray instead return unframed runs of bytes led by 0x80.
 */
package com.priridor.score;

public class Protocol {
    /**
     * Packs 0 to 99 as two BCD digits, with the tens in the high nibble: 45 gives 0x45 and 7 gives
     * 0x07, while 100 gives 0xa0.
     */
    private static byte decToBcd(int dec) {
        int h = dec / 10;
        int l = dec % 10;
        return (byte)((h << 4) | l);
    }

    /**
     * Smallest frame: a tag with no payload, so the size is 4.
     */
    public static byte[] searchScreen() {
        byte[] data = {0x7e, 0x01, (byte) 0xfe, (byte) 0xfe, 0x00, 0x04, 'N', 'O', 'N', 'E', (byte) 0xff, (byte) 0xff, 0x7e, 0x00};
        return data;
    }

    public static byte[] setRamProgram() {
        byte[] data = {'1', '2', '3'};
        return data;
    }

    public static byte[] clearRamProgram() {
        byte[] data = new byte[21];
        return data;
    }

    /**
     * hour, min and sec go through decToBcd, so each must be 0 to 99; only the low byte of type is
     * written.
     */
    public static byte[] setAlarm(int type, int hour, int min, int sec) {
        byte[] data = new byte[18];
        int cnt = 0;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x01;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = 0x00;
        data[cnt++] = 0x08;
        data[cnt++] = 'T';
        data[cnt++] = 'C';
        data[cnt++] = 'N';
        data[cnt++] = 'T';
        data[cnt++] = (byte)type;
        data[cnt++] = decToBcd(hour);
        data[cnt++] = decToBcd(min);
        data[cnt++] = decToBcd(sec);
        data[cnt++] = (byte) 0xff;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x00;
        return data;
    }

    public static byte[] setEvent() {
        byte[] data = new byte[18];
        int cnt = 0;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x01;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = 0x00;
        data[cnt++] = 0x08;
        data[cnt++] = 'E';
        data[cnt++] = 'V';
        data[cnt++] = 'E';
        data[cnt++] = 'N';
        data[cnt++] = 0x01;
        data[cnt++] = 0x02;
        data[cnt++] = 0x40;
        data[cnt++] = 0x00;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x00;
        return data;
    }

    public static byte[] setWindowText(byte[] text, int window,
                                       int effectIn, int motionSpeed, int holdTime,
                                       int motionTime, int effectOut, int dot, int rowSpacing,
                                       int fontColor, int engFontBase, int chiFontBase,
                                       int rectLeft, int rectTop, int rectWidth, int rectHeight) {
        // infoLen is the text plus the 20 fixed bytes from window through chiFontBase. The array
        // adds 6 header bytes, the tag, 0x06, the count byte and 4 trailer bytes. Example: 4 text
        // bytes give infoLen 24, size 30 and 40 bytes in all.
        int infoLen = text.length + 20;
        byte[] data = new byte[16 + infoLen];
        int cnt = 0;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x01;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = (byte) 0xfe;
        // The size is big-endian and counts the tag, 0x06, the count byte and the infoLen bytes
        // after it.
        data[cnt++] = (byte) ((6 + infoLen) >> 8);
        data[cnt++] = (byte) (6 + infoLen);
        data[cnt++] = 'E';
        data[cnt++] = 'V';
        data[cnt++] = 'E';
        data[cnt++] = 'N';
        data[cnt++] = 0x06;
        // Only the low 8 bits are kept, so this count matches infoLen only for text of up to 235
        // bytes.
        data[cnt++] = (byte) infoLen;
        data[cnt++] = (byte) window;
        // rectLeft and rectWidth go low byte first, unlike the size and font bases, which go high
        // byte first; rectTop and rectHeight keep only their low byte.
        data[cnt++] = (byte) rectLeft;
        data[cnt++] = (byte) (rectLeft >> 8);
        data[cnt++] = (byte) rectWidth;
        data[cnt++] = (byte) (rectWidth >> 8);
        data[cnt++] = (byte) rectTop;
        data[cnt++] = (byte) rectHeight;
        data[cnt++] = (byte) effectIn;
        data[cnt++] = (byte) motionSpeed;
        data[cnt++] = (byte) holdTime;
        data[cnt++] = (byte) motionTime;
        data[cnt++] = (byte) effectOut;
        data[cnt++] = (byte) dot;
        data[cnt++] = (byte) rowSpacing;
        data[cnt++] = (byte) fontColor;
        data[cnt++] = 0x00;
        data[cnt++] = (byte) (engFontBase >> 8);
        data[cnt++] = (byte) engFontBase;
        data[cnt++] = (byte) (chiFontBase >> 8);
        data[cnt++] = (byte) chiFontBase;
        for (int i = 0; i < text.length; i++)
            data[cnt++] = text[i];
        data[cnt++] = (byte) 0xff;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x00;
        return data;
    }

    /**
     * Writes one 0x80-led pair per decimal digit, hundreds first, each digit added to 0x10: 273
     * gives 80 12 80 17 80 13; above 999, the hundreds value exceeds 9.
     */
    public static byte[] getPoint(int score) {
        byte[] data = new byte[6];
        int cnt = 0;
        data[cnt++] = (byte) 0x80;
        data[cnt++] = (byte) (0x10 + score / 100);
        data[cnt++] = (byte) 0x80;
        data[cnt++] = (byte) (0x10 + score % 100 / 10);
        data[cnt++] = (byte) 0x80;
        data[cnt++] = (byte) (0x10 + score % 10);
        return data;
    }

    /**
     * Repeats the pair 0x80 0x1c count times; a count of 0 gives an empty array, and a negative
     * count throws NegativeArraySizeException.
     */
    public static byte[] getBreakRules(int count) {
        byte[] data = new byte[2 * count];
        int cnt = 0;
        for (int i = 0; i < count; i++) {
            data[cnt++] = (byte) 0x80;
            data[cnt++] = (byte) 0x1c;
        }
        return data;
    }

    /**
     * The second byte is 0x1a plus speed, cut to its low 8 bits.
     */
    public static byte[] getArray(int speed) {
        byte[] data = new byte[6];
        int cnt = 0;
        data[cnt++] = (byte) 0x80;
        data[cnt++] = (byte) (0x1a + speed);
        return data;
    }

    public static byte[] updateWindowCache() {
        byte[] data = new byte[18];
        int cnt = 0;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x01;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = 0x00;
        data[cnt++] = 0x08;
        data[cnt++] = 'E';
        data[cnt++] = 'V';
        data[cnt++] = 'E';
        data[cnt++] = 'N';
        data[cnt++] = 0x07;
        data[cnt++] = 0x02;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = 0x00;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x00;
        return data;
    }

    /**
     * Size 0x0e counts the tag, 0x03, 0x08 and eight more bytes: the rectangle, a zero and the
     * effect; the rectangle is packed as in setWindowText.
     */
    public static byte[] updateDesktop(int effect, int rectLeft, int rectTop, int rectWidth, int rectHeight) {
        byte[] data = new byte[24];
        int cnt = 0;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x01;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = (byte) 0xfe;
        data[cnt++] = 0x00;
        data[cnt++] = 0x0e;
        data[cnt++] = 'E';
        data[cnt++] = 'V';
        data[cnt++] = 'E';
        data[cnt++] = 'N';
        data[cnt++] = 0x03;
        data[cnt++] = 0x08;
        data[cnt++] = (byte) rectLeft;
        data[cnt++] = (byte) (rectLeft >> 8);
        data[cnt++] = (byte) rectWidth;
        data[cnt++] = (byte) (rectWidth >> 8);
        data[cnt++] = (byte) rectTop;
        data[cnt++] = (byte) rectHeight;
        data[cnt++] = 0x00;
        data[cnt++] = (byte) effect;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = (byte) 0xff;
        data[cnt++] = 0x7e;
        data[cnt++] = 0x00;
        return data;
    }
}
