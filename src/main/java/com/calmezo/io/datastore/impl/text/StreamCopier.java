/*
 * Copies one file's bytes over another inside the constructor, 4096 bytes at a time, and keeps the
 * source file so a later delete() can remove it.
 */
package com.calmezo.io.datastore.impl.text;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a temporary file over its target file; delete() then removes the
 * temporary file.
 */
class StreamCopier {
	private File tmp;

	/**
	 * The whole copy happens before the constructor returns, and FileOutputStream first creates or
	 * truncates the target. A failed read or write escapes as IOException after both streams are
	 * closed.
	 */
	StreamCopier(String target, String tmp) throws IOException {
		this.tmp = new File(tmp);
		InputStream in = new FileInputStream(this.tmp);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	void delete() {
		tmp.delete();
	}
}
