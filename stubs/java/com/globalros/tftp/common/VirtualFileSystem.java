// Small replacement for the com.globalros.tftp library, written for WCAP's TFTPToolThread.
package com.globalros.tftp.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface VirtualFileSystem {

	// opens a file for a read request (FileNotFoundException when missing)
	InputStream getInputStream(String fileName) throws IOException;

	// opens (creates or replaces) a file for a write request
	OutputStream getOutputStream(String fileName) throws IOException;

}
