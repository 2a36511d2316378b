/*
 * Performs an ARP sweep of an IPv4 address range from one local network interface and reports each
 * host that answers as a JSON-RPC response. The constructor validates the parameters, finds the
 * interface whose name contains nameNIC and which holds ipAddress, takes its MAC address, and
 * opens it for live capture. run starts the inner reader thread, then packs one broadcast ARP
 * request per address, skipping the interface's own, into WinPcap send queues while reporting
 * progress percentages. The reader writes out replies addressed to this interface until it
 * captures an ARP request from its own IP to its own IP, which run sends after a 3-second wait; it
 * then closes the capture and writes the device count. finish stops both threads early.
 */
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
	/**
	 * Send-queue capacity in bytes; 77824 is 76 × 1024.
	 */
	private static final int QUEUESIZE = 77824;
	/**
	 * Opcodes compared against bytes 20–21 of each ARP frame.
	 */
	private static final byte[] ARPREPLY = new byte[] { 0x00, 0x02 };
	private static final byte[] ARPREQUEST = new byte[] { 0x00, 0x01 };
	/**
	 * The first three MAC bytes a replying host must have to be reported when filterGE is set.
	 */
	private static final byte[] GEDEVICE = new byte[] { 0x00, 0x06, 0x3d };
	
	/**
	 * Incremented and read only on the reader thread, which writes the final count.
	 */
	private int deviceCnt = 0;
	/**
	 * Set true by run, and cleared by finish or by the reader on its stop packet; volatile so the
	 * sending loop in run sees either change.
	 */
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
	
	public FingToolThread(JsonRpcRequest request, OutputStreamWriter writer) throws WCAPException {
		if (!WinPcap.isSupported())
			throw new UnknownErrorException("No WinPcap Support");
		
		this.writer = writer;
		// Created here but started only in run, after pcap has been opened.
		this.reader = new ReadPacketThread();
		
		String ipAddress = new String();
		String startAddress = new String();
		String endAddress = new String();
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
		
		try {
			// Octets above 127 become negative bytes through the cast (200 gives -56), but the bit
			// pattern is unchanged, so comparisons and packet fields are unaffected.
			srcIPAddr = parseIPaddress(ipAddress);
			startIPAddr = parseIPaddress(startAddress);
			endIPAddr = parseIPaddress(endAddress);
		} catch (NumberFormatException e) {
			throw new UnknownErrorException("Invalid IP Address");
		}
		
		// Compares the addresses as unsigned 32-bit numbers, so an end address below the start
		// address is rejected.
		if (!withinIPRange(startIPAddr, endIPAddr))
			throw new UnknownErrorException("Invalid IP Address Range");
		
		// find all the NIC devices
		List<PcapIf> alldevs = new ArrayList<PcapIf>();
		StringBuilder errbuf = new StringBuilder();
		// A result of -1 signals failure with the reason in errbuf; an empty list is treated the
		// same way.
		int r = WinPcap.findAllDevsEx("rpcap://", null, alldevs, errbuf);
		if(r == -1 || alldevs.isEmpty()){
			throw new UnknownErrorException("Unable to find NIC devices");
		}
		
		String device = new String();
		for(int i=0; i<alldevs.size(); i++){
			System.out.println(alldevs.get(i).getName());
			// An interface qualifies only if its name contains nameNIC and one of its addresses
			// equals ipAddress byte for byte; the break leaves only the inner loop, so a later
			// matching interface overwrites device and srcHWAddr.
			if(alldevs.get(i).getName().contains(nameNIC)) {
				List<PcapAddr> lstIpAddr = alldevs.get(i).getAddresses();
				for(int j=0; j<lstIpAddr.size(); j++) {
					if(Arrays.equals(lstIpAddr.get(j).getAddr().getData(), srcIPAddr)) {
						try {
							device = alldevs.get(i).getName();
							srcHWAddr = alldevs.get(i).getHardwareAddress();
							break;
						} catch (IOException e) {
							throw new UnknownErrorException("Unable to acquire MAC address");
						}
					}
				}
			}	
		}
		
		if(device.length() == 0){
			throw new UnknownErrorException("Unable to find NIC device");
		}
		
		// A 64 KiB snap length keeps whole frames; with promiscuous mode off, the interface still
		// receives replies sent to its own MAC; timeout is the read timeout in ms.
		int snaplen = 64 * 1024;			// Capture all packets, no truncation
		int flags = 0; // non-promiscuous mode
		int timeout = 10 * 1000;           // 10 seconds in ms
		pcap = WinPcap.openLive(device, snaplen, flags, timeout, errbuf);
		if (pcap == null)
			throw new UnknownErrorException("Unable to open NIC device");
	}
	
	public void run() {	
		isRunning = true;
		reader.start();
		
		// Each queued frame has captured and wire length 60; packetSize adds the header size so
		// the queue-full test below counts everything queue() adds.
		PcapHeader hdr = new PcapHeader(60, 60);
		int packetSize = PcapHeader.sizeof() + hdr.hdr_len();
		// countAddr is end minus start, so a one-address range gives 0, which is raised to 1 to
		// keep the progress division valid.
		int totcnt = countAddr(startIPAddr, endIPAddr);
		// for div zero
		if (totcnt == 0)
			totcnt = 1;
		// ipAddr is the same array as startIPAddr, and nextAddr increments it in place; packet is
		// also reused, with only its target IP rewritten for each address.
		byte[] ipAddr = startIPAddr;
		byte[] packet = createARPPacket();
		
		int cnt = 0;
		int lastpct = 0;
		
		try {
			WinPcapSendQueue queue = WinPcap.sendQueueAlloc(QUEUESIZE); // 76k
			while (withinIPRange(ipAddr, endIPAddr) && isRunning) {
				// report progress
				if (lastpct != (cnt * 100) / totcnt) {
					lastpct = (cnt * 100) / totcnt;
					write(String.valueOf(lastpct) + "%");
				}
				// don't scan interface
				if (!Arrays.equals(ipAddr, srcIPAddr)) {
					// Insert into the queue
					packet = populateARPPacket(packet, ipAddr);
					
					// send Queue get length to check
					if (packetSize + queue.getLen() >= queue.getMaxLen()) {
						sendQueue(queue);
						queue = WinPcap.sendQueueAlloc(QUEUESIZE);
					}
					queue.queue(hdr, packet);
				}
				ipAddr = nextAddr(ipAddr);
				cnt++;
			}
			
			// check if thread was stopped prematurely
			if (isRunning) {
				// flush queue
				sendQueue(queue);
				
				// The pause gives hosts time to answer before the stop packet goes out; if finish
				// ran during the sweep, isRunning is false and no stop packet is sent, since
				// finish has already broken the capture loop.
				try {
					// wait for incoming packets
					Thread.sleep(3000);
					
					// send an ARP request for our own address so the reader thread stops
					queue = WinPcap.sendQueueAlloc(QUEUESIZE);
					packet = populateARPPacket(packet, srcIPAddr);
					queue.queue(hdr, packet);
					sendQueue(queue);
				} catch (InterruptedException e) { }
			}
		} catch (IOException e) {
			// A failed transmit stops the scan the same way an outside call to finish does.
			finish();
		}
	}
	
	/**
	 * Only the first call clears the flag and breaks the capture loop; callers then wait for the
	 * reader to close the capture and write its count.
	 */
	public void finish() {
		if (isRunning) {
			isRunning = false;
			pcap.breakloop();
		}
		try {
			// the reader calls this too, when its write fails, and cannot wait for itself
			if (Thread.currentThread() != reader)
				reader.join();
		} catch (InterruptedException e) { }
	}
	
	/**
	 * Frame offsets: the Ethernet header takes 0–13 and the ARP fields start at 14; the target IP
	 * at 38–41 is the only part populateARPPacket changes, so one array serves the whole sweep.
	 */
	private byte[] createARPPacket() {
		byte[] packet = new byte[60];
		Arrays.fill(packet, 0, 6, (byte) 0xff);				// broadcast dst mac address
		System.arraycopy(srcHWAddr, 0, packet, 6, 6);        // src mac address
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
		Arrays.fill(packet, 32, 60, (byte) 0x00);
		return packet;
	}
	
	/**
	 * Writes the target IP into bytes 38–41 in place and returns the same array.
	 */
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
		ipAddr[3]++;
		if (ipAddr[3] == 0x00)
			ipAddr[2]++;
		if (ipAddr[3] == 0x00 && ipAddr[2] == 0x00)
			ipAddr[1]++;
		if (ipAddr[3] == 0x00 && ipAddr[2] == 0x00 && ipAddr[1] == 0x00)
			ipAddr[0]++;
		return ipAddr;
	}
	
	/**
	 * ByteBuffer reads big-endian, so the four bytes form the address as one int; the unsigned
	 * comparison keeps 200.x.x.x above 10.x.x.x even though its int is negative.
	 */
	private boolean withinIPRange(byte[] ipAddr, byte[] endAddr) {
		int ip = ByteBuffer.wrap(ipAddr).getInt();
		int end = ByteBuffer.wrap(endAddr).getInt();
		return Integer.compareUnsigned(ip, end) <= 0;
	}
	
	private int countAddr(byte[] startAddr, byte[] endAddr) {
		int end = ByteBuffer.wrap(endAddr).getInt();
		int start = ByteBuffer.wrap(startAddr).getInt();
		return end - start;
	}
	
	/**
	 * The transmit call returns the number of bytes sent; any count short of the queue's length is
	 * reported as an IOException.
	 */
	private void sendQueue(WinPcapSendQueue queue) throws IOException {
		int r = pcap.sendQueueTransmit(queue, 1);
		if (r != queue.getLen())
			throw new IOException("Unable to send ARP requests");
	}
	
	/**
	 * A failed write stops the scan through finish; when this runs on the reader thread, finish
	 * skips the join.
	 */
	private void write(String text) {
		try {
			writer.write(new JsonRpcResponse(jsonRpcId, text).toString() + "\r\n");
			writer.flush();
		} catch (IOException e) {
			finish();
		}
	}
	
	/**
	 * Appends each byte as two uppercase hex digits or as an unsigned decimal, followed by delim,
	 * then drops the last character to remove a one-character trailing delimiter: {0x00,0x06,0x3d}
	 * with ":" gives "00:06:3D".
	 */
	private String convertBytes(byte[] bytes, String delim, boolean hex) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (hex)
				sb.append(String.format("%02X", bytes[i]) + delim);
			else
				sb.append(String.format("%d", (bytes[i] & 0xFF)) + delim);
		}
		sb.setLength(sb.length() - 1);
	    return sb.toString();
	}
	
	/**
	 * True when the first three bytes equal GEDEVICE.
	 */
	private boolean checkForGEOUI(byte[] hwAddr) {
		return hwAddr[0] == GEDEVICE[0]
			&& hwAddr[1] == GEDEVICE[1]
			&& hwAddr[2] == GEDEVICE[2];
	}
	
	/**
	 * Runs the capture loop on its own thread so replies are read while run is still sending.
	 */
	private class ReadPacketThread extends Thread {
		ReadPacketThread() { }
		
		public void run() {
			PcapPacketHandler<String> jpacketHandler = new PcapPacketHandler<String>() {
				Arp arp = new org.jnetpcap.protocol.network.Arp();
				
				public void nextPacket(PcapPacket packet, String user) {
					if (packet.hasHeader(arp)) {
						// Fields are read at raw frame offsets, the same layout createARPPacket
						// writes: opcode at 20, sender MAC at 22, sender IP at 28, target MAC at
						// 32, target IP at 38.
						byte[] opcode = arp.getPacket().getByteArray(20, 2);
						byte[] srcHW = arp.getPacket().getByteArray(22, 6);
						byte[] srcIP = arp.getPacket().getByteArray(28, 4);
						byte[] dstHW = arp.getPacket().getByteArray(32, 6);
						byte[] dstIP = arp.getPacket().getByteArray(38, 4);
						
						// Only replies addressed to this interface's MAC and IP are counted.
						if (Arrays.equals(opcode, ARPREPLY) && Arrays.equals(dstHW, srcHWAddr) && Arrays.equals(dstIP, srcIPAddr)) {
							// check for GE OUI
							if (!filterGE || checkForGEOUI(srcHW)) {
								// packet belongs here, write it out
								String resp = convertBytes(srcHW, ":", true) + " found at " + convertBytes(srcIP, ".", false);
								write(resp);
								deviceCnt++;
							}
						}
						// Matches the stop packet run sends after its wait, an ARP request from
						// our IP to our IP; once it is captured, the loop ends.
						if (Arrays.equals(opcode, ARPREQUEST) && Arrays.equals(dstIP, srcIPAddr) && Arrays.equals(srcIP, srcIPAddr)) {
							isRunning = false;
							pcap.breakloop();
						}
					}	
				}
			};
			
			// A count of -1 loops until breakloop is called, either by finish or by the handler
			// above; only then is the capture closed and the summary written.
			pcap.loop(-1, jpacketHandler, "jNetPcap");
			pcap.close();
			// count devices and send message terminated by end-of-transmission (0x0004)
			if (deviceCnt == 1)
				write("Fing found " + String.valueOf(deviceCnt) + " device" + Character.toString((char)4));
			else
				write("Fing found " + String.valueOf(deviceCnt) + " devices" + Character.toString((char)4));
		}
	}
}
