// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap;

import java.net.InetAddress;

public class PcapAddr {
	private final SockAddr addr;

	public PcapAddr(InetAddress address) {
		this.addr = new SockAddr(address.getAddress());
	}

	public SockAddr getAddr() {
		return addr;
	}

	public static class SockAddr {
		private final byte[] data;

		SockAddr(byte[] data) {
			this.data = data;
		}

		// raw address bytes: 4 for IPv4, 16 for IPv6
		public byte[] getData() {
			return data.clone();
		}
	}
}
