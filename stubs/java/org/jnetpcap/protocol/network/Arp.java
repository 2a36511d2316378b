// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap.protocol.network;

import org.jnetpcap.packet.PcapPacket;

public class Arp {
	private PcapPacket packet;

	public Arp() {
	}

	public void bind(PcapPacket packet) {
		this.packet = packet;
	}

	// the whole frame the header was last found in (offsets count from the Ethernet header)
	public PcapPacket getPacket() {
		return packet;
	}
}
