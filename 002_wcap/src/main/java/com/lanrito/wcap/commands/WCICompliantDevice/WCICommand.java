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
	private static final byte SFC_SUCCESS =0;

	protected static final int MAX_BUFFER_SIZE = 128;
	
	protected IrPhy m_irPhy;
	protected ScheduledThreadPoolExecutor m_Timer;
	
	protected byte m_requestId;
	
	private OutputStream os;
	private InputStream is;

	protected ReadThread m_readThread;
	
	protected Object done;
	protected ArrayList<Object> results;

	public WCICommand(SerialPort m_port) throws PortNotOpenException {
		
		m_Timer = new ScheduledThreadPoolExecutor(3);
		m_requestId = 0;

		
		done = null;
		results = new ArrayList<Object>();
		
		os = null;
		is = null;
		
		try {
			if (null == m_port) {
				throw new PortNotOpenException();
			}
			os = m_port.getOutputStream();
			is = m_port.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		m_irPhy = new IrPhy(os, this);
		m_readThread = new ReadThread();
		m_readThread.start();
	
	}
	
	//returns the completion status set by the process method
	@Override
	public Object execute() throws WCAPException {
		
		process();
		
		Long TimeStamp = System.currentTimeMillis();
		Long TimeNow = System.currentTimeMillis();
		
		//wait for the process method to say there is no more to do.
		
		while ((done == null) && ((TimeNow - TimeStamp) < 100000)) {
			TimeNow = System.currentTimeMillis();
		}
		if (done == null) {
			throw new UnexpectedResponseException("Timeout waiting for completetion.");
		}
		
		return done;
		
		
	}


	protected class ReadThread extends Thread {
		@Override
		public void run() {
			super.run();
			System.out.println("run");
			while(!isInterrupted()) {
				try {
					byte[] Data = new byte[MAX_BUFFER_SIZE];
					int NumBytesRead = is.read(Data);
					if (NumBytesRead > 0) {
						onDataReceived(Data, NumBytesRead);
					}
				} catch (IOException e) {
					e.printStackTrace();
					break;
				}

			}
		}

		private void onDataReceived(byte[] buffer, int size) {
			//hand the bytes to the IR PHY receive state machine, which assembles them into PSDUs
			m_irPhy.onDataReceived(buffer, size);
		}

	}
	
	abstract void process();
	
	protected Runnable m_packetSendDelayRunnable = new Runnable() {
		@Override
		public void run() {
			System.out.println("Packet-delay-after-wakeup send timer expired");
			process();
		}
	};
	
	@Override
	public void onPsduReceive(IrPhy.Error code, ByteBuffer buffer) {
		if (IrPhy.Error.RX_SUCCESS == code) {
			System.out.println("On Psdu Receive");
			AslPsdu psdu = new AslPsdu();
			psdu.deserialize(buffer);
			if (m_requestId != psdu.m_id) {
				System.out.println("Unsolicited repsonse, id = " + psdu.m_id);
				return;
			} 

			System.out.println("On Psdu Receive check for sucess");
			if (psdu.m_sfc == SFC_SUCCESS) 
			{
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
				done = "notOK";//let the caller know process ended with an error
				m_readThread.interrupt();
			}
		} else {//Error occured, do not continue
			done = "notOK";
			m_Timer.shutdown();
			m_readThread.interrupt();
		}
	}

	

}
