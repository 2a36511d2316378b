// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap.packet;

public interface PcapPacketHandler<T> {
	void nextPacket(PcapPacket packet, T user);
}
