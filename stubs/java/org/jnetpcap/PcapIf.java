// Small replacement for the org.jnetpcap library, written for WCAP's FingToolThread; the work is handed to pcap4j.
package org.jnetpcap;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.List;

import org.pcap4j.core.PcapAddress;
import org.pcap4j.core.PcapNetworkInterface;

public class PcapIf {
	private final String name;
	private final List<PcapAddr> addresses = new ArrayList<PcapAddr>();

	public PcapIf(PcapNetworkInterface nif) {
		this.name = nif.getName();
		for (PcapAddress a : nif.getAddresses()) {
			if (a.getAddress() != null)
				addresses.add(new PcapAddr(a.getAddress()));
		}
	}

	public String getName() {
		return name;
	}

	public List<PcapAddr> getAddresses() {
		return addresses;
	}

	/**
	 * This stub looks up pcap names through java.net, so a name Java does not know throws here,
	 * unlike jnetpcap's native lookup.
	 */
	public byte[] getHardwareAddress() throws IOException {
		NetworkInterface ni = NetworkInterface.getByName(name);
		byte[] mac = (ni == null) ? null : ni.getHardwareAddress();
		if (mac == null)
			throw new IOException("No hardware address for " + name);
		return mac;
	}
}
