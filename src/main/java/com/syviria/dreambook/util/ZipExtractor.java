package com.syviria.dreambook.util;

import com.syviria.editor.unzip.UnzipInputStream;
import com.syviria.editor.unzip.ZipEntry;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream-based extraction, the fallback when zip4j cannot read an archive: it does not need the
 * central directory and decodes entry names with the given charset.
 */
public class ZipExtractor {

	/**
	 * Extracts every entry under destDir, creating folders as needed. An entry whose path leads
	 * outside destDir stops the extraction with an IOException; files written before stay.
	 */
	public static void unzip(String zipPath, String destDir, String charsetName) throws IOException {
		File dest = new File(destDir);
		dest.mkdirs();
		String destPath = dest.getCanonicalPath() + File.separator;
		UnzipInputStream zipStream = new UnzipInputStream(new BufferedInputStream(new FileInputStream(zipPath)),
				Charset.forName(charsetName));
		try {
			byte[] buffer = new byte[4096];
			ZipEntry entry;
			while ((entry = zipStream.getNextEntry()) != null) {
				File target = new File(dest, entry.getName());
				if (!(target.getCanonicalPath() + File.separator).startsWith(destPath)) {
					throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target), 4096);
				try {
					int read;
					while ((read = zipStream.read(buffer, 0, buffer.length)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zipStream.close();
		}
	}
}
