/*
 * Loads a reprogramming package from a file URL and, depending on the mode set from the JSON
 * parameters, sends its images to a radio over a serial port, writes them out as S-record files,
 * or reports their versions as an HTML table. execute() first parses the whole package into the
 * image array with loadPackage(), which also fixes pkgType and isNetIO. The selected path then
 * reads that shared state together with imageNum and is2400. Sending uses one of two protocols: a
 * legacy text command with addressed, checksummed packets, or a NetIO exchange of raw blocks
 * acknowledged one by one. Progress and step messages go to the client as JSON-RPC notifications.
 */
package com.lanrito.wcap.commands.emgr;

import com.lanrito.wcap.JsonRpcNotify;
import com.lanrito.wcap.commands.common.Command;
import com.lanrito.wcap.commands.common.CommandHelpers;
import com.lanrito.wcap.exceptions.FileReadException;
import com.lanrito.wcap.exceptions.InvalidParamsException;
import com.lanrito.wcap.exceptions.PortNotOpenException;
import com.lanrito.wcap.exceptions.UnknownErrorException;
import com.lanrito.wcap.exceptions.WCAPException;

import gnu.io.SerialPort;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

/**
 * Holds per-run state in fields, so one instance serves one execute() call. The init, send and
 * extract methods depend on fields set earlier in that call.
 */
public class ReprogramEntraNETCommand implements Command
{
	/**
	 * Kinds of image in a package. getImageType maps the 4-byte type code to one of these, and
	 * some codes map differently depending on pkgType.
	 */
	private enum ImageType
	{
		BOOT, KERNEL, ROOTFS, OIB1, OIB2, TOR900, TOR2400, TOR, MCU, DSP
	};
	/**
	 * Package family, chosen from the first four bytes of the file. It decides file names,
	 * addresses, image counts and which images are sent or exported.
	 */
	private enum PackageType
	{
		EXPFLASH, ENET, ENETREMAP, SHORTLINE, OIBBOOTLOADER
	};
	/**
	 * LOAD programs the device, EXTRACT writes S-record files and VERSION only reports image
	 * versions. The constructor picks one.
	 */
	private enum Mode
	{
		LOAD, EXTRACT, VERSION
	};

	/**
	 * Width of every version field in the package, both in the header table and in each image
	 * header.
	 */
	private final int VERSIONBYTESIZE = 16;
	/**
	 * Data bytes per S-record data line. Also the number of 0xFF padding bytes put in front of a
	 * non-NetIO OIB1 image in EXPFLASH packages.
	 */
	private final int RECORDSIZE = 32;
	/**
	 * Passed to CommandHelpers as the wait for ordinary text commands. CTSTIMEOUT and ACKTIMEOUT
	 * below are the waits for block replies.
	 */
	private final int TIMEOUT = 7000;
	private final int CTSTIMEOUT = 20000;
	private final int ACKTIMEOUT = 20000;
	/**
	 * Four-byte package signatures compared whole by getPackageType. Two signatures each map to
	 * ENET and to SHORTLINE.
	 */
	private final byte[] pkgRemapMagicNum = { 0x03, 0x07, 0x20, 0x04 };
	private final byte[] pkg900MagicNum = { 0x03, 0x07, 0x20, 0x03 };
	private final byte[] pkg2400MagicNum = { 0x05, 0x04, 0x20, 0x04 };
	private final byte[] pkgShortLineMagicNum = { 0x02, 0x13, 0x20, 0x04 };
	private final byte[] pkgShortLine12xMagicNum = { 0x08, 0x01, 0x20, 0x07 };
	private final byte[] pkgOIBBootLoaderMagicNum = { 0x06, 0x02, 0x20, 0x05 };
	/**
	 * Six-byte trailer that, at the very end of an EXPFLASH OIB1 image, selects the NetIO
	 * protocol. It is stripped from the data before sending.
	 */
	private final byte[] netIOMagicNum = { (byte)0xff, (byte)0xa1, (byte)0x84, 0x79, 0x00, 0x01 };

	private SerialPort port;
	private URL fileURL;
	private URL dirURL;
	/**
	 * Prompt patterns from the "prompt" parameter. They are used as regular expressions both to
	 * end command replies and to filter reply lines.
	 */
	private List<String> expectations;
	private OutputStreamWriter clientWriter;
	/**
	 * Defaults to LOAD. showVersion wins over extractDir because it is checked last in the
	 * constructor.
	 */
	private Mode mode;
	private static final boolean NOISY = false;
	/**
	 * Target image slot, 1 or 2. It picks addresses, image codes, file names and which OIB copy is
	 * sent. It stays 0 unless setImageNum or extract mode sets it.
	 */
	private int imageNum = 0;
	/**
	 * True when the radio reports the 2400 band. It decides whether TOR2400 or TOR900 is sent.
	 */
	private boolean is2400;
	/**
	 * Set by loadPackage from the signature, and switched from ENETREMAP to EXPFLASH there when an
	 * OIB image has major version 3 or higher.
	 */
	private PackageType pkgType;
	/**
	 * Set only while loading an EXPFLASH OIB1 image. It selects the NetIO send path and the
	 * one-byte image ids in getAddress.
	 */
	private boolean isNetIO = false;

	/**
	 * Image count read from the package header (one unsigned byte, 0 to 255), which is also the
	 * length of image.
	 */
	private int numImages = 0;
	private Image[] image;

	/**
	 * One parsed image. imgLen is the number of valid bytes and can be smaller than imgData.length
	 * after extraction trims trailing 0xFF bytes.
	 */
	private class Image
	{
		ImageType imgType;
		String imgName;
		int imgLen;
		byte[] imgData;
		byte[] imgVersion;
	}

	public ReprogramEntraNETCommand(SerialPort port, JSONObject parameters, OutputStreamWriter writer) throws WCAPException
	{
		mode = Mode.LOAD;
		this.port = port;
		this.clientWriter = writer;
		JSONArray prompt = parameters.getJSONArray("prompt");
		expectations = new ArrayList<String>();
		for (int i = 0; i < prompt.size(); i++)
		{
			expectations.add(prompt.getString(i));
		}

		String file = parameters.getString("file");
		file = file.trim();
		if (file == null || file.isEmpty() || file.equals("file:///"))
		{
			throw new InvalidParamsException("No file specified");
		}
		if (!file.matches(".+\\.(?i)(mpk|gpk)\\Z"))
		{
			throw new InvalidParamsException("File must have the file extension of .MPK or .GPK");
		}
		try
		{
			this.fileURL = new URL(file);
		}
		catch (MalformedURLException e)
		{
			throw new InvalidParamsException("Bad file URL");
		}

		try
		{
			String dir = parameters.getString("extractDir");
			if (dir != null)
			{
				mode = Mode.EXTRACT;
				try
				{
					this.dirURL = new URL(dir);
				}
				catch (MalformedURLException e)
				{
					throw new InvalidParamsException("Bad dir URL");
				}
			}
		}
		catch (JSONException e)
		{
			// extract parameter not present
		}
		
		try
		{
			boolean showVersion = parameters.getBoolean("showVersion");
			if (showVersion)
				mode = Mode.VERSION;
		}
		catch (JSONException e)
		{
			// version parameter not present
		}
	}

	/**
	 * Opens the package, parses it fully, then dispatches on mode. Stream failures become
	 * FileReadException; I/O, timeout and number-parse failures during the work become
	 * UnknownErrorException. The package stream is closed in every case once it has been opened.
	 */
	@Override
	public Object execute() throws WCAPException
	{
		if (port == null)
		{
			throw new PortNotOpenException();
		}
		InputStream fileStream = null;
		OutputStream out;
		try
		{
			out = port.getOutputStream();
			out.flush();
			fileStream = this.fileURL.openStream();
		}
		catch (IOException e)
		{
			throw new FileReadException(e.getLocalizedMessage());
		}
		try
		{
			// Must run before the switch: every mode reads image, numImages and pkgType, and the
			// load path also reads isNetIO.
			loadPackage(fileStream);
			switch (mode)
			{
				case LOAD:
					try
					{
						// The init step must come before sending because it sets imageNum and
						// is2400, which allowImageSend and getAddress read for every image.
						if (isNetIO) 
						{
							initReprogNetIO();
							sendImagesNetIO();
						}
						else
						{
							initReprogLegacy();
							sendImagesLegacy();
						}
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					break;
					
				// Files are written once per slot because names and addresses depend on imageNum.
				// The OIB bootloader uses a fixed name and the same address in both slots, so it
				// is written once.
				case EXTRACT:
					imageNum = 1;
					extractToFiles();
					if (pkgType != PackageType.OIBBOOTLOADER) {
						imageNum = 2;
						extractToFiles();
					}
					break;
					
				// Builds one table row per image from its name and its trimmed 16-byte version
				// text.
				case VERSION:
					String version = new String("<table>");
					for (int i=0; i<numImages; i++) {
						version += "<tr><td>"+this.image[i].imgName
								+"</td><td>"+(new String(this.image[i].imgVersion)).trim()+"</td></tr>";
					}
					updateStep(version+"</table>");
					break;
			}
		}
		catch (IOException e)
		{
			throw new UnknownErrorException(e.getLocalizedMessage());
		}
		catch (TimeoutException e)
		{
			throw new UnknownErrorException("Timeout encountered");
		}
		catch (NumberFormatException e)
		{
			throw new UnknownErrorException("Unknown error");
		}
		finally
		{
			try
			{
				fileStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return "OK";
	}

	/**
	 * The radio reports the slot it is running from, and programming targets the other one: 1
	 * gives 2, and 2 gives 1. Any other value leaves imageNum unchanged.
	 */
	private void setImageNum(int imgNum)
	{
		if (imgNum == 1)
		{
			imageNum = 2;
		}
		else if (imgNum == 2)
		{
			imageNum = 1;
		}
	}
	
	/**
	 * Builds the output path from the extract directory, replacing "%" with imageNum. For example,
	 * an OIB1 image in slot 2 under directory "/out" gives "/out/oibapp2.s28".
	 */
	private String getImageFileName(ImageType imgType) {
		String fileName = dirURL.getPath() + '/';
		switch (pkgType) {		
			case ENETREMAP:
			case EXPFLASH:
				switch (imgType) {
					case OIB1:
					case OIB2:
						fileName += "oibapp%.s28";
						break;
					case TOR900:
						fileName += "oibtor%_900.s28";
						break;
					case TOR2400:
						fileName += "oibtor%_2400.s28";
						break;
				}
				break;
			case ENET:
				switch (imgType) {
					case OIB1:
					case OIB2:
						fileName += "oibapp%.s28";
						break;
					case TOR:
						fileName += "oibtor%.s28";
						break;
				}				
				break;
			case SHORTLINE:
				switch (imgType) {
					case OIB1:
					case OIB2:
						fileName += "oibapp%.s28";
						break;
					case MCU:
						fileName += "oibmcu%.s28";
						break;
					case DSP:
						fileName += "oibdsp%.s28";
						break;
				}				
				break;
			case OIBBOOTLOADER:
				fileName += "oibboot.s28";
				break;
				
		}
		// Image types not listed for the package type get only the directory path.
		return fileName.replace("%", String.valueOf(imageNum));
	}
	
	/**
	 * Gives the name used in the PROGRAM VERIFY command, for example TOR with imageNum 1 gives
	 * "TOR1". KERNEL and ROOTFS give an empty string.
	 */
	private String getImageCode(ImageType imgType) {
		String codeName = "";
		
		switch (imgType) {
			case OIB1:
			case OIB2:
				codeName = "APP"+String.valueOf(imageNum);
				break;
			case TOR900:
			case TOR2400:
			case TOR:
				codeName = "TOR"+String.valueOf(imageNum);
				break;
			case MCU:
				codeName = "MCU"+String.valueOf(imageNum);
				break;
			case DSP:
				codeName = "DSP"+String.valueOf(imageNum);
				break;
			case BOOT:
				codeName = "BOOT";
		}
		return codeName;
	}
	
	/**
	 * Reads the 4-byte type code as a big-endian int. Codes 5 and 6 depend on pkgType, and codes
	 * with no mapping give null, which leaves that image with null data in loadPackage.
	 */
	private ImageType getImageType(byte[] type) {
		switch (ByteBuffer.wrap(type).getInt()) {
			case 0:
				return ImageType.BOOT;
			case 1:
				return ImageType.KERNEL;
			case 2:
				return ImageType.ROOTFS;
			case 3:
				return ImageType.OIB1;
			case 4:
				return ImageType.OIB2;
			case 5:
				switch (pkgType) {
					case ENETREMAP:
					case EXPFLASH:
						return ImageType.TOR900;
					case ENET:
						return ImageType.TOR;
					case SHORTLINE:
						return ImageType.MCU;
				}				
			case 6:
				switch (pkgType) {
					case ENETREMAP:
					case EXPFLASH:
						return ImageType.TOR2400;
					case SHORTLINE:
						return ImageType.DSP;
				}				
		}
		return null;
	}
	
	/**
	 * Uses the same type codes as getImageType to produce display names for version tables and
	 * checksum error messages.
	 */
	private String getImageName(byte[] type) {
		switch (ByteBuffer.wrap(type).getInt()) {
			case 0:
				switch (pkgType) {
					case OIBBOOTLOADER:
						return "OIB Bootloader";
					default:
						return "AP Bootloader";
				}				
			case 1:
				return "AP Kernel";
			case 2:
				return "AP RootFS";
			case 3:
				return "OIB App1";
			case 4:
				return "OIB App2";
			case 5:
				switch (pkgType) {
					case ENETREMAP:
					case EXPFLASH:
						return "TOR 900";
					case ENET:
						return "TOR";
					case SHORTLINE:
						return "OIB MCU";
				}				
			case 6:
				switch (pkgType) {
					case ENETREMAP:
					case EXPFLASH:
						return "TOR 2400";
					case SHORTLINE:
						return "OIB DSP";
				}				
		}
		return null;
	}
	
	/**
	 * Compares the first four package bytes exactly against each known signature and returns null
	 * when none match, which loadPackage turns into an error.
	 */
	private PackageType getPackageType(byte[] magicNum) {
		if (Arrays.equals(magicNum, pkgRemapMagicNum))
			return PackageType.ENETREMAP;
		if (Arrays.equals(magicNum, pkg900MagicNum) || Arrays.equals(magicNum, pkg2400MagicNum))
			return PackageType.ENET;
		if (Arrays.equals(magicNum, pkgShortLineMagicNum) || Arrays.equals(magicNum, pkgShortLine12xMagicNum))
			return PackageType.SHORTLINE;
		if (Arrays.equals(magicNum, pkgOIBBootLoaderMagicNum))
			return PackageType.OIBBOOTLOADER;
		return null;
	}
	
	/**
	 * Gives the number of 16-byte version slots in the package header. The header carries one slot
	 * per supported image, whatever the actual image count is, so loadPackage skips this many.
	 */
	private int getNumImagesSupported() {
		int numImages = 0;
		switch (pkgType) {
			case ENETREMAP:
			case EXPFLASH:
			case SHORTLINE:
				numImages = 7;
				break;
			case ENET:
				numImages = 6;
				break;
			case OIBBOOTLOADER:
				numImages = 1;
				break;
		}
		return numImages;
	}
	
	/**
	 * Decides which images go to the device for the current slot and band. OIB1 and OIB2 are
	 * limited to their own slot, except in EXPFLASH, where OIB1 already carries both copies and
	 * OIB2 is never sent. TOR900 or TOR2400 is picked by is2400.
	 */
	private boolean allowImageSend(ImageType imgType, boolean is2400) {
		switch (pkgType) {
			case ENETREMAP:
				if ((imgType == ImageType.OIB1 && imageNum == 1) ||
				(imgType == ImageType.OIB2 && imageNum == 2) ||
				(imgType == ImageType.TOR2400 && is2400) ||
				(imgType == ImageType.TOR900 && !is2400))
					return true;
				break;
				
			case EXPFLASH:
				if (imgType == ImageType.OIB1 ||
					(imgType == ImageType.TOR2400 && is2400) || 
					(imgType == ImageType.TOR900 && !is2400))
					return true;
				break;
				
			case ENET:
				if ((imgType == ImageType.OIB1 && imageNum == 1) ||
				(imgType == ImageType.OIB2 && imageNum == 2) ||
				(imgType == ImageType.TOR))
					return true;
				break;
				
			case SHORTLINE:
				if ((imgType == ImageType.OIB1 && imageNum == 1) ||
				(imgType == ImageType.OIB2 && imageNum == 2) ||
				(imgType == ImageType.DSP) ||
				(imgType == ImageType.MCU))
					return true;
				break;
				
			case OIBBOOTLOADER:
				return true;
		}
		return false;
	}	
	
	/**
	 * Same selection as allowImageSend, but both TOR bands are always exported, since files are
	 * written for every band.
	 */
	private boolean allowImageExport(ImageType imgType) {
		switch (pkgType) {
			case ENETREMAP:
				if ((imgType == ImageType.OIB1 && imageNum == 1) ||
				(imgType == ImageType.OIB2 && imageNum == 2) ||
				(imgType == ImageType.TOR2400) ||
				(imgType == ImageType.TOR900))
					return true;
				break;
				
			case EXPFLASH:
				if (imgType == ImageType.OIB1 ||
					(imgType == ImageType.TOR2400) || 
					(imgType == ImageType.TOR900))
					return true;
				break;
				
			case ENET:
				if ((imgType == ImageType.OIB1 && imageNum == 1) ||
				(imgType == ImageType.OIB2 && imageNum == 2) ||
				(imgType == ImageType.TOR))
					return true;
				break;
				
			case SHORTLINE:
				if ((imgType == ImageType.OIB1 && imageNum == 1) ||
				(imgType == ImageType.OIB2 && imageNum == 2) ||
				(imgType == ImageType.DSP) ||
				(imgType == ImageType.MCU))
					return true;
				break;
				
			case OIBBOOTLOADER:
				return true;
		}
		return false;
	}
	
	/**
	 * Returns a new array on each call. In most cases it is a 3-byte base address for the type and
	 * slot plus offset. For example, an OIB1 image in slot 1 at offset 0x1FE starts at F8 00 00
	 * and gives F8 01 FE. Under NetIO, EXPFLASH images get a one-byte image id instead, which the
	 * offset does not change.
	 */
	private byte[] getAddress(ImageType imgType, int offset)
	{
		byte[] address = null;
		int addr = 0;


		// The slot decides the base: slot 1 and slot 2 use different address tables. The OIB
		// bootloader uses the same address in both.
		if (imageNum == 1)

		{
			switch(pkgType)
			{
				case ENETREMAP:
				case ENET:
				case SHORTLINE:
					switch (imgType)
					{
						case OIB1:
						case OIB2:
							address = new byte[] { (byte) 0xF8, 0x00, 0x00 };
							break;
						case TOR900:
						case TOR2400:
						case TOR:
							address = new byte[] { (byte) 0xCC, 0x00, 0x00 };
							break;
						case MCU:
							address = new byte[] { (byte) 0xCB, 0x00, 0x00 };
							break;
						case DSP:
							address = new byte[] { (byte) 0xCD, 0x00, 0x00 };
							break;
					}
					break;
				case EXPFLASH:
					switch (imgType)
					{
						case OIB1:
						case OIB2:
							if (isNetIO)
								address = new byte[] { (byte) 0x01};
							else
								address = new byte[] { (byte) 0xD0, 0x00, 0x00 };
							break;
						case TOR900:
						case TOR2400:
							if (isNetIO)
								address = new byte[] { (byte) 0x02};
							else
								address = new byte[] { (byte) 0xCC, 0x00, 0x00 };
							break;
					}
					break;
				case OIBBOOTLOADER:
					address = new byte[] { (byte) 0xFF, (byte) 0xC0, 0x00 };
					break;
			}

		}
		else if (imageNum == 2)

		{
			switch(pkgType)
			{
				case ENETREMAP:
				case ENET:
				case SHORTLINE:
					switch (imgType)
					{
						case OIB1:
						case OIB2:
							address = new byte[] { (byte) 0xFC, 0x00, 0x00 };
							break;
						case TOR900:
						case TOR2400:
						case TOR:
						case MCU:
							address = new byte[] { (byte) 0xC1, 0x00, 0x00 };
							break;
						case DSP:
							address = new byte[] { (byte) 0xC3, 0x00, 0x00 };
							break;
					}
					break;
				case EXPFLASH:
					switch (imgType)
					{
						case OIB1:
						case OIB2:
							if (isNetIO)
								address = new byte[] { (byte) 0x03};
							else
								address = new byte[] { (byte) 0xD8, 0x00, 0x00 };
							break;
						case TOR900:
						case TOR2400:
							if (isNetIO)
								address = new byte[] { (byte) 0x04};
							else
								address = new byte[] { (byte) 0xC1, 0x00, 0x00 };
							break;
					}
					break;
				case OIBBOOTLOADER:
					address = new byte[] { (byte) 0xFF, (byte) 0xC0, 0x00 };
					break;
			}
		}
		// 3-byte addresses are shifted by the offset; NetIO image ids are left as they are
		if (address.length == 3)
		{
			// treat the address bytes as unsigned when adding the offset
			addr = ((address[0] & 0xff) << 16) + ((address[1] & 0xff) << 8) + (address[2] & 0xff);
			// The sum carries into higher bytes, and anything beyond 24 bits is dropped when it is
			// split back into three bytes.
			addr += offset;
			address[0] = (byte) (addr >> 16);
			address[1] = (byte) (addr >> 8);
			address[2] = (byte) (addr);
		}
		return address;
	}
	
	/**
	 * Checks whether the last six bytes of the image equal netIOMagicNum. It expects len to be at
	 * least 6.
	 */
	private boolean checkForNetIO(int len, byte[] fileImage) {
		if (fileImage[len-6] == netIOMagicNum[0]
			&& fileImage[len-5] == netIOMagicNum[1]
			&& fileImage[len-4] == netIOMagicNum[2]
			&& fileImage[len-3] == netIOMagicNum[3]
			&& fileImage[len-2] == netIOMagicNum[4]
			&& fileImage[len-1] == netIOMagicNum[5])
			return true;
		return false;
	}
	
	/**
	 * Standard reflected CRC-32 (polynomial 0xEDB88320, initial value all ones, final XOR), with
	 * its table rebuilt on each call. The int result is widened with its sign to long, which
	 * matches how callers compare it with ByteBuffer.getInt() of the stored CRC.
	 */
	private long generateCRC(int len, byte[] fileImage){
		
		long[] tCRC = new long[256];
		
		for (int x = 0; x < 256; x ++) {
		  long lCRC = x;
		  for (int y = 0; y < 8; y ++) {
		    if ((lCRC & 0x00000001) > 0)
		      lCRC = (lCRC >> 1) ^ 0xEDB88320L;
		    else    
		      lCRC >>= 1;
		  }
		  tCRC[x] = lCRC;
		}

		// Working in int and masking after the shift stops the sign bit from spreading into the
		// upper bits.
		int cCRC = 0xFFFFFFFF;
		int count = 0;
		while (count++ < len) {
		  cCRC = (int) (((cCRC >> 8) & 0x00FFFFFF) ^ tCRC[(cCRC ^ (fileImage[count-1])) & 0x000000FF]);
		}
		cCRC = cCRC ^ 0xFFFFFFFF;
		return cCRC;
	}
	
	/**
	 * Sends one block as raw bytes, with no address or checksum, and blocks until the device
	 * answers with ACK.
	 */
	private void sendNetIOPackets(int blockSize, int blockOffset, Image img) throws IOException, UnknownErrorException
	{
		byte[] packet = new byte[blockSize];
		System.arraycopy(img.imgData, blockOffset, packet, 0, blockSize);
		sendBytes(packet);
		waitForACK();
	}
	
	/**
	 * Splits one block into packets of at most 255 data bytes. Each packet is the 3-byte address,
	 * a length byte, the data, and a checksum byte that is the low 8 bits of the sum of every byte
	 * before it. A zero-length packet at the address just past the block ends it. The method then
	 * waits for CTS before the next block may go.
	 */
	private void sendLegacyPackets(int blockSize, int blockOffset, Image img) throws IOException, UnknownErrorException
	{
		byte csum = 0;
		// Main loop
		int packetSize = 255;
		// For example, a 1024-byte block gives 4 full packets (1020 bytes) and one 4-byte packet,
		// followed by the terminator.
		int numPackets = blockSize / packetSize;
		int lastPacketSize = blockSize % packetSize;
		int offset = 0;
		for (int p = 0; p < numPackets; p++)
		{
			csum = 0;
			byte[] packet = new byte[packetSize + 5];
			offset = p * packetSize + blockOffset;
			byte[] address = new byte[3];
			address = getAddress(img.imgType, offset);
			System.arraycopy(address, 0, packet, 0, 3);
			packet[3] = (byte)packetSize;
			// The byte cast keeps only the low 8 bits, and the data loop that follows keeps
			// wrapping the same way.
			csum = (byte) (packet[0] + packet[1] + packet[2] + packet[3]);
			System.arraycopy(img.imgData, offset, packet, 4, packetSize);
			for (int d = 0; d < packetSize; d++)
			{
				csum += packet[d + 4];
			}
			packet[packetSize + 4] = csum;
			sendBytes(packet);
		}
		// Send last packet
		if (lastPacketSize > 0)
		{
			csum = 0;
			byte[] packet = new byte[lastPacketSize + 5];
			offset = numPackets * packetSize + blockOffset;
			byte[] address = new byte[3];
			address = getAddress(img.imgType, offset);
			System.arraycopy(address, 0, packet, 0, 3);
			packet[3] = (byte)lastPacketSize;
			csum = (byte) (packet[0] + packet[1] + packet[2] + packet[3]);
			System.arraycopy(img.imgData, offset, packet, 4, lastPacketSize);
			for (int d = 0; d < lastPacketSize; d++)
			{
				csum += packet[d + 4];
			}
			packet[lastPacketSize + 4] = csum;
			sendBytes(packet);
		}
		// Send termination packet (zero length)
		csum = 0;
		byte[] packet = new byte[5];
		// Pointing the terminator at blockOffset+blockSize puts it right after the last data byte.
		offset = blockOffset + blockSize;
		byte[] address = new byte[3];
		address = getAddress(img.imgType, offset);
		System.arraycopy(address, 0, packet, 0, 3);
		packet[3] = 0;
		csum = (byte) (packet[0] + packet[1] + packet[2] + packet[3]);
		packet[4] = csum;
		sendBytes(packet);
		waitForCTS();
	}
	
	/**
	 * For each allowed image, it starts a NetIO transfer, learns the block size in KB from the
	 * device, and sends whole blocks and then the remainder. Each block waits for its own ACK.
	 * Unlike the legacy path, there is no verify step afterwards.
	 */
	private void sendImagesNetIO() throws IOException, NumberFormatException, TimeoutException, UnknownErrorException
	{
		int numBlocks;
		int lastBlockSize;
		int maxBlocksKB;
		int blockSize;
		for (int i=0; i<numImages; i++) {
			if (allowImageSend(image[i].imgType, is2400) == false) continue;
			updateStatus(0, 1);
			updateStep("Sending image " + String.valueOf(image[i].imgType));
			maxBlocksKB = startReprogNetIO(image[i].imgType, image[i].imgLen);
			// For example, an imgLen of 5000 with a 2 KB block gives 2 full 2048-byte blocks and a
			// last block of 904 bytes. Progress is reported only after full blocks.
			blockSize = maxBlocksKB * 1024;
			numBlocks = image[i].imgLen / blockSize;
			lastBlockSize = image[i].imgLen % blockSize;
			
			for (int b = 0; b < numBlocks; b++)
			{
				sendNetIOPackets(blockSize, b * blockSize, image[i]);
				updateStatus(b + 1, numBlocks);
			}
			
			if (lastBlockSize > 0)
			{
				sendNetIOPackets(lastBlockSize, numBlocks * blockSize, image[i]);
			}
		}
	}
	
	/**
	 * For each allowed image, it opens a legacy REPROG session, sends full blocks and the
	 * remainder, and then asks the radio to verify the image. A failed verify stops all remaining
	 * images.
	 */
	private void sendImagesLegacy() throws IOException, NumberFormatException, TimeoutException, UnknownErrorException, InterruptedException
	{
		int numBlocks;
		int lastBlockSize;
		int maxBlocksKB;
		int blockSize;


		for (int i=0; i<numImages; i++) {
			if (allowImageSend(image[i].imgType, is2400) == false) continue;
			updateStatus(0, 1);
			updateStep("Sending image " + String.valueOf(image[i].imgType));
			// The device answers the start command with its maximum block size in KB, which sets
			// how the image is divided.
			maxBlocksKB = startReprogLegacy(image[i].imgType, image[i].imgLen);
			blockSize = maxBlocksKB * 1024;
			numBlocks = image[i].imgLen / blockSize;
			lastBlockSize = image[i].imgLen % blockSize;
			
			for (int b = 0; b < numBlocks; b++)
			{
				sendLegacyPackets(blockSize, b * blockSize, image[i]);
				updateStatus(b + 1, numBlocks);
			}
			
			if (lastBlockSize > 0)
			{
				sendLegacyPackets(lastBlockSize, numBlocks * blockSize, image[i]);
			}
			
			// Verification is checked after all blocks of this image, and the slot-specific code
			// comes from getImageCode.
			if (verifyImage(image[i].imgType) == false)
			{
				throw new UnknownErrorException("Radio failed to Verify Image");
			}
		}
	}
	
	/**
	 * Writes each exportable image for the current imageNum as an S-record file: an S0 header
	 * holding the version text, S2 data records with 3-byte addresses, and an S8 end record.
	 * Trailing 0xFF bytes are dropped first by lowering imgLen, which persists, so the second
	 * extraction pass works on the already trimmed length.
	 */
	private void extractToFiles() throws FileNotFoundException {
		for (int i=0; i<numImages; i++) {
			if (allowImageExport(image[i].imgType) == false) continue;
			PrintStream ps = new PrintStream(new FileOutputStream(getImageFileName(image[i].imgType)));
			String record;
			int byteCount;
			int checksum;
			int dataBytes;

			// Start Record
			// strip off any trailing 0xff bytes in data
			for (int t = image[i].imgLen; t > 0 && image[i].imgData[t-1] == (byte)0xff; t--) image[i].imgLen--;
			// The header count covers a 2-byte zero address, the version bytes and the checksum.
			// For version "1.0" this gives S0 06 0000 312E30 and checksum 0x6A.
			record = "S0";
			String iVer = (new String(image[i].imgVersion)).trim();
			byteCount = iVer.length() + 3;
			checksum = byteCount;
			record += String.format("%02X", byteCount);
			record += "0000";
			for (int v = 0; v < iVer.length(); v++) {
				record += String.format("%02X", image[i].imgVersion[v]);
				checksum += image[i].imgVersion[v];
			}
			// The checksum is the ones complement of the low byte of the sum of the count, address
			// and data bytes. Signed bytes give the same low byte as unsigned ones.
			record += String.format("%02X", 0xff - (0xff & checksum));
			ps.println(record);
			
			// Data Records
			int addrBytes = 3;	// Address Bytes
			// Each record holds up to RECORDSIZE bytes, and the last record takes whatever
			// remains. A full record has count 3+32+1 = 0x24.
			for (int dr=0; dr < image[i].imgLen; dr += RECORDSIZE) {
				record = "S" + String.valueOf(addrBytes - 1);
				dataBytes = (dr + RECORDSIZE > image[i].imgLen) ? image[i].imgLen - dr : RECORDSIZE;
				byteCount = addrBytes + dataBytes + 1;
				record += String.format("%02X", byteCount);
				checksum = byteCount;

				// The record address is the image's base address for the current slot plus the
				// data offset, taken from the same table used when sending.
				byte[] addr = getAddress(image[i].imgType, dr);
				for (int k=0; k < addr.length; k++) {
					record += String.format("%02X", addr[k]);
					checksum += addr[k];
				}
				
				for (int b = 0; b < dataBytes; b++)
				{
					record += String.format("%02X", image[i].imgData[dr + b]);
					checksum += image[i].imgData[dr + b];
				}
				// Ones complement checksum
				record += String.format("%02X", 0xff - (0xff & checksum));
				ps.println(record);
			}
						
			// End Record
			record = "S" + String.valueOf(11 - addrBytes);
			byteCount = addrBytes + 1;
			checksum = byteCount;
			record += String.format("%02X", byteCount);
			checksum = byteCount;
			
			byte[] addr = getAddress(image[i].imgType, 0);
			for (int k=0; k < addr.length; k++) {
				record += String.format("%02X", addr[k]);
				checksum += addr[k];
			}
			// Ones complement checksum
			record += String.format("%02X", 0xff - (0xff & checksum));
			ps.println(record);
			ps.close();
		}
	}
	
	/**
	 * Parses the package in order: a 4-byte signature, a 16-byte version, a 1-byte image count, a
	 * version table and a length table that are both skipped, then each image's header and data.
	 * Each image header has a type, version, CRC, length and 4 reserved bytes, with big-endian
	 * ints. TOR, OIB, DSP, MCU and bootloader-package BOOT images have their CRC checked over the
	 * raw data. Some images are also reshaped before sending.
	 */
	private void loadPackage(InputStream fileStream) throws IOException, TimeoutException, NumberFormatException,
			UnknownErrorException
	{
	    byte[] magicNum = new byte[4];	    
	    // readNBytes may return fewer bytes at end of stream. Any bytes not filled then stay zero.
	    fileStream.readNBytes(magicNum, 0, magicNum.length);

	    pkgType = getPackageType(magicNum);
	    if (pkgType == null)
	    	throw new UnknownErrorException("Unknown package type");
		
		byte[] version = new byte[VERSIONBYTESIZE];		
		fileStream.readNBytes(version, 0, version.length);
		
		// read() returns -1 at end of stream, so an empty stream would give a negative array size
		// here.
		numImages = fileStream.read();
		image = new Image[numImages];

		int imagesSupported = getNumImagesSupported();
		// The skip size comes from the package type, not from numImages.
		fileStream.skipNBytes(imagesSupported * VERSIONBYTESIZE); // Skip versions of all supported images of the pkg type
		
		fileStream.skipNBytes(numImages*4);	// Skip length of each image
		
		for (int i=0; i<numImages; i++) {
			byte[] iType = new byte[4];
			byte[] iVer = new byte[VERSIONBYTESIZE];
			byte[] iCRC = new byte[4];
			byte[] iLen = new byte[4];
			fileStream.readNBytes(iType, 0, iType.length);
			fileStream.readNBytes(iVer, 0, iVer.length);
			fileStream.readNBytes(iCRC, 0, iCRC.length);
			fileStream.readNBytes(iLen, 0, iLen.length);
			fileStream.skipNBytes(4);	// Skip Reserved bytes
			
			String imgName = getImageName(iType);
			ImageType imgType = getImageType(iType);
					
			// The image length is a big-endian int and sets how many data bytes follow this
			// header.
			int len = ByteBuffer.wrap(iLen).getInt();
			byte[] fileData = new byte[len];
			fileStream.readNBytes(fileData, 0, len);
			byte[] data = null;
			
			/*****************************/ 
			// Build data buffer based on imgType/PkgType
			/*****************************/
			
			// TOR images: verify CRC and prepend a checksum header
			if (imgType == ImageType.TOR900 || imgType == ImageType.TOR2400 || imgType == ImageType.TOR)
			{
				// The CRC covers only the file bytes. The 8-byte header built next is not part of
				// it.
				long cCRC = generateCRC(len, fileData);
				if (cCRC != ByteBuffer.wrap(iCRC).getInt()) throw new UnknownErrorException (imgName + " doesn't pass checksum test!");
				// Add checksum header
				int count = 0;
				// A 16-bit sum of the data bytes, added as signed values and wrapping at 16 bits.
				short checksum = 0;
				while (count++ < len) {
				  checksum += (fileData[count-1]);
				}
				// Header layout: the complemented sum (low, high), the sum (low, high), then the
				// length in little-endian order. For data bytes 01 02 this gives FC FF 03 00 02 00
				// 00 00.
				byte[] checksumHdr = new byte[8];
				checksumHdr[0] = (byte) (~(0x00FF & checksum));
				checksumHdr[1] = (byte) (~((0x00FF & (checksum >> 8)) & 0x000000FF));
				checksumHdr[2] = (byte) (0x00FF & checksum);
				checksumHdr[3] = (byte) ((0x00FF & (checksum >> 8)) & 0x000000FF);
				checksumHdr[4] = (byte) ((len) & 0x000000FF);
				checksumHdr[5] = (byte) ((len >> 8) & 0x000000FF);
				checksumHdr[6] = (byte) ((len >> 16) & 0x000000FF);
				checksumHdr[7] = (byte) ((len >> 24) & 0x000000FF);
				data = new byte[len + 8];
				System.arraycopy(checksumHdr, 0, data, 0, 8);
				System.arraycopy(fileData, 0, data, 8, len);
				len += 8;
			}
						
			// Build data buffer based on imgType/PkgType
			if (imgType == ImageType.OIB1 || imgType == ImageType.OIB2)
			{
				// The major version is the first version character read as a decimal digit. A
				// non-digit throws NumberFormatException.
				int majorVers = Integer.parseInt(new String(new byte[] { iVer[0] }));
				if (majorVers >= 3 && pkgType == PackageType.ENETREMAP)
				{
					pkgType = PackageType.EXPFLASH;
				}
				long cCRC = generateCRC(len, fileData);
				if (cCRC != ByteBuffer.wrap(iCRC).getInt()) throw new UnknownErrorException (imgName + " doesn't pass checksum test!");
				if (pkgType == PackageType.EXPFLASH)
				{					
					// Add padding if OIB1
					if (imgType == ImageType.OIB1)
					{
						// A NetIO OIB1 image loses its 6-byte trailer. Otherwise it gets
						// RECORDSIZE bytes of 0xFF in front, so the sent image starts at the
						// padded address.
						isNetIO = checkForNetIO(len, fileData);
						if (isNetIO) 
						{
							len -= 6;
							data = new byte[len];
							System.arraycopy(fileData, 0, data, 0, len);
						}
						else 
						{
							data = new byte[len + RECORDSIZE];							
							Arrays.fill(data, 0, RECORDSIZE, (byte)0xff);
							System.arraycopy(fileData, 0, data, RECORDSIZE, len);
							len += RECORDSIZE;
						}
					}

					// Append OIB2 to OIB1 if exists
					if (imgType == ImageType.OIB2 && image[i-1].imgData != null)
					{
						// Adds OIB2 after the already stored OIB1 data. OIB2 gets the combined
						// buffer and length too, but only OIB1 is sent or exported in EXPFLASH.
						// This relies on OIB1 being the image just before OIB2.
						data = new byte[image[i-1].imgData.length + len];
						System.arraycopy(image[i-1].imgData, 0, data, 0, image[i-1].imgLen);
						System.arraycopy(fileData, 0, data, image[i-1].imgLen, len);
						len = image[i-1].imgLen + len;
						image[i-1].imgData = data;
						image[i-1].imgLen = len;
					}
				}
				// Other package types - do not add anything
					else {
						data = fileData;
					}
			}
			
			// These types are stored as read. KERNEL, ROOTFS and BOOT from other package types are
			// stored without a CRC check.
			if (imgType == ImageType.BOOT || imgType == ImageType.KERNEL || imgType == ImageType.ROOTFS || imgType == ImageType.MCU || imgType == ImageType.DSP) {
				data = fileData;
				if (imgType == ImageType.DSP || imgType == ImageType.MCU || (imgType == ImageType.BOOT && pkgType == PackageType.OIBBOOTLOADER)) {
					long cCRC = generateCRC(len, data);
					if (cCRC != ByteBuffer.wrap(iCRC).getInt()) throw new UnknownErrorException (imgName + " doesn't pass checksum test!");
				}
			}
			// A new Image is stored for every entry, including unknown types, which keep null type
			// and data.
			image[i] = new Image();
			
			/*****************************/ 
			// Set Data to store
			/*****************************/
			
			image[i].imgLen = len;
			image[i].imgData  = data;
			image[i].imgType = imgType;
			image[i].imgName = imgName;
			image[i].imgVersion = iVer;
		}
	}

	/**
	 * Integer percentage of step out of total. For example, step 3 of 8 gives 30000/800 = 37, sent
	 * as "37%".
	 */
	private void updateStatus(int step, int total) throws IOException
	{
		ArrayList<Object> statusParams = new ArrayList<Object>();
		// total must be non-zero. Callers pass 1 or a block count that is at least 1.
		int prog = (step * 10000) / (total * 100);
		statusParams.add(prog + "%");
		clientWriter.write(new JsonRpcNotify("reprogramStatus", statusParams).toString() + "\r\n");
		clientWriter.flush();
	}

	private void updateStep(String message) throws IOException
	{
		ArrayList<Object> statusParams = new ArrayList<Object>();
		statusParams.add(message);
		clientWriter.write(new JsonRpcNotify("reprogramStatus", statusParams).toString() + "\r\n");
		clientWriter.flush();
	}

	/**
	 * Each prompt is a full-match regular expression applied to the trimmed line, so partial
	 * matches do not count.
	 */
	private boolean containsPrompt(String result, List<String> prompts)
	{
		for (int i = 0; i < prompts.size(); i++)
		{
			if (result.trim().matches(prompts.get(i)))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a text command and keeps the reply lines that are not empty, not the echoed command
	 * and not a prompt. It joins them and returns the text after the first "=". For example, a
	 * reply line "IMAGE=1" gives "1".
	 */
	private String parseCommand(String cmd) throws IOException, TimeoutException
	{
		String rsp = "";
		String response = CommandHelpers.sendCommand(port, cmd + "\n", expectations, TIMEOUT);
		// Splitting on both CR and LF leaves empty pieces between "\r\n" pairs. The empty check
		// below drops them.
		String[] resp = response.split("[\n\r]");
		for (int i = 0; i < resp.length; i++)
		{
			if (!resp[i].isEmpty())
			{
				if (!cmd.equalsIgnoreCase(resp[i].trim()))
				{
					if (!containsPrompt(resp[i], expectations))
					{
						rsp += resp[i];
					}
				}
			}
		}
		if (rsp.contains("="))
		{
			return rsp.substring(rsp.indexOf("=") + 1);
		}
		return rsp;
	}
	
	/**
	 * Sends RADIO and returns true if any reply line contains "BAND=" in any letter case. The
	 * result becomes is2400.
	 */
	private boolean checkDeviceBand() throws IOException, TimeoutException
	{
		String cmd = "RADIO";
		String response = CommandHelpers.sendCommand(port, cmd + "\n", expectations, TIMEOUT);
		String[] resp = response.split("[\n\r]");
		for (int i = 0; i < resp.length; i++)
		{
			if (resp[i].toUpperCase().contains("BAND="))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Succeeds only if the reply to PROGRAM VERIFY contains "PASSED", for example "PROGRAM
	 * VERIFY=APP2 CMD=1" for OIB2 in slot 2.
	 */
	private boolean verifyImage(ImageType imgType) throws IOException, TimeoutException
	{
		sendNewLine();
		String cmd = "PROGRAM VERIFY="+getImageCode(imgType)+" CMD=1";
		String response = CommandHelpers.sendCommand(port, cmd + "\n", expectations, TIMEOUT);
		if (response.contains("PASSED"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Writes directly to the port's output stream without flushing or waiting for a reply.
	 */
	private void sendBytes(byte[] packet) throws IOException
	{
		this.port.getOutputStream().write(packet);
	}
	
	/**
	 * Fills the START and SIZE fields with the 3-byte start address and the length as six
	 * upper-case hex digits. For example, a length of 5002 gives "00138A". The block size is then
	 * read from the data that follows "MAX_BLOCK_KB=".
	 */
	private int startReprogLegacy(ImageType imgType, int len) throws IOException, TimeoutException, NumberFormatException
	{
		String command = "REPROG START=0xAA SIZE=0xBB";

		byte[] startAddress = getAddress(imgType, 0);
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<startAddress.length; i++) {
			sb.append(String.format("%02X", startAddress[i]));
		}
		command = command.replace("AA", sb.toString());
		
		// Lengths needing more than six hex digits are not padded and keep their full width.
		String size = Integer.toHexString(len).toUpperCase();
		for (int p = size.length(); p < 6; p++)
		{
			size = "0" + size;
		}
		command = command.replace("BB", size);
		// Integer.decode accepts the reply as decimal or 0x-prefixed hex.
		CommandHelpers.sendCommand(port, command + "\n", "MAX_BLOCK_KB=", TIMEOUT);
		String blockSize = CommandHelpers.drainInput(this.port.getInputStream());
		return Integer.decode(blockSize);
	}
	
	/**
	 * Runs the NetIO start sequence, with each step waiting for ACK: IMG with the one-byte image
	 * id, then LEN with the length as 0x plus eight hex digits. Next comes BLK, whose hex reply
	 * after "0x" is the block size in KB, then ERA and STA. The order matters because sending
	 * begins right after STA.
	 */
	private int startReprogNetIO(ImageType imgType, int len) throws IOException, TimeoutException, NumberFormatException
	{
		sendNetIOCommand("IMG");
		// The one-byte id from getAddress is sent as a string built with the platform's default
		// charset.
		sendNetIOCommand(new String(getAddress(imgType, 0)));
		sendNetIOCommand("LEN");
		String imgsize = Integer.toHexString(len).toUpperCase();
		for (int p = imgsize.length(); p < 8; p++)
		{
			imgsize = "0" + imgsize;
		}
		sendNetIOCommand("0x"+imgsize);
		// Unlike the other steps, BLK waits for "0x" and not for ACK, because its reply carries
		// the block size.
		CommandHelpers.sendCommand(port, "BLK", "0x", CTSTIMEOUT);
		int blkSize = Integer.decode("0x" + CommandHelpers.drainInput(this.port.getInputStream()));
		sendNetIOCommand("ERA");		
		sendNetIOCommand("STA");
		return blkSize;
	}
	
	/**
	 * Checks that the bootloader revision's first digit is at least 3, then reads the running
	 * image slot, then the band. imageNum and is2400 are set here for the legacy send.
	 */
	private void initReprogLegacy() throws IOException, TimeoutException, NumberFormatException, UnknownErrorException
	{
		updateStep("Getting bootloader revision");
		String bootrev = parseCommand("VER BOOTREV= CMD=1");
		// Only the first character of the revision is parsed, so "3.10" gives 3. An empty reply
		// throws.
		int majorVers = Integer.parseInt(bootrev.substring(0, 1));
		if (majorVers < 3)
		{
			throw new UnknownErrorException("Incompatible Bootrev");
		}
		updateStep("Getting image information");
		// The reported slot is flipped by setImageNum, so the inactive slot is programmed.
		setImageNum(Integer.parseInt(parseCommand("VER IMAGE= CMD=1").trim()));
		updateStep("Getting device information");
		is2400 = checkDeviceBand();
	}
	
	/**
	 * Enters NetIO mode with REPROG, then reads the running slot with GRI and the radio type with
	 * GRT. A GRT reply of exactly "1" selects the 2400 band, and any other reply selects 900.
	 */
	private void initReprogNetIO() throws IOException, TimeoutException, NumberFormatException
	{
		String command = "REPROG\n";
		this.port.getOutputStream().write(command.getBytes());
		CommandHelpers.drainInput(this.port.getInputStream());
		updateStep("Getting image information");
		command="GRI";
		this.port.getOutputStream().write(command.getBytes());
		setImageNum(Integer.parseInt(CommandHelpers.drainInput(this.port.getInputStream())));
		updateStep("Getting device information");
		command="GRT";
		this.port.getOutputStream().write(command.getBytes());
		String radioType =  CommandHelpers.drainInput(this.port.getInputStream());
		// Compared exactly, so surrounding whitespace in the reply would select 900.
		if (radioType.equals("1")) is2400 = true;
		else is2400 = false;
	}
	
	/**
	 * Accepts "CTS_NEXT_BLOCK" or "PROGRAMMED OK" in any letter case. Any other non-empty reply
	 * becomes the exception message, and silence within CTSTIMEOUT gives "NO RESPONSE".
	 */
	private void waitForCTS() throws IOException, UnknownErrorException
	{
		String resp = CommandHelpers.drainInput(this.port.getInputStream(), CTSTIMEOUT).toUpperCase();
		if (!(resp.contains("CTS_NEXT_BLOCK") || resp.contains("PROGRAMMED OK")))
		{
			if (resp.length() > 0)
			{
				throw new UnknownErrorException(resp);
			}
			else
			{
				throw new UnknownErrorException("NO RESPONSE");
			}
		}

	}
	
	/**
	 * Accepts any reply containing "ACK" in any letter case. Otherwise it reports the reply text,
	 * or "NO ACK" when nothing arrived within ACKTIMEOUT.
	 */
	private void waitForACK() throws IOException, UnknownErrorException
	{
		String resp = CommandHelpers.drainInput(this.port.getInputStream(), ACKTIMEOUT).toUpperCase();
		if (!(resp.contains("ACK") ))
		{
			if (resp.length() > 0)
			{
				throw new UnknownErrorException(resp);
			}
			else
			{
				throw new UnknownErrorException("NO ACK");
			}
		}
	}
	
	/**
	 * Sends the text with no line ending and waits for "ACK" within ACKTIMEOUT.
	 */
	private void sendNetIOCommand(String command) throws IOException, TimeoutException
	{		
		CommandHelpers.sendCommand(port, command, "ACK",ACKTIMEOUT);
	}

	/**
	 * Sends a bare newline and reads whatever arrives within TIMEOUT before the verify command is
	 * sent.
	 */
	private void sendNewLine() throws IOException
	{
		String command = "\n";
		this.port.getOutputStream().write(command.getBytes());
		CommandHelpers.drainInput(this.port.getInputStream(), TIMEOUT);
	}
}
