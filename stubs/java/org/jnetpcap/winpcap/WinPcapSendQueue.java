// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap.winpcap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jnetpcap.PcapHeader;

public class WinPcapSendQueue {
	private final int maxLen;
	private int len = 0;
	private final List<byte[]> frames = new ArrayList<byte[]>();

	WinPcapSendQueue(int maxLen) {
		this.maxLen = maxLen;
	}

	// appends hdr.hdr_len() bytes of data; 0 on success, -1 if it does not fit
	public int queue(PcapHeader hdr, byte[] data) {
		int caplen = hdr.hdr_len();
		if (caplen < 0 || caplen > data.length || len + PcapHeader.sizeof() + caplen > maxLen)
			return -1;
		frames.add(Arrays.copyOf(data, caplen));
		len += PcapHeader.sizeof() + caplen;
		return 0;
	}

	public int getLen() {
		return len;
	}

	public int getMaxLen() {
		return maxLen;
	}

	List<byte[]> frames() {
		return frames;
	}
}
