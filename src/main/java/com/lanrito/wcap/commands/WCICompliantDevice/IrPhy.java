/*
 * Frames PSDUs for the serial IR link, resends them until a reply starts, and assembles the reply
 * bytes into a checked PSDU. write builds the frame in m_frame, sends it and arms a one-second
 * resend timer. The reader thread feeds bytes to onDataReceived, whose state machine finds the
 * preamble and BOF, cancels that timer and collects the frame. After one second of silence a timer
 * checks the CRC and reports through OnPsduReceiveInterface. Send and receive share m_frame, and
 * m_Timer is replaced with a new executor whenever pending timers must be dropped.
 */
package com.lanrito.wcap.commands.WCICompliantDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class IrPhy {

    private static final int MAX_IR_FRAME_SIZE = 128;
    /**
     * Allows three resends after the first send, so a frame goes out four times in all before
     * RX_TIMEOUT is reported.
     */
    private static final int MAX_NUM_RETRIES = 0x03;

    private static final byte WAKEUP = (byte)0xFF; 
    private static final byte XBOF = (byte)(0xC0);
    private static final byte BOF = 0x49;
    private static final byte DMAP_TDSAP = 0x00;
    private static final byte PD_TDSAP = 0x00;

    public static final int STATUS_RX_SUCCESS = 0;
    public static final int STATUS_RX_TIMEOUT = 1;
    public static final int STATUS_RX_BAD_CRC = 2;

    private OutputStream m_os;
    private int m_retry;
    private State m_state;
    private ByteBuffer m_frame;
    private ScheduledThreadPoolExecutor m_Timer;
    /**
     * Set by write and cleared once a frame has been received, so bytes arriving outside an
     * exchange are ignored.
     */
    boolean m_receive;
    private OnPsduReceiveInterface m_psduReceiver;

    private enum State {
        FRAME_SEARCH, 
        FRAME_PREAMBLE,
        FRAME_DATA
    }  

    public enum Error {

        RX_SUCCESS("Success"),
        RX_TIMEOUT("Timeout"),
        RX_BAD_CRC("Bad Crc");

        private String m_str;

        Error(String str) {
            m_str = str;
        }

        public String getString() {
            return m_str;
        }
    }

    IrPhy(OutputStream os, OnPsduReceiveInterface listener) {
        m_os = os;
        m_retry = 0;
        m_state = State.FRAME_SEARCH;
        m_frame = ByteBuffer.allocate(MAX_IR_FRAME_SIZE);
        m_Timer = new ScheduledThreadPoolExecutor(1);
        m_receive = false;
        m_psduReceiver = listener;
    }

    void wakeup() {
        System.out.println("wakeup");
        try {
            for (int i = 0; i < 1000; i++) {
                System.out.println("wakeup" + i);
                m_os.write(WAKEUP);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }				

        System.out.println("wakeupdone");
    }

    void write(ByteBuffer psduBuffer) {
        System.out.println("write");

        // build up the packet to send
        m_frame.rewind();
        // add preamble
        m_frame.put(XBOF); 
        m_frame.put(XBOF); 
        m_frame.put(XBOF); 
        // add beginning of frame
        m_frame.put(BOF);
        // add dmap tdsap
        m_frame.put(DMAP_TDSAP);
        // add pd tdsap
        m_frame.put(PD_TDSAP); 
        // add psdu
        m_frame.put(psduBuffer.array(), 0, psduBuffer.position());

        // add crc, low byte first
        short crc = Crc.ComputeCRC16(m_frame.array(), 3, m_frame.position()-3);

        // The CRC covers index 3, the BOF, through the end of the PSDU and leaves out the
        // preamble. A 5-byte PSDU gives an 8-byte CRC span and, with two CRC bytes and the
        // postamble, a 14-byte frame.
        m_frame.put((byte)((crc >> 0) & 0xFF));
        m_frame.put((byte)((crc >> 8) & 0xFF));

        // add postamble
        m_frame.put(WAKEUP);

        // send packet over the iphy
        try {
            System.out.println(HexDump.dumpHexString(m_frame.array(), 0, m_frame.position()));
            m_os.write(m_frame.array(), 0, m_frame.position());
            // Resends m_frame unchanged after 1 s, unless onDataReceived cancels this timer when
            // it sees a BOF.
            m_Timer.schedule(m_txTimerRunnable, 1000, TimeUnit.MILLISECONDS);
            System.out.println("Frame send timer started");
            // Resets the resend count and turns on receiving for this exchange.
            m_retry = 0;
            m_receive = true;
            m_state = State.FRAME_SEARCH;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Runnable m_txTimerRunnable = new Runnable() {
        @Override
        public void run() {
            System.out.println("Frame send timer expired");
            // After the third resend, the next expiry reports RX_TIMEOUT with an empty buffer and
            // stops the executor.
            if (m_retry < MAX_NUM_RETRIES) {
                m_retry++;

                try {
                    System.out.println(HexDump.dumpHexString(m_frame.array(), 0, m_frame.position()));

                    m_os.write(m_frame.array(), 0, m_frame.position());
                    m_Timer.schedule(m_txTimerRunnable, 1000, TimeUnit.MILLISECONDS);
                    System.out.println("Frame send timer started = " + m_retry);
                    m_state = State.FRAME_SEARCH;
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }				
            } else {
                m_psduReceiver.onPsduReceive(Error.RX_TIMEOUT, ByteBuffer.allocate(0));
                m_Timer.shutdown();
            }
        }
    };

    void onDataReceived(byte[] buf, int size) {
        System.out.println("onDataReceived, state = " + m_state);

        if (!m_receive) {
            return;
        }

        for (int i = 0; i < size; i++) {
            switch (m_state) {
                case FRAME_SEARCH: {
                    if (XBOF == buf[i]) {
                        m_state = State.FRAME_PREAMBLE;
                    }
                    break;	
                }
                case FRAME_PREAMBLE: {
                    // Any byte other than XBOF or BOF is skipped, and the machine stays in
                    // FRAME_PREAMBLE.
                    if (XBOF == buf[i]) {
                        ; //eat all  XBOFs
                    } else if (BOF == buf[i]) {
                        System.out.println("PSDU detected");
                        // A BOF means the reply has started, so the resend timer is cancelled and
                        // the executor is replaced, which drops every other pending task. This has
                        // to happen before m_frame is overwritten below, because a resend sends
                        // m_frame.
                        m_Timer.remove(m_txTimerRunnable);
                        m_Timer.purge();
                        m_Timer.shutdownNow();
                        m_Timer = new ScheduledThreadPoolExecutor(3);

                        // The received frame is stored from index 0, starting with the BOF, so its
                        // offsets run three lower than in the sent frame.
                        m_frame.rewind();
                        m_frame.put(buf[i]);
                        m_state = State.FRAME_DATA;
                    }
                    break;	
                }
                case FRAME_DATA: {
                    // Bytes beyond the 128-byte capacity are dropped without error.
                    if (m_frame.hasRemaining()) {
                        m_frame.put(buf[i]);
                    }
                    break;	
                }
                default: {
                    System.out.println("invalid state = " + m_state);
                }
            }
        }

        // rx timer is re-started on each received chunk.  This will allow large PSDUs to be handled.
        if ((State.FRAME_DATA == m_state)) {
            // Replacing the executor cancels the earlier silence timer, so the frame is passed on
            // only after 1 s with no new chunk.
            m_Timer.remove(m_rxTimerRunnable);
            m_Timer.purge();
            m_Timer.shutdownNow();
            m_Timer = new ScheduledThreadPoolExecutor(3);
            m_Timer.schedule(m_rxTimerRunnable, 1000, TimeUnit.MILLISECONDS);	
            System.out.println("Frame receive timer started");
        }
    }

    private Runnable m_rxTimerRunnable = new Runnable() {
        @Override
        public void run() {
            System.out.println("Frame receive timer expired");

            // Stops collecting; m_state stays FRAME_DATA until the next write sets it back to
            // FRAME_SEARCH.
            m_receive = false;
            // the next frame's send timer, started by onPsduReceive, runs on a new executor
            m_Timer.shutdown();
            m_Timer = new ScheduledThreadPoolExecutor(3);
            System.out.println(HexDump.dumpHexString(m_frame.array(), 0, m_frame.position()));

            // Six bytes is the shortest frame: BOF, two TDSAP bytes, two CRC bytes and the
            // postamble. The postamble is left out, and the CRC from the BOF through the two
            // received CRC bytes must come out 0, as the sender's appended low-byte-first CRC
            // gives on an intact frame.
            if (m_frame.position() >= 6 && 0 == Crc.ComputeCRC16(m_frame.array(), 0, m_frame.position()-1)) {

                // Skips the BOF and both TDSAP bytes and drops the CRC and postamble, so an
                // 11-byte frame gives a 5-byte PSDU. The buffer's position starts at 3, where
                // AslPsdu.deserialize begins reading.
                ByteBuffer psduBuffer = ByteBuffer.wrap(m_frame.array(), 3, m_frame.position()-6);
                m_psduReceiver.onPsduReceive(Error.RX_SUCCESS, psduBuffer);
            } else {
                m_psduReceiver.onPsduReceive(Error.RX_BAD_CRC, ByteBuffer.allocate(0));
            }
        }
    }; 

    public interface OnPsduReceiveInterface {

        void onPsduReceive(Error error, ByteBuffer psduBuffer);
    }
}
