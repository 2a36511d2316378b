// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap.winpcap;

import java.util.List;

import org.jnetpcap.PcapHeader;
import org.jnetpcap.PcapIf;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.packet.PcapPacketHandler;
import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.PcapNetworkInterface.PromiscuousMode;
import org.pcap4j.core.Pcaps;
import org.pcap4j.core.RawPacketListener;

public class WinPcap {
	private static final int OPENFLAG_PROMISCUOUS = 1;

	private final PcapHandle capture;
	// a second handle sends, so that capture sees the sent frames as WinPcap does (Linux does not loop a socket's own frames back to it)
	private final PcapHandle sender;

	private WinPcap(PcapHandle capture, PcapHandle sender) {
		this.capture = capture;
		this.sender = sender;
	}

	// true when libpcap can be loaded
	public static boolean isSupported() {
		try {
			return Pcaps.libVersion() != null;
		} catch (LinkageError e) {
			return false;
		}
	}

	// lists local devices (source and auth are ignored); 0 on success, -1 on error with the message in errbuf
	public static int findAllDevsEx(String source, Object auth, List<PcapIf> alldevs, StringBuilder errbuf) {
		try {
			for (PcapNetworkInterface nif : Pcaps.findAllDevs())
				alldevs.add(new PcapIf(nif));
			return 0;
		} catch (PcapNativeException | LinkageError e) {
			errbuf.setLength(0);
			errbuf.append(e.getMessage());
			return -1;
		}
	}

	// null on error with the message in errbuf
	public static WinPcap openLive(String device, int snaplen, int flags, int timeout, StringBuilder errbuf) {
		PcapHandle capture = null;
		try {
			PromiscuousMode mode = (flags & OPENFLAG_PROMISCUOUS) != 0 ? PromiscuousMode.PROMISCUOUS : PromiscuousMode.NONPROMISCUOUS;
			capture = new PcapHandle.Builder(device).snaplen(snaplen).promiscuousMode(mode).timeoutMillis(timeout).build();
			PcapHandle sender = new PcapHandle.Builder(device).snaplen(snaplen).promiscuousMode(mode).timeoutMillis(timeout).build();
			return new WinPcap(capture, sender);
		} catch (PcapNativeException | LinkageError e) {
			if (capture != null)
				capture.close();
			errbuf.setLength(0);
			errbuf.append(e.getMessage());
			return null;
		}
	}

	public static WinPcapSendQueue sendQueueAlloc(int memsize) {
		return new WinPcapSendQueue(memsize);
	}

	// sends the queued frames (sync is ignored); returns the queue bytes sent, less than queue.getLen() on error
	public int sendQueueTransmit(WinPcapSendQueue queue, int sync) {
		int sent = 0;
		for (byte[] frame : queue.frames()) {
			try {
				sender.sendPacket(frame);
			} catch (PcapNativeException | NotOpenException e) {
				break;
			}
			sent += PcapHeader.sizeof() + frame.length;
		}
		return sent;
	}

	// 0 when cnt packets were handled, -2 after breakloop, -1 on error
	public <T> int loop(int cnt, final PcapPacketHandler<T> handler, final T user) {
		try {
			capture.loop(cnt, new RawPacketListener() {
				public void gotPacket(byte[] packet) {
					handler.nextPacket(new PcapPacket(packet), user);
				}
			});
			return 0;
		} catch (InterruptedException e) {
			return -2;
		} catch (PcapNativeException | NotOpenException e) {
			return -1;
		}
	}

	public void breakloop() {
		try {
			capture.breakLoop();
		} catch (NotOpenException e) { }
	}

	public void close() {
		capture.close();
		sender.close();
	}
}
