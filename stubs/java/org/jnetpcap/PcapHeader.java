// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap;

public class PcapHeader {
	private final int caplen;

	public PcapHeader(int caplen, int wirelen) {
		this.caplen = caplen;
	}

	// size of a pcap_pkthdr as stored in a WinPcap send queue
	public static int sizeof() {
		return 16;
	}

	// captured length of the packet that follows the header
	public int hdr_len() {
		return caplen;
	}
}
