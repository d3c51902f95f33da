/*
 * Stand-in for the LED display's controller, a device this machine lacks. It listens on
 * 127.0.0.1:2015, takes the frames that CommService sends (Protocol's layout: 0x7e 0x01, 0xfe 0xfe,
 * the big-endian length of tag and payload, the tag, the payload, 0xff 0xff, 0x7e 0x00), prints a
 * line for each and answers each with a reply frame: 0x7e 0x02, a body of 0xfe 0xfe, the
 * big-endian length of the tag and a status byte, the tag, the status 0x00 and 0xff 0xff, with
 * 0x7e and 0x7d escaped, then 0x7e 0x00.
 * Runs by itself with `java stubs/LedController.java`; tests and Phone start it in their JVM.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LedController implements Runnable {
    /** One line per frame received, in order, as printed. */
    public final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    private final ServerSocket server;

    public static void main(String[] args) throws IOException {
        new LedController();
    }

    public LedController() throws IOException {
        server = new ServerSocket(2015, 50, InetAddress.getLoopbackAddress());
        new Thread(this).start();
    }

    public void close() throws IOException {
        server.close();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket sock = server.accept()) {
                DataInputStream in = new DataInputStream(sock.getInputStream());
                while (true) {
                    byte[] body = readFrame(in);
                    String line = "display: " + describe(body);
                    lines.add(line);
                    System.out.println(line);
                    reply(sock.getOutputStream(), body);
                }
            } catch (IOException e) {
                // The app closed the link, or close() stopped the stand-in.
            }
        }
    }

    /** Returns the tag and payload of the next frame. */
    private static byte[] readFrame(DataInputStream in) throws IOException {
        int prev = 0, ch;
        while ((ch = in.readUnsignedByte()) != 0x01 || prev != 0x7e)
            prev = ch;
        in.readUnsignedShort(); // 0xfe 0xfe
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        in.readFully(new byte[4]); // 0xff 0xff 0x7e 0x00
        return body;
    }

    private static String describe(byte[] body) {
        String tag = new String(body, 0, 4, Charset.forName("US-ASCII"));
        if (!tag.equals("EVEN"))
            return tag;
        int code = body[4];
        String line = tag + " " + String.format("%02x", code);
        if (code != 0x06)
            return line;
        int left = (body[7] & 0xff) | (body[8] & 0xff) << 8;
        int width = (body[9] & 0xff) | (body[10] & 0xff) << 8;
        return line + " window " + left + "," + (body[11] & 0xff) + " " + width + "x" + (body[12] & 0xff)
                + " " + text(body, 26);
    }

    /** GB2312 text, with the 0x80 code pairs and control bytes shown as hex in brackets. */
    private static String text(byte[] body, int from) {
        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream gb = new ByteArrayOutputStream();
        for (int i = from; i < body.length; i++) {
            int b = body[i] & 0xff;
            if (b == 0x80 || b < 0x20) {
                sb.append(new String(gb.toByteArray(), Charset.forName("GB2312")));
                gb.reset();
                sb.append(b == 0x80 && i + 1 < body.length
                        ? String.format("[80 %02x]", body[++i] & 0xff) : String.format("[%02x]", b));
            } else {
                gb.write(b);
            }
        }
        return sb.append(new String(gb.toByteArray(), Charset.forName("GB2312"))).toString();
    }

    private static void reply(OutputStream out, byte[] body) throws IOException {
        byte[] ack = {(byte) 0xfe, (byte) 0xfe, 0x00, 0x05, body[0], body[1], body[2], body[3], 0x00,
                (byte) 0xff, (byte) 0xff};
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x7e);
        frame.write(0x02);
        for (byte b : ack) {
            if (b == 0x7e || b == 0x7d) {
                frame.write(0x7d);
                frame.write(b == 0x7d ? 0x01 : 0x02);
            } else {
                frame.write(b);
            }
        }
        frame.write(0x7e);
        frame.write(0x00);
        out.write(frame.toByteArray());
        out.flush();
    }
}
