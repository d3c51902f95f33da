/*
 * Tests how MainActivity handles a controller that misbehaves. Each test plays the controller
 * itself on a raw loopback ServerSocket, so it can stay silent, answer too late, reset the link or
 * not listen at all. After each case the test checks the toast and that g_all.order is back to 0.
 */
import com.priridor.score.MainActivity;
import com.priridor.score.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SendingTest {
    @Test
    public void aSilentControllerGetsTwoResendsThenTheTimeoutToastAndPressesMeanwhileAreBusy() throws Exception {
        MainActivity activity = Phone.start().get();
        try (ServerSocket server = new ServerSocket(2015, 1, InetAddress.getLoopbackAddress());
             Socket sock = firstFrame(activity, server)) {
            // A second tap while the first batch waits for its reply is refused with the busy
            // toast.
            activity.findViewById(R.id.btn_b_add_1).performClick();
            assertEquals("繁忙中...", ShadowToast.getTextOfLatestToast());
            Phone.waitIdle(activity);
            assertEquals("通讯超时，请稍后再试！", ShadowToast.getTextOfLatestToast());
            assertEquals(0, Phone.order(activity));
            // The socket is closed on the timeout: all it got is the score frame, written three
            // times, and never the updateDesktop frame queued behind it.
            sock.setSoTimeout(5000);
            InputStream in = sock.getInputStream();
            byte[] got = in.readAllBytes();
            // The score window frame is 42 bytes: 6 header, 4 tag, 22 window payload, 6 text bytes
            // for three 0x80 pairs, and 4 trailer.
            assertEquals(3 * 42, got.length);
            byte[] first = Arrays.copyOfRange(got, 0, 42);
            assertArrayEquals(first, Arrays.copyOfRange(got, 42, 84));
            assertArrayEquals(first, Arrays.copyOfRange(got, 84, 126));
        }
    }

    /** Taps btn_a_add_1 and waits until the controller has its first frame, the score window. */
    private static Socket firstFrame(MainActivity activity, ServerSocket server) throws Exception {
        activity.findViewById(R.id.btn_a_add_1).performClick();
        Socket sock = server.accept();
        // Waits at most 250 × 20 ms = 5 s, running the main looper meanwhile, until the whole
        // 42-byte frame has arrived.
        for (int i = 0; i < 250 && sock.getInputStream().available() < 42; i++) {
            Phone.idle();
            Thread.sleep(20);
        }
        return sock;
    }

    @Test
    public void aReplyAfterTheTimeoutGaveUpIsDropped() throws Exception {
        MainActivity activity = Phone.start().get();
        try (ServerSocket server = new ServerSocket(2015, 1, InetAddress.getLoopbackAddress());
             Socket sock = firstFrame(activity, server)) {
            // The timeout's three ticks are queued before the reply, so the app gives up first.
            Thread.sleep(6500);
            // A well-formed reply with an empty status body, sent after the app has already given
            // up on the frame.
            sock.getOutputStream().write(new byte[] {0x7e, 0x02, 0, 5, 0, 0, 0, 0, 0x7e, 0x00});
            Thread.sleep(300);
            Phone.waitIdle(activity);
            assertEquals("通讯超时，请稍后再试！", ShadowToast.getTextOfLatestToast());
            assertEquals(0, Phone.order(activity));
        }
    }

    @Test
    public void aLinkResetMidBatchIsReportedAndStopsTheTimeout() throws Exception {
        MainActivity activity = Phone.start().get();
        try (ServerSocket server = new ServerSocket(2015, 1, InetAddress.getLoopbackAddress())) {
            Socket sock = firstFrame(activity, server);
            // A zero linger timeout makes close send a reset instead of a normal close.
            sock.setSoLinger(true, 0);
            sock.close();
            Phone.waitIdle(activity);
            assertEquals("未连接上设备，请稍后再试！", ShadowToast.getTextOfLatestToast());
            assertEquals(0, Phone.order(activity));
            // A tick of the timeout, had it run on, would find no frame to resend.
            Thread.sleep(2200);
            Phone.idle();
        }
    }

    @Test
    public void withNoControllerListeningTheAppSaysSoAndIsIdle() throws Exception {
        MainActivity activity = Phone.start().get();
        // Nothing listens on port 2015 here, so the connection attempt fails and the batch ends
        // with the not-connected toast.
        Phone.tap(activity, "btn_a_add_1");
        assertEquals("未连接上设备，请稍后再试！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Phone.order(activity));
    }
}
