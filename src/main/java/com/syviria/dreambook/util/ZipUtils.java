/*
 * Extracts every entry of a ZIP archive into a target folder, reading entry names with the given
 * charset through the org.apache.tools.zip classes. Each entry's destination is checked against
 * the target folder by canonical path before anything is written for it. Missing parent folders
 * are created as needed.
 */
package com.syviria.dreambook.util;

import android.util.Log;

import com.syviria.dreambook.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public class ZipUtils {
	/**
	 * 解压文件
	 * 
	 * @param zipPath
	 *            解压文件路径
	 * @param folderPath
	 *            解压路径
	 * @param charset
	 *            字符编码
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static void unzip(String zipPath, String folderPath, String charset) throws IOException {
		ZipFile zipFile = new ZipFile(zipPath, charset);
		try {
		File baseFolder = new File(folderPath + "/");
		for (Enumeration<ZipEntry> entries = zipFile.getEntries(); entries.hasMoreElements();) {
			ZipEntry entry = entries.nextElement();
			String zipEntryName = entry.getName();
			String outputPath = folderPath + "/" + zipEntryName;
			// An entry such as ../x resolves outside baseFolder and aborts the whole extraction
			// with an IOException; entries already written stay on disk.
			if (!isInsideFolder(baseFolder, new File(outputPath))) {
				zipFile.close();
				throw new IOException("Zip entry is outside of the target folder: " + zipEntryName);
			}
			// 目录文件
			if (entry.isDirectory()) {
				Log.d("ZipUtils", AppUtils.getResources().getString(R.string.create_compress_file) + zipEntryName);
				File zipFolder = new File(outputPath);
				if (!zipFolder.exists())
					zipFolder.mkdirs();
				continue;
			}
			Log.d("ZipUtils", AppUtils.getResources().getString(R.string.create_compress_file) + zipEntryName);
			// 确保这些目录存在
			String outputDir = outputPath.substring(0, outputPath.lastIndexOf("/"));
			File zipFolder = new File(outputDir);
			if (!zipFolder.exists())
				zipFolder.mkdirs();
			// 输出文件路径
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(folderPath + "/" + zipEntryName));
			BufferedInputStream inputStream = null;
			try {
				// 压缩文件内容字节流
				inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
				// Copies in 1 KB chunks until read returns -1. The nested finally blocks close the
				// output stream even when closing the input stream throws.
				byte[] cache = new byte[1024];
				int nRead = inputStream.read(cache);
				while (nRead != -1) {
					outputStream.write(cache, 0, nRead);
					nRead = inputStream.read(cache);
				}
			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} finally {
					outputStream.close();
				}
			}
		}
		} finally {
			zipFile.close();
		}
	}

	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as /out2 from passing as inside /out; the
		// second test accepts the folder itself.
		if (!folderPath.endsWith(File.separator)) {
			folderPath = folderPath + File.separator;
		}
		return targetPath.startsWith(folderPath) || (targetPath + File.separator).equals(folderPath);
	}
}
