// Small replacement for the com.globalros.tftp library, written for WCAP's TFTPToolThread.
package com.globalros.tftp.server;

import java.net.InetAddress;

public interface EventListener {

	void onBeforeDownload(InetAddress address, String filename);

	void onAfterDownload(InetAddress address, String filename, boolean ok);

	void onBeforeUpload(InetAddress address, String filename);

	void onAfterUpload(InetAddress address, String filename, boolean ok);

}
