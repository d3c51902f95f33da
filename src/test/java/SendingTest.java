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
        try (ServerSocket server = new ServerSocket(2015, 1, InetAddress.getLoopbackAddress())) {
            activity.findViewById(R.id.btn_a_add_1).performClick();
            try (Socket sock = server.accept()) {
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
                assertEquals(3 * 42, got.length);
                byte[] first = Arrays.copyOfRange(got, 0, 42);
                assertArrayEquals(first, Arrays.copyOfRange(got, 42, 84));
                assertArrayEquals(first, Arrays.copyOfRange(got, 84, 126));
            }
        }
    }

    @Test
    public void withNoControllerListeningTheAppSaysSoAndIsIdle() throws Exception {
        MainActivity activity = Phone.start().get();
        Phone.tap(activity, "btn_a_add_1");
        assertEquals("未连接上设备，请稍后再试！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Phone.order(activity));
    }
}
