// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap.packet;

import org.jnetpcap.protocol.network.Arp;

public class PcapPacket {
	private final byte[] data;

	public PcapPacket(byte[] data) {
		this.data = data;
	}

	// true if this is an Ethernet frame carrying an Ethernet/IPv4 ARP message; binds arp to this packet
	public boolean hasHeader(Arp arp) {
		if (data.length < 42 || data[12] != 0x08 || data[13] != 0x06)
			return false;
		if (data[14] != 0x00 || data[15] != 0x01 || data[16] != 0x08 || data[17] != 0x00 || data[18] != 6 || data[19] != 4)
			return false;
		arp.bind(this);
		return true;
	}

	// bytes at an offset from the start of the frame
	public byte[] getByteArray(int index, int size) {
		if (index < 0 || size < 0 || index + size > data.length)
			throw new IndexOutOfBoundsException("offset " + index + " size " + size + " in " + data.length + " bytes");
		byte[] b = new byte[size];
		System.arraycopy(data, index, b, 0, size);
		return b;
	}
}
