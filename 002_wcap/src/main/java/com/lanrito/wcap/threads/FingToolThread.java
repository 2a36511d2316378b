package com.lanrito.wcap.threads;

import com.lanrito.wcap.JsonRpcRequest;
import com.lanrito.wcap.JsonRpcResponse;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jnetpcap.PcapAddr;
import org.jnetpcap.PcapHeader;
import org.jnetpcap.PcapIf;
import org.jnetpcap.packet.PcapPacket;
import org.jnetpcap.packet.PcapPacketHandler;
import org.jnetpcap.protocol.network.Arp;
import org.jnetpcap.winpcap.WinPcap;
import org.jnetpcap.winpcap.WinPcapSendQueue;

public class FingToolThread extends Thread {

	private static final int QUEUESIZE = 76 * 1024;

	private static final byte[] ARPREPLY = { 0, 2 };

	private static final byte[] ARPREQUEST = { 0, 1 };

	private static final byte[] GEDEVICE = { 0, 6, 0x3d };

	private int deviceCnt = 0;

	private volatile boolean isRunning;

	private OutputStreamWriter writer;

	private String jsonRpcId;

	private String nameNIC;

	private boolean filterGE = false;

	private byte[] srcHWAddr = new byte[6];

	private byte[] srcIPAddr = new byte[4];

	private byte[] startIPAddr = new byte[4];

	private byte[] endIPAddr = new byte[4];

	private WinPcap pcap;

	private ReadPacketThread reader;

	public FingToolThread(JsonRpcRequest request, OutputStreamWriter writer)
			throws WCAPException {
		// Make sure WinPcap is installed or accessible
		if (!WinPcap.isSupported()) {
			throw new UnknownErrorException("No WinPcap Support");
		}

		// set internal writer
		this.writer = writer;

		// create internal reader
		reader = new ReadPacketThread();

		String ipAddress = new String();
		String startAddress = new String();
		String endAddress = new String();

		// parse parameter
		try {
			jsonRpcId = request.getId();
			filterGE = request.getParams().getBoolean("filterGE");
			nameNIC = request.getParams().getString("nameNIC");
			ipAddress = request.getParams().getString("ipAddress");
			startAddress = request.getParams().getString("startAddress");
			endAddress = request.getParams().getString("endAddress");
		} catch (Exception e) {
			throw new UnknownErrorException("Parameter is missing");
		}

		// read addresses
		try {
			srcIPAddr = parseIPaddress(ipAddress);
			startIPAddr = parseIPaddress(startAddress);
			endIPAddr = parseIPaddress(endAddress);
		} catch (NumberFormatException e) {
			throw new UnknownErrorException("Invalid IP Address");
		}

		// check for valid address range
		if (!withinIPRange(startIPAddr, endIPAddr)) {
			throw new UnknownErrorException("Invalid IP Address Range");
		}

		// List devices for capture
		List<PcapIf> alldevs = new ArrayList<>();

		StringBuilder errbuf = new StringBuilder();

		// find all the local devices
		int r = WinPcap.findAllDevsEx("rpcap://", null, alldevs, errbuf);

		// make sure devices are available
		if (r == -1 || alldevs.isEmpty()) {
			throw new UnknownErrorException("Unable to find NIC devices");
		}

		String device = new String();

		// acquire IP address for local device
		for (int i = 0; i < alldevs.size(); i++) {
			System.out.println(alldevs.get(i).getName());

			// check for a match on device names
			if (alldevs.get(i).getName().contains(nameNIC)) {
				List<PcapAddr> lstIpAddr = alldevs.get(i).getAddresses();

				// get IP address
				for (int j = 0; j < lstIpAddr.size(); j++) {

					if (Arrays.equals(lstIpAddr.get(j).getAddr().getData(),
							srcIPAddr)) {
						try {
							device = alldevs.get(i).getName();
							srcHWAddr = alldevs.get(i).getHardwareAddress();
							break;
						} catch (IOException e) {
							throw new UnknownErrorException(
									"Unable to acquire MAC address");
						}

					}

				}

			}
		}

		// make sure NIC was found
		if (device.length() == 0) {
			throw new UnknownErrorException("Unable to find NIC device");
		}

		int snaplen = 64 * 1024; // Capture all packets, no truncation
		int flags = 0; // non-promiscuous mode
		int timeout = 10 * 1000; // 10 seconds in millis
		// open the adapter
		pcap = WinPcap.openLive(device, snaplen, flags, timeout, errbuf);

	}

	public void run() {
		isRunning = true;

		reader.start();

		// set max packet length
		PcapHeader hdr = new PcapHeader(60, 60);

		// set packetsize
		int packetSize = PcapHeader.sizeof() + hdr.hdr_len();

		// Total number of addresses
		int totcnt = countAddr(startIPAddr, endIPAddr);

		// for div zero
		if (totcnt == 0) {
			totcnt = 1;
		}

		// start address
		byte[] ipAddr = startIPAddr;

		// create ARP packet
		byte[] packet = createARPPacket();
		int cnt = 0;
		int lastpct = 0;

		try {
			WinPcapSendQueue queue = WinPcap.sendQueueAlloc(QUEUESIZE);

			while (withinIPRange(ipAddr, endIPAddr) && isRunning) {
				// get % complete
				if (lastpct != (cnt * 100) / totcnt) {
					lastpct = (cnt * 100) / totcnt;
					write(String.valueOf(lastpct) + "%");
				}

				// don't scan interface
				if (Arrays.equals(ipAddr, srcIPAddr)) {
					// increase count
					cnt++;

					// get new address
					ipAddr = nextAddr(ipAddr);

					// go to next address
					continue;
				}

				// get new packet with IP
				packet = populateARPPacket(packet, ipAddr);

				// increment IP address
				ipAddr = nextAddr(ipAddr);

				// Add the packet to the queue
				// check queue size
				if (packetSize + queue.getLen() >= queue.getMaxLen()) {
					// send queue
					sendQueue(queue);

					// reset queue
					queue = WinPcap.sendQueueAlloc(QUEUESIZE);
				}

				// queue packet
				queue.queue(hdr, packet);

				// increase count
				cnt++;

			}

			// check if thread was stopped prematurely
			if (isRunning) {
				// send remaining
				sendQueue(queue);

				// wait for remaining packets to return
				try {
					Thread.sleep(3000);

					// reset queue
					queue = WinPcap.sendQueueAlloc(QUEUESIZE);

					// populate with own address to signal the reader to stop
					packet = populateARPPacket(packet, srcIPAddr);

					// queue packet
					queue.queue(hdr, packet);

					// send loopback packet
					sendQueue(queue);

				} catch (InterruptedException e) {
					// nothing happens
				}
			}

		} catch (IOException e) {
			finish();
		}

	}

	public void finish() {
		// stop thread immediately
		if (isRunning) {
			isRunning = false;
			pcap.breakloop();
		}

		// wait for threads to finish
		try {
			reader.join();
		} catch (InterruptedException e) {
			// thread failed to join
		}
	}

	private byte[] createARPPacket() {
		// Populate the Arrays
		byte[] packet = new byte[60];

		Arrays.fill(packet, 0, 6, (byte) 0xff); // Destination MAC address

		System.arraycopy(srcHWAddr, 0, packet, 6, 6); // SourceMAC address

		packet[12] = 0x08; // ARP ethertype
		packet[13] = 0x06;

		packet[14] = 0x00; // Hardware type (Ethernet = 0x0001)
		packet[15] = 0x01;

		packet[16] = 0x08; // Protocol (IPPROTO_IP = 0x0800)
		packet[17] = 0x00;

		packet[18] = 0x06; // Hardware address length
		packet[19] = 0x04; // IP address length

		System.arraycopy(ARPREQUEST, 0, packet, 20, 2); // ARP request

		System.arraycopy(srcHWAddr, 0, packet, 22, 6); // Source MAC address

		System.arraycopy(srcIPAddr, 0, packet, 28, 4); // Source IP address

		// target MAC, target IP and padding
		Arrays.fill(packet, 32, 60, (byte) 0);

		return packet;
	}

	private byte[] populateARPPacket(byte[] packet, byte[] destIPAddr) {

		System.arraycopy(destIPAddr, 0, packet, 38, 4);

		return packet;
	}

	private byte[] parseIPaddress(String IPAddress) throws NumberFormatException {
		byte[] ipAddr = new byte[4];

		String[] ipQuad = IPAddress.split("\\.");

		ipAddr[0] = (byte) Integer.parseInt(ipQuad[0]);
		ipAddr[1] = (byte) Integer.parseInt(ipQuad[1]);
		ipAddr[2] = (byte) Integer.parseInt(ipQuad[2]);
		ipAddr[3] = (byte) Integer.parseInt(ipQuad[3]);

		return ipAddr;
	}

	private byte[] nextAddr(byte[] ipAddr) {
		// increase least significant octet of IP
		ipAddr[3]++;

		// test for rollover
		if (ipAddr[3] == 0x00)
			ipAddr[2]++;

		// test for rollover
		if ((ipAddr[3] == 0x00) && (ipAddr[2] == 0x00))
			ipAddr[1]++;

		// test for rollover
		if ((ipAddr[3] == 0x00) && (ipAddr[2] == 0x00) && (ipAddr[1] == 0x00))
			ipAddr[0]++;

		return ipAddr;
	}

	private boolean withinIPRange(byte[] ipAddr, byte[] endAddr) {

		if (ByteBuffer.wrap(ipAddr).getInt() <= ByteBuffer.wrap(endAddr)
				.getInt())
			return true;

		return false;
	}

	private int countAddr(byte[] startAddr, byte[] endAddr) {
		return ByteBuffer.wrap(endAddr).getInt()
				- ByteBuffer.wrap(startAddr).getInt();
	}

	private void sendQueue(WinPcapSendQueue queue) throws IOException {
		int r = pcap.sendQueueTransmit(queue, 1);

		if (r != queue.getLen()) {
			throw new IOException("Unable to send ARP requests");
		}

	}

	private void write(String text) {
		String msg = "";

		try {
			msg = new JsonRpcResponse(jsonRpcId, text).toString();
			writer.write(msg + "\r\n");
			writer.flush();
		} catch (IOException e) {
			finish();
		}

	}

	private String convertBytes(byte[] bytes, String delim, boolean hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (hex) {
				sb.append(String.format("%02X", bytes[i]) + delim);
			} else {
				sb.append(String.format("%d", (long) (bytes[i] & 0xFF)) + delim);
			}
		}

		sb.setLength(sb.length() - 1);

		return sb.toString();
	}

	private boolean checkForGEOUI(byte[] hwAddr) {
		if ((hwAddr[0] == GEDEVICE[0]) && (hwAddr[1] == GEDEVICE[1])
				&& (hwAddr[2] == GEDEVICE[2])) {
			return true;
		}

		return false;
	}

	private class ReadPacketThread extends Thread {
		public void run() {
			// Fill in the packet handler
			PcapPacketHandler<String> jpacketHandler = new PcapPacketHandler<String>() {
				Arp arp = new Arp();

				public void nextPacket(PcapPacket packet, String user) {

					// test for arp packet
					if (packet.hasHeader(arp)) {
						byte[] opcode = arp.getPacket().getByteArray(20, 2);
						byte[] srcHW = arp.getPacket().getByteArray(22, 6);
						byte[] srcIP = arp.getPacket().getByteArray(28, 4);
						byte[] dstHW = arp.getPacket().getByteArray(32, 6);
						byte[] dstIP = arp.getPacket().getByteArray(38, 4);

						// check for ARP reply
						if (Arrays.equals(opcode, ARPREPLY)) {
							// test if packet is addressed to this adapter
							if (Arrays.equals(dstHW, srcHWAddr)
									&& Arrays.equals(dstIP, srcIPAddr)) {

								// filter for GE devices
								if ((!filterGE) || checkForGEOUI(srcHW)) {
									String resp = convertBytes(srcHW, ":", true)
											+ " found at "
											+ convertBytes(srcIP, ".", false);

									// report found device
									write(resp);

									deviceCnt++;
								}
							}
						}

						// check for ARP request
						if (Arrays.equals(opcode, ARPREQUEST)
								&& Arrays.equals(dstIP, srcIPAddr)
								&& Arrays.equals(srcIP, srcIPAddr)) {
							isRunning = false;
							pcap.breakloop();
						}

					}

				}
			};

			pcap.loop(-1, jpacketHandler, "jNetPcap");

			// close the adapter
			pcap.close();

			// count devices and send message terminated by end-of-transmission (0x0004)
			if (deviceCnt == 1) {
				write("Fing found " + String.valueOf(deviceCnt) + " device"
						+ Character.toString((char) 0x0004));
			} else {
				write("Fing found " + String.valueOf(deviceCnt) + " devices"
						+ Character.toString((char) 0x0004));
			}
		}

	}

}
