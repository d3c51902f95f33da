/*
 * Tests CommService on its own, without MainActivity, against a socket listening on loopback port
 * 2015. The open helper binds the service with a callback that puts every onConnect flag and
 * onRecv body into a shared queue, in arrival order. The tests then read that queue in order to
 * follow the link: it opens, frames go out, replies come back, and the link closes. One test plays
 * the controller over a raw ServerSocket so it can send hand-made bytes to the reply parser.
 */
import android.content.Intent;

import com.priridor.score.CommBroadcastReceiver;
import com.priridor.score.CommService;
import com.priridor.score.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommServiceTest {
    /** What the callback got, in order: onConnect's flag, then each onRecv's bytes. */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * The callback is installed before socketOpen, so the connect event from opening the link can
     * reach the queue. The binder returned by onBind is what the tests use to drive the service.
     */
    private CommService.CommBinder open() throws Exception {
        CommService service = Robolectric.setupService(CommService.class);
        service.setCallback(new CommService.Callback() {
            @Override
            public void onConnect(boolean flag) {
                events.add(flag);
            }

            @Override
            public void onRecv(byte[] data) {
                events.add(data);
            }
        });
        CommService.CommBinder binder = (CommService.CommBinder) service.onBind(null);
        binder.socketOpen();
        return binder;
    }

    private Object next() throws InterruptedException {
        // Returns null after five seconds with no event, so a missing callback fails an assertion
        // instead of hanging the test.
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void binderOpensWritesSendsTheSearchScreenFrameAndCloses() throws Exception {
        // Listens on port 2015 before open(), so the service's connection has a listener, and
        // records every frame it gets in lines.
        LedController controller = new LedController();
        try {
            CommService.CommBinder binder = open();
            assertEquals(true, next());
            assertTrue(binder.socketIsOpen());
            binder.socketWrite(Protocol.setEvent());
            assertNotNull(next());
            // Each non-null event is a reply body, which shows the frame before it was answered
            // before the next step runs.
            binder.setRamProgram(1000);
            assertNotNull(next());
            // "EVEN 01" is the setEvent frame, whose payload starts with 0x01. "NONE" is the
            // searchScreen frame that setRamProgram sent.
            assertEquals(Arrays.asList("display: EVEN 01", "display: NONE"), controller.lines);
            binder.socketClose();
            assertFalse(binder.socketIsOpen());
        } finally {
            controller.close();
        }
    }

    @Test
    public void parserUndoesEscapesDropsBadTrailersIgnoresShortBodiesAndTheClosedLinkIsReported() throws Exception {
        try (ServerSocket server = new ServerSocket(2015, 1, InetAddress.getLoopbackAddress())) {
            CommService.CommBinder binder = open();
            try (Socket sock = server.accept()) {
                assertEquals(true, next());
                OutputStream out = sock.getOutputStream();
                out.write(new byte[] {0x11, 0x7e, 0x05,                   // noise, a header without 0x02
                        0x7e, 0x02, 1, 2, 3, 4, 5, 6, 7, 0x7e, 0x01,        // trailer not 0x00: dropped
                        0x7e, 0x02, 1, 2, 3, 4, 5, 0x7e, 0x00,              // 5-byte body: ignored
                        0x7e, 0x02, 1, 2, 3, 4, 0x7d, 0x01, 0x7d, 0x02, 9, 0x7d, 0x03, 6, 7, 0x7e, 0x00});
                out.flush();
                // the first 4 and last 2 bytes are dropped; 0x7d 0x03 stands for nothing
                assertArrayEquals(new byte[] {0x7d, 0x7e, 9}, (byte[]) next());
                // No second body arrives, so the two earlier frames and the noise produced no
                // events.
                assertNull(events.poll(300, TimeUnit.MILLISECONDS));
            }
            // Closing the accepted socket makes the service report onConnect(false) and mark the
            // link closed.
            assertEquals(false, next());
            assertFalse(binder.socketIsOpen());
        }
    }

    @Test
    public void broadcastReachesTheReceiverThroughTheManifest() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(RuntimeEnvironment.getApplication(), CommBroadcastReceiver.class));
        // Runs the main looper so the broadcast is delivered before the log is checked.
        Phone.idle();
        assertTrue(ShadowLog.getLogsForTag("Main").stream().anyMatch(log -> log.msg.equals("onReceive")));
    }
}
