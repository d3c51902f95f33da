/*
 * Runs a TCP link to the controller at IP:PORT and turns the incoming byte stream into frame
 * bodies for a client callback. A client binds, calls setCallback and then socketOpen, which
 * connects and reads on one background thread. Each byte goes through HandleChar, whose state
 * machine in recvStr strips the header and undoes escapes; on a complete frame, HandleOrder trims
 * the body and passes it to onRecv. Writes go out through the shared output stream, each on a
 * fresh thread. socketClose and the reader thread share the volatile flags, so a deliberate close
 * is told apart from a lost link.
 */
package com.priridor.score;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

public class CommService extends Service {
    /**
     * Read timeout, so a blocked read wakes every 2000 ms and the loop checks recvFlag again.
     */
    private static final int TIMEOUT_INTERVAL = 2000;//ms
    private static final String TAG = "CommThread";

    /** The controller's address; the system property score.controller points it elsewhere. */
    static final private String IP = System.getProperty("score.controller", "192.168.4.1");
    static final private int PORT = 2015;

    /**
     * Both methods run on the reader thread, not the main thread: onConnect gets true after a
     * connect and false on a failed connect or a lost link; onRecv gets each trimmed frame body.
     */
    public interface Callback {
        void onConnect(boolean flag);
        void onRecv(byte[] data);
    }

    public interface onLedListener {
        void recv(byte[] buff);
        void overtime();
    }

    /**
     * Volatile because socketClose writes these flags from the caller's thread while the reader
     * thread reads them.
     */
    private volatile boolean recvFlag = false;
    private volatile boolean connectFlag = false;
    private RecvStruct recvStr;
    private Callback callback;
    private onLedListener ledListener;

    private CommBinder commBinder = new CommBinder();
    private Socket sock = null;
    private InputStream is = null;
    private OutputStream os = null;

    /**
     * Must be set before socketOpen, since connect results, a lost link and every received frame
     * call it without a null check.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A body needs at least 6 bytes: the first 4, a two-byte option and a two-byte size, are
     * skipped and the last 2 dropped. Example: len 10 passes buf[4..7], 4 bytes, to onRecv.
     */
    private void HandleOrder() {
        if (recvStr.len < 6 || recvStr.len > recvStr.buf.length)
            return;
        byte[] order = new byte[recvStr.len - 6];
        for (int i = 0; i < order.length; i++) {
            order[i] = recvStr.buf[i + 4];
        }
        callback.onRecv(order);
    }

    // Frame parser: header 0x7e 0x02, body with 0x7d escapes, terminated by 0x7e followed by 0x00
    private void HandleChar(byte ch) {
        // Example: 7e 02 aa 7d 02 bb 7e 00 stores aa 7e bb, so len is 3 and HandleOrder drops it
        // for being under 6 bytes.
        switch (recvStr.state) {
            case 0:
                // In state 0, cnt counts the header bytes matched so far; a wrong second byte,
                // even 0x7e, sends the search back to the first byte.
                if (recvStr.cnt == 0) {
                    if (ch == 0x7e)
                        recvStr.cnt++;
                } else {
                    if (recvStr.cnt == 1) {
                        if (ch == 0x02) {
                            recvStr.state++;
                            recvStr.cnt = 0;
                            recvStr.transcode = false;
                        } else
                            recvStr.cnt = 0;
                    }
                }
                break;

            case 1:
                // An unescaped 0x7e ends the body; cnt then holds the decoded length and is set to
                // 1 to mark that one trailer byte is still due.
                if (ch == 0x7e) {
                    recvStr.state++;
                    recvStr.len = recvStr.cnt;
                    recvStr.cnt = 1;
                } else {
                    // A body longer than the 512-byte buffer is dropped, and the parser waits for
                    // a new header.
                    if (recvStr.cnt >= recvStr.buf.length) {
                        recvStr.state = 0;
                        recvStr.cnt = 0;
                        recvStr.transcode = false;
                        break;
                    }
                    if (recvStr.transcode == false) {
                        if (ch == 0x7d) {
                            recvStr.transcode = true;
                        } else {
                            recvStr.buf[recvStr.cnt++] = ch;
                        }
                    } else {
                        // After 0x7d, 0x01 yields 0x7d and 0x02 yields 0x7e; any other byte is
                        // dropped along with the escape.
                        if (ch == 0x01)
                            recvStr.buf[recvStr.cnt++] = 0x7d;
                        else if (ch == 0x02)
                            recvStr.buf[recvStr.cnt++] = 0x7e;
                        recvStr.transcode = false;
                    }
                }
                break;

            case 2:
                // Whatever the byte, the parser returns to header search; only 0x00 delivers the
                // frame.
                if (recvStr.cnt == 1) {
                    recvStr.state = 0;
                    recvStr.cnt = 0;
                    if (ch == 0)
                        HandleOrder();
                }
                break;

            default:
                break;

        }
    }

    public CommService getMyService() {
        return this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return commBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The buffer caps a decoded body at 512 bytes; onCreate runs before onBind, so the parser
        // is ready before any client can open the socket.
        recvStr = new RecvStruct();
        recvStr.transcode = false;
        recvStr.state = 0;
        recvStr.len = 0;
        recvStr.cnt = 0;
        recvStr.buf = new byte[512];
    }

    public class CommBinder extends Binder {

        public CommService getService() {
            return CommService.this;
        }

        public boolean socketIsOpen() {
            return connectFlag;
        }

        /**
         * Each call starts its own thread and replaces sock, is and os; connect waits up to 3000
         * ms.
         */
        public void socketOpen() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        sock = new Socket();
                        SocketAddress sockAddr = new InetSocketAddress(IP, PORT);
                        sock.connect(sockAddr, 3000);
                        sock.setSoTimeout(TIMEOUT_INTERVAL);
                        is = sock.getInputStream();
                        os = sock.getOutputStream();
                        // connectFlag is set before onConnect(true), so the callback already sees
                        // socketIsOpen as true.
                        connectFlag = true;
                        callback.onConnect(true);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed connect reports false and ends the thread without entering the
                        // read loop.
                        callback.onConnect(false);
                        Log.e("MainActivity", "false");
                        return;
                    }
                    recvFlag = true;
                    while (recvFlag) {
                        byte[] buf = new byte[512];
                        int len = 0;
                        try {
                            // A read timeout lands in the catch and the loop repeats; bytes reach
                            // HandleChar in arrival order. The end of the stream or any other read
                            // error ends the loop.
                            len = is.read(buf);
                            if (len < 0)
                                break;
                            for (int i = 0; i < len; i++)
                                HandleChar(buf[i]);
                        } catch (IOException e) {
                            e.printStackTrace();
                            if (!(e instanceof SocketTimeoutException))
                                break;
                        }
                    }
                    // A link lost while still open, not closed by socketClose, is reported as a
                    // failed connection.
                    if (connectFlag) {
                        // socketClose clears connectFlag and closes the socket here, on the reader
                        // thread, before the loss is reported.
                        socketClose();
                        callback.onConnect(false);
                    }
                }
            }).start();
        }

        /**
         * Closing the socket unblocks a pending read, which ends the reader loop; clearing
         * connectFlag first keeps the loop from reporting it as a lost link.
         */
        public void socketClose() {
            connectFlag = false;
            if (sock != null)
                try {
                    sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            recvFlag = false;
        }

        /**
         * Needs a finished socketOpen, since os is set only after connecting; each write runs on
         * its own thread, so two quick writes may reach the socket in either order.
         */
        public void socketWrite(final byte[] buff) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        os.write(buff);
                        os.flush();

                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("Main", "socketWrite");
                    }
                }
            }).start();
        }

        /**
         * Sends the Protocol.searchScreen frame on a new thread, with the same precondition as
         * socketWrite.
         */
        public void setRamProgram(int interval) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        os.write(Protocol.searchScreen());
                        os.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because socketClose clears connectFlag first, the reader thread ends without reporting
        // onConnect(false).
        commBinder.socketClose();
    }

    /**
     * Parser state, set up by onCreate and then used only by the reader thread: state 0 seeks the
     * header, 1 collects the body and 2 awaits the trailer byte; cnt is the header match count,
     * then the body write index, then 1; len is the decoded body length; transcode marks a pending
     * 0x7d.
     */
    private class RecvStruct {
        public boolean transcode;
        public int state;
        public int len;
        public int cnt;
        public byte[] buf;
    }
}
