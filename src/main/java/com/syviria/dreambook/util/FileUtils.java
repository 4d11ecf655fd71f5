/*
 * Static helpers for the app's file storage: free-space checks on external storage, recursive size
 * measuring and deletion, directory and file copying, text reading and writing, zip creation and
 * extraction, MD5 hashing and path-name helpers. Both extraction paths call isInsideDirectory,
 * which compares canonical paths so that an archive entry resolving outside the destination aborts
 * extraction. extractZipAutoCharset picks a filename charset by scanning entry names, then tries
 * extractZipWithCharset and falls back to ZipExtractor.unzip if that throws. Some methods throw
 * IOException or ZipException to the caller, while others log or print the error and return null,
 * false or a partial result.
 */
package com.syviria.dreambook.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.R;
import com.syviria.editor.unzip.ZipEntry;
import com.syviria.editor.unzip.UnzipInputStream;
import com.ta.utdid2.android.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class FileUtils {
    
	/**
	 * Converts free space on the external storage volume to whole megabytes: block size times
	 * available blocks gives bytes, then two integer divisions truncate, e.g. 4096-byte blocks ×
	 * 100,000 free blocks = 409,600,000 B → 400,000 KB → 390 MB.
	 */
	public static long getAvailableSpaceMb() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both factors are already long, so the byte product for a large volume is computed in
        // long arithmetic and does not wrap at int range before the divisions.
        long availableSize = blockSize * availableBlocks;
        availableSize /= 1024; // B to KB
        availableSize /= 1024; // KB to MB
        return availableSize;
	}
	
	// 300M
	public static boolean isStorageLow() {
		// True when fewer than 300 whole MB are free; because getAvailableSpaceMb truncates, 300.9
		// MB free reads as 300 and does not count as low.
		long lowBound = 300;
		return getAvailableSpaceMb() < lowBound;
	}
	
	// 512M
	public static boolean isStorageVeryLow() {
		// Same test with a 512 MB bound, so any state that isStorageLow reports as low is also
		// reported here.
		long lowBound = 512;
		return getAvailableSpaceMb() < lowBound;
	}
	
    /**
     * Sums file lengths recursively as a double, skipping any child named "UserPicture" at every
     * level below f; f itself is counted even if it has that name, and a missing f is logged and
     * yields 0.
     */
    public static double measureFileSize(File f){
    	double size = 0;
    	if(f.exists()){
    		if(!f.isFile()){
    			File[] flist = f.listFiles();  
    			for(File file : flist){
    				if (!file.getName().equals("UserPicture")) {
						size += measureFileSize(file);
					}
    			}
    		}else{
    			size = f.length();
    		}
    	}else {
    		Log.d("DreamBook",
    				AppUtils.getResources().getString(R.string.tag_file_not_exist));
    	}
    	return size;
    }
	
    /**
     * Same recursive sum as measureFileSize but returned as a long, with no "UserPicture"
     * exclusion; a null f returns 0 instead of being dereferenced.
     */
    public static long getTotalSize(File f){
    	long size = 0;
    	if(f != null){
    		if(f.exists()){
    			if(!f.isFile()){
    				File flist[] = f.listFiles();
    				for(File file : flist){
    					size += getTotalSize(file);
    				}
    			}else{
    				size = f.length();
    			}
    		}else {
    			Log.d("DreamBook",
        				AppUtils.getResources().getString(R.string.tag_file_not_exist));
    		}
    	}
    	return size;
    }
    
    /**
     * 销毁所有文件,包括子目录
     * 看上去与下面的removeDirectory一样,其实是有区别的
     */
	public static void deleteFile(File f){
        // Works depth-first, deleting every child before its parent, because File.delete only
        // removes empty directories; any exception ends the walk silently and leaves the remaining
        // entries in place.
        try {
        	if (f.isFile()) {
                f.delete(); //删除文件
            }
            else if(f.isDirectory()){
            	File delFile[] = f.listFiles();
                // A directory that cannot be listed (null) and an empty one both get a single
                // delete attempt.
                if (delFile == null || delFile.length == 0) {
                    f.delete();
                } else {
            		for(File file : delFile){
            			deleteFile(file);
            		}
            		// Runs after the loop, so the directory disappears only if every child was
            		// removed; File.delete returns false otherwise and that result is ignored.
            		f.delete();
            	}
            }
		} catch (Exception e) {
			
		}
    }
	
    /**
     * Issues one File.delete, so a non-empty directory stays in place; deleteFile or
     * deleteDirectoryTree handle whole trees.
     */
    public static void deleteFilePath(String filePath){
    	File file = new File(filePath);
    	if(file != null && file.exists()){
    		file.delete();
    	}
    }

    /**
     * Only delegates to deleteDirectoryTree, which in turn calls this method on each subdirectory.
     */
    public static void removeDirectory(String directoryPath) {
        deleteDirectoryTree(directoryPath);
    }
    
    /**
     * Deletes the tree under targetDir and then targetDir itself. An unlistable directory returns
     * early and is left in place. Errors are printed, not thrown.
     */
    public static void deleteDirectoryTree(String targetDir) {
        try {
            File file = new File(targetDir);
            if (file != null && file.isDirectory()) {
                String filelist[] = file.list();
                if (filelist == null) {
                    return;
                }
                for (int i = 0; i < filelist.length; i++) {
                    File targetFile;
                    // Adds a separator only when targetDir lacks one, e.g. "/a/b" + "c" and
                    // "/a/b/" + "c" both give "/a/b/c".
                    if (targetDir.endsWith(File.separator)) {
                        targetFile = new File(targetDir + filelist[i]);
                    } else {
                        targetFile = new File(targetDir + File.separator + filelist[i]);
                    }

                    if (targetFile.isFile()) {
                        targetFile.delete();
                    }

                    if (targetFile.isDirectory()) {
                        // The recursive path always inserts "/", so a targetDir ending in "/"
                        // produces "//", which java.io.File normalizes to a single separator.
                        deleteDirectoryTree(targetDir + "/" + filelist[i]);
                        // Runs deleteDirectoryTree again on the same child; once the previous call
                        // has removed it, isDirectory is false and this call does nothing.
                        removeDirectory(targetDir + "/" + filelist[i]);
                    }
                }
                // Deleted last, after its children, since only an empty directory can be removed.
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Acts only on an existing directory and hands it to deleteFile; a plain file or missing path
     * is ignored.
     */
    public static void deleteDirectory(String folderPath) {
    	try {
    		File file = new File(folderPath);
    		if (file != null && file.isDirectory()) {
    			deleteFile(file); 
    		}
		} catch (Exception e) {
		}
    }
    
    /**
     * A null or empty path returns false without touching the file system.
     */
    public static boolean fileExists(String filePath){
    	if(!TextUtils.isEmpty(filePath)){
    		File file = new File(filePath);
    		if(file != null && file.exists()){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Recursively mirrors sourceDir into targetDir, creating targetDir first; copied files
     * overwrite same-named targets, a missing or unlistable source leaves an empty targetDir, and
     * stream errors propagate as IOException.
     */
    public static void copyDirectory(String sourceDir, String targetDir) throws IOException { 
        (new File(targetDir)).mkdirs();  
        String[] fileNames = (new File(sourceDir)).list();  
        if (fileNames != null) {
        	for (int i = 0; i < fileNames.length; i++) {
        	    File file;
    		    if (sourceDir.endsWith(File.separator)) {
                    file = new File(sourceDir + fileNames[i]);
                } else {
                    file = new File(sourceDir + File.separator + fileNames[i]);
                }

                if (file.isFile()) {
                    FileInputStream inputStream = new FileInputStream(file);
                    FileOutputStream outputStream = new FileOutputStream(targetDir + "/" +file.getName());
                    // Copies in 5 KB chunks; only the first length bytes of each read are written,
                    // so the final short chunk carries no stale data.
                    byte[] buffer = new byte[1024 * 5];   
                    int length = 0;   
                    while((length = inputStream.read(buffer)) != -1) {   
                        outputStream.write(buffer, 0, length);   
                    }   
                    outputStream.flush();   
                    outputStream.close();   
                    inputStream.close(); 
                } 
                if (file.isDirectory()) {
                    copyDirectory(sourceDir + "/" + fileNames[i], targetDir + "/" + fileNames[i]);
                }
		    }
        } 
    } 
    
    /**
     * Streams the source in 1 KB chunks over targetFile, truncating it; a missing source returns
     * without creating the target, and a missing parent of targetFile makes FileOutputStream throw
     * FileNotFoundException.
     */
    public static void copyFile(String sourceFile, String targetFile) throws IOException {
		File sFile = new File(sourceFile);
		if (sFile.exists()) {
			InputStream inputStream = new FileInputStream(sourceFile);
			FileOutputStream outputStream = new FileOutputStream(targetFile);
			byte[] buffer = new byte[1024];
			int byteCount;
			while ((byteCount = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, byteCount);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();
		}
	}
    
	/**
	 * Concatenates lines with their terminators dropped, so a file holding "a\nb\n" returns "ab";
	 * decoding uses the platform default charset, a missing file returns "", and an IOException
	 * returns the lines read before it.
	 */
	public static String readFileAsString(String filePath){
    	StringBuffer result_buff = new StringBuffer();
    	File file = new File(filePath);
    	if(file != null && file.exists()){
        	try {
        		FileInputStream file_in = new FileInputStream(file);
            	InputStreamReader input_sr = new InputStreamReader(file_in);
            	BufferedReader buff_input_sr = new BufferedReader(input_sr);
    			String line = null;
    			while ((line = buff_input_sr.readLine()) != null) {
    				result_buff.append(line);
    			}

    			buff_input_sr.close();
    			file_in.close();
    		}catch (IOException e){
    			Log.e("DreamBook", "FileOperator getStringFromFilePath IOException error.");
    		}
    	}
    	return result_buff.toString();
	} 

	/**
	 * Creates missing parent directories and then an empty file if none exists; an existing file
	 * is left untouched. filePath must include a parent directory, since getParentFile returns
	 * null for a bare name.
	 */
	public static void createFileAndParents(String filePath) throws IOException {
		File tempFile = new File(filePath);
		File tempFileParent = tempFile.getParentFile();
		if (!tempFileParent.exists()) {
			tempFileParent.mkdirs();
		}
		if (!tempFile.exists()) {
			tempFile.createNewFile();
		}
	}
      
    /**
     * mkdirs creates any missing parents as well; its boolean result is ignored, so failure is
     * silent.
     */
    public static void createDirectory(String directoryPath){
    	File dir = new File(directoryPath);
    	if(!dir.exists()){
    		dir.mkdirs();
    	}
    }
    
	/**
	 * Writes only when the file does not exist yet, so an existing file keeps its content; println
	 * adds a line separator after content, and the parent directory must already exist.
	 */
	public static void createFileWithContent(String fileName, String content) throws IOException {
		File tempFile = new File(fileName);
		if (!tempFile.exists()) {
			tempFile.createNewFile();
			FileWriter fileWriter = new FileWriter(tempFile);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			printWriter.println(content);
			// Closing the FileWriter flushes the text that the PrintWriter passed through to it.
			fileWriter.close();
		}
	}

    /**
     * Builds a deflate-compressed archive at outputFile with zip4j; for a directory, isCreatePath
     * chooses between adding the folder itself as an entry and adding its immediate children as a
     * list. Returns outputFile, or null when zip4j throws ZipException.
     */
    public static String zipFiles(String sourceFile, String outputFile, boolean isCreatePath, String pwd) {
        File srcFile = new File(sourceFile);

        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE); // set compression method to deflate compression
        // Set the compression level. This value has to be in between 0 to 9
        parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
        // Set the encryption flag to true
        
        if(!StringUtils.isEmpty(pwd)){
        	// Encryption is enabled only for a non-empty password; otherwise the archive is
        	// written unencrypted.
        	parameters.setEncryptFiles(true);
        	// Set the encryption method to standard Zip Encryption
        	parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        	parameters.setPassword(pwd.toCharArray());
        }
        
        try {
            net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(outputFile);

            if (srcFile.isDirectory()) {
                // If the parameter is set as true,
                // the folder is created in the zip
                // else only the contents are put into
                // the zip file
                if (!isCreatePath) {
                    File[] fileList = srcFile.listFiles();
                    ArrayList<File> arrayList = new ArrayList<File>();
                    Collections.addAll(arrayList, fileList);
                    zipFile.addFiles(arrayList, parameters);
                } else {
                    zipFile.addFolder(srcFile, parameters);
                }
            }
            else {
                zipFile.addFile(srcFile, parameters);
            }

        } catch (ZipException e) {
            e.printStackTrace();
            // Null tells the caller the archive failed; a partly written file at the path is not
            // removed here.
            outputFile = null;
        }
        return outputFile;
    }
    
    /**
     * Sets the charset for decoding entry names before headers are read, rejects an invalid
     * archive, then checks every entry before calling extractAll, so one entry resolving outside
     * destDir aborts with nothing extracted.
     */
    public static void extractZipWithCharset(String archive, String destDir, String charSet) throws ZipException {
    	ZipFile zipFile = new ZipFile(archive);
    	zipFile.setFileNameCharset(charSet);
		if (!zipFile.isValidZipFile()) {
			throw new ZipException("压缩文件不合法,可能被损坏 ：" + archive);
		}
		File destDirFile = new File(destDir);
		if (destDirFile.isDirectory() && !destDirFile.exists()) {
			destDirFile.mkdir();
		}
		List<FileHeader> fileHeaders = zipFile.getFileHeaders();
		if (fileHeaders != null) {
			for (FileHeader fileHeader : fileHeaders) {
				String entryName = fileHeader.getFileName();
				try {
					// E.g. destDir "/data/out" and entry "../x" resolve to "/data/x", which lacks
					// the prefix "/data/out/" and aborts; an IOException from canonicalization is
					// reported as the same ZipException.
					if (!isInsideDirectory(destDirFile, new File(destDirFile, entryName))) {
						throw new ZipException("压缩文件条目路径不合法 ：" + entryName);
					}
				} catch (IOException e) {
					throw new ZipException("压缩文件条目路径不合法 ：" + entryName);
				}
			}
		}
		zipFile.extractAll(destDir);
    }
    
    /**
     * Reads entry names as UTF-8 first and extracts as UTF-8 if any name passes
     * NameCharsetUtil.isSpecifiedCharset, otherwise as GBK; GBK is also kept when reading the
     * headers throws. Returns false for an invalid non-empty archive or when both extractors fail.
     */
    public static boolean extractZipAutoCharset(File zipFile, String destDir) {
    	int unZipSuccess = 1;
    	String charSet = "GBK";
    	try {
			ZipFile archive = new ZipFile(zipFile);
			archive.setFileNameCharset("UTF-8");
			if (!archive.isValidZipFile()) {
				// an empty zip archive is 22 bytes long
				long emptyZipSize = 22;
				// A 22-byte file counts as success with nothing to extract, while any other
				// invalid file fails.
				if (zipFile.length() == emptyZipSize) {
					return true;
				} else {
					return false;
				}
			}
			
			boolean hasSpecifiedCharset = false;
			List<FileHeader> fileHeaders = archive.getFileHeaders();
			// Stops at the first name that matches; later names are not examined.
			for (FileHeader fileHeader : fileHeaders) {
				String fileName = fileHeader.getFileName();
				hasSpecifiedCharset = NameCharsetUtil.isSpecifiedCharset(fileName);
				if (hasSpecifiedCharset) {
					break;
				}
			}
			charSet = hasSpecifiedCharset ? "UTF-8" : "GBK";
		} catch (ZipException e) {
			e.printStackTrace();
		}
		
    	try {
			FileUtils.extractZipWithCharset(zipFile.getAbsolutePath(), destDir, charSet);
			// unZipSuccess starts at 1 and becomes -1 only in the innermost catch, so the result
			// is false only when the fallback extractor also fails.
			unZipSuccess = 1;
		} catch (ZipException e) {
			e.printStackTrace();
			try {
				// The fallback runs on any ZipException from the first attempt, including an
				// invalid archive and a rejected entry path.
				ZipExtractor.unzip(zipFile.getAbsolutePath(), destDir, charSet);
				unZipSuccess = 1;
			} catch (IOException ex) {
				unZipSuccess = -1;
				ex.printStackTrace();
			}
		}
    	return unZipSuccess == 1;
    }
    
    /**
     * Entry paths are appended to destDir by plain concatenation, so destDir is expected to end
     * with a separator. Closes both streams, also when extraction fails.
     */
    public static void unzip(InputStream is, String destDir) throws IOException {
    	// mkdirs creates destDir together with any missing parents.
    	File f = new File(destDir);
		// If the Directory does not exist
			// Make it
		if (!f.exists()) {
			f.mkdirs();
		}

		// Proceed to unZip
		UnzipInputStream zipStream = new UnzipInputStream(new BufferedInputStream(is));
		ZipEntry ze = null;
		try {
		// Entries are read and checked one at a time, so files written for earlier entries stay on
		// disk when a later entry is rejected.
		while ((ze = zipStream.getNextEntry()) != null) {
			
		
			// Get the data
			byte[] buffer = new byte[4096];
			// Get the entry name
			String fileName = ze.getName();
			// The check resolves the entry against f while the writes below use destDir +
			// fileName; the two match only when destDir ends with a separator.
			if (!isInsideDirectory(f, new File(f, fileName))) {
				zipStream.close();
				throw new IOException("Zip entry is outside of the target directory: " + fileName);
			}

			if (ze.isDirectory()) {
				// Create a folder
				File newDir = new File(destDir + fileName);
				newDir.mkdirs();
				// Directory entries only create folders; continue skips the write loop.
				continue;
			}
			// If its not a directory Create and write the file
			File newFile = new File(destDir + fileName);
			// Archives need not list a file's folders as entries of their own
			newFile.getParentFile().mkdirs();
			// Create the fileOutput stream
			FileOutputStream fout = new FileOutputStream(newFile);
			// Both the read buffer and the output buffer are 4096 bytes, so each chunk read is
			// passed on in one write.
			BufferedOutputStream bufout = new BufferedOutputStream(fout, 4096);

			// Buffer the out put
			int read;
			try {
			while ((read = zipStream.read(buffer, 0, 4096)) != -1) {
				bufout.write(buffer, 0, read);
			}

			bufout.flush();
			} finally {
			// Closes each output file even when reading that entry throws.
			bufout.close();
			}

		}
		} finally {
		zipStream.close();
		is.close();
		}
    }

    /**
     * Canonicalizes both paths (resolving ".", ".." and symbolic links), then accepts the target
     * if it equals dir or starts with dir plus a separator; the trailing separator keeps
     * "/data/outside/a" from matching dir "/data/out".
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return targetPath.equals(dirPath) || targetPath.startsWith(prefix);
    }
    
    /**
     * Returns null for anything that is not a regular file and for any read or digest error;
     * otherwise a 32-character lowercase hex string.
     */
    public static String getFileMd5(File file) {
		if (!file.isFile()) {
			return null;
		}
		MessageDigest digest = null;
		FileInputStream in = null;
		byte buffer[] = new byte[1024];
		int len;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			while ((len = in.read(buffer, 0, 1024)) != -1) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		byte[] digestBytes = digest.digest();
		StringBuffer md5Buffer = new StringBuffer("");
		for (int i = 0; i < digestBytes.length; i++) {
			int value = digestBytes[i];
			// Java bytes are signed, so 0xFF arrives as -1 and becomes 255 here, which prints as
			// "ff".
			if (value < 0) {
				value += 256;
			}
			// keep two hex digits per byte
			if (value < 16) {
				// E.g. 10 would print as "a" alone; the "0" makes it "0a" and keeps two digits per
				// byte.
				md5Buffer.append("0");
			}
			md5Buffer.append(Integer.toHexString(value));
		}
		return md5Buffer.toString().toLowerCase();
	}
    
    public static boolean isZipFile(String filePath){
    	// Case-sensitive check of the name only: "book.ZIP" gives false, and the file's content is
    	// never inspected.
    	if(filePath.endsWith(".zip")){
    		return true;
    	}
    	return false;
    }
    
    public static String getFileNameFromPath(String filePath){
    	String  fileName = filePath;
    	// Returns the text after the last "/", e.g. "a/b.txt" → "b.txt"; a path with no "/" or
    	// ending in "/" is returned unchanged, e.g. "a/b/" → "a/b/".
    	int fileNameIndex = filePath.lastIndexOf("/");
    	if(fileNameIndex>=0 && fileNameIndex<filePath.length()-1){
    		fileName = filePath.substring(fileNameIndex + 1);
    	}
    	return fileName;
    }
}
