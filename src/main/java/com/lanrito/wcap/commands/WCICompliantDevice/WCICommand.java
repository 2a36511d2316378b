/*
 * Base for commands that take a device through a run of IR request and reply exchanges. The
 * constructor gets the port's streams and wires an IrPhy to them. execute starts the reader
 * thread, runs the subclass's first process step, then waits for done to be set. Replies arrive in
 * onPsduReceive, which either stores the value and calls process for the next step, or sets done
 * to "notOK" and stops the timers and reader. process, the reader thread, m_Timer tasks and IrPhy
 * timer threads all share m_requestId, results and done.
 */
package com.lanrito.wcap.commands.WCICompliantDevice;

import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnexpectedResponseException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public abstract class WCICommand implements Command, IrPhy.OnPsduReceiveInterface {

    private static final byte SFC_SUCCESS = 0x00;
    protected static final int MAX_BUFFER_SIZE = 128;

    protected IrPhy m_irPhy;
    protected ScheduledThreadPoolExecutor m_Timer = new ScheduledThreadPoolExecutor(3);
    /**
     * Each request pre-increments this, so the first request carries id 1; onPsduReceive accepts
     * only a reply carrying the latest id.
     */
    protected byte m_requestId = 0;
    private OutputStream os;
    private InputStream is;
	protected ReadThread m_readThread;
	/**
	 * Volatile because it is set on timer threads and polled by the thread running execute.
	 */
	protected volatile Object done = null;	
    protected ArrayList<Object> results = new ArrayList<>();

    abstract void process();

    public WCICommand(SerialPort port) throws PortNotOpenException {

		try {	
			if (port == null) {
				throw new PortNotOpenException();
			} else {				
				this.os = port.getOutputStream();
				this.is = port.getInputStream();
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new PortNotOpenException();
		}

		m_irPhy = new IrPhy(os, this);

        m_readThread = new ReadThread();
    }

    //returns the completion status set by the process method
    @Override
    public Object execute() throws WCAPException {

        m_readThread.start();
        this.process();
		// Busy-waits up to 100 000 ms for a final state or a failure to set done. On timeout the
		// reader is stopped and UnexpectedResponseException is thrown.
		Long TimeStamp = System.currentTimeMillis();
		Long TimeNow = System.currentTimeMillis();
		//wait for the process method to say there is no more to do.
		while (done == null && (TimeNow - TimeStamp < 100000)) {
			TimeNow = System.currentTimeMillis();
		}
		if (done == null) {
			m_readThread.interrupt();
			throw new UnexpectedResponseException("Timeout waiting for completetion.");
		}
        return done;
    }

	protected class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
            System.out.println("run");
			while (!isInterrupted()) {
				int size;
				try {
					// read only what has come, so that an interrupt ends the thread
					if (is.available() == 0) {
						Thread.sleep(10);
						continue;
					}
					// Each pass reads up to 128 bytes into a fresh buffer and passes on only the
					// count actually read.
					byte[] buffer = new byte[MAX_BUFFER_SIZE];
					size = is.read(buffer);
					if (size > 0) {
						onDataReceived(buffer, size);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} catch (InterruptedException e) {
					return;
				}
			}
		}

        private void onDataReceived(byte[] buffer, int size) {
            //hand the bytes to the IR PHY receive state machine, which assembles them into PSDUs
            m_irPhy.onDataReceived(buffer, size);
        }
	}

    protected Runnable m_packetSendDelayRunnable = new Runnable() {
        @Override
        public void run() {
            System.out.println("Packet-delay-after-wakeup send timer expired");
            // Runs the next process step on the m_Timer thread after the post-wake-up delay that a
            // subclass schedules.
            WCICommand.this.process();
        }
    };

    @Override
    public void onPsduReceive(IrPhy.Error error, ByteBuffer psduBuffer) {

        if (IrPhy.Error.RX_SUCCESS == error) {
			System.out.println("On Psdu Receive");
            AslPsdu psdu = new AslPsdu();
            psdu.deserialize(psduBuffer);

            // A reply whose id differs from the latest request is ignored; the command neither
            // advances nor ends.
            if (m_requestId != psdu.m_id) {
                System.out.println("Unsolicited repsonse, id = " + psdu.m_id);
                return;
            }
			System.out.println("On Psdu Receive check for sucess");

            if (SFC_SUCCESS == psdu.m_sfc) {
                // Write replies carry no value and add nothing; read and execute replies add their
                // value in arrival order.
                if (psdu.m_value != null) {
                    results.add(psdu.m_value);
                    System.out.println(HexDump.toHexString(psdu.m_value));
                }
				System.out.println("On Psdu Receive check for sucess - true");
                process();

            } else {
				System.out.println("On Psdu Receive check for sucess - false");
				//Stop all timers and action and do not continue
				m_Timer.shutdown();
                done = "notOK";	
				m_readThread.interrupt();
			}
        } else {
			//Error occured, do not continue
			done = "notOK";
			m_Timer.shutdown();
			m_readThread.interrupt();
		}
    }
}
