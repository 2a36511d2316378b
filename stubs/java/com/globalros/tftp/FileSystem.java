// Small replacement for the com.globalros.tftp library, written for WCAP's TFTPToolThread.
package com.globalros.tftp;

import com.globalros.tftp.common.VirtualFileSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileSystem implements VirtualFileSystem {

	private final File root;

	public FileSystem(String root) {
		this.root = new File(root);
	}

	public InputStream getInputStream(String fileName) throws IOException {
		return new FileInputStream(resolve(fileName));
	}

	public OutputStream getOutputStream(String fileName) throws IOException {
		return new FileOutputStream(resolve(fileName));
	}

	// maps a requested name to a file inside the root, rejecting anything outside it
	private File resolve(String fileName) throws IOException {
		File base = root.getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		if (fileName.contains("..") || file.equals(base) || !file.toPath().startsWith(base.toPath())) {
			throw new IOException("Access denied: " + fileName);
		}
		return file;
	}

}
