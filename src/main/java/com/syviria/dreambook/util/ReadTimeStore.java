/*
 * Keeps a per-book read count in memory and persists it as one JSON object in read_time.json under
 * the app root path. load merges the file into the map, recordButton only changes the map, and
 * save writes the whole map back, so counts made since the last save are lost unless save is
 * called.
 */
package com.syviria.dreambook.util;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

/**
 * 读取书籍的阅读次数
 */
public class ReadTimeStore {
	private final String relativePath = "/data/read_time.json"; //相对路径
	private HashMap<String,Integer> readTimes = new HashMap<String,Integer>();
	private String filePath;

	public ReadTimeStore(String appsRootPath) {
		// appsRootPath is given without a trailing separator, because relativePath starts with
		// "/".
		this.filePath = appsRootPath + relativePath;
	}

	/**
	 * 获取一本书的阅读次数
	 */
	public int getReadTime(String bookId){
		Integer value = readTimes.get(bookId);
		// A book with no entry counts as 0.
		return value == null ? 0 : value;
	}

	/**
	 * 阅读次数加一，save写回文件
	 */
	public void recordButton(String id) {
		// Memory only, e.g. a count of 0 becomes 1; nothing is written until save.
		readTimes.put(id, getReadTime(id) + 1);
	}
	
	/**
	 * 加载阅读次数
	 */
	public boolean load() {
		// Returns true only when the file exists and was read and parsed without an exception; a
		// missing file returns false and leaves the map as it is.
		boolean flag = false;
		if (filePath != null) {
			FileReader reader = null;
			try {
				File textFile = new File(filePath);
				if (textFile.exists()) {
					StringBuilder sb = new StringBuilder();
					reader = new FileReader(textFile);
					char[] buffer = new char[1024];
					int len;
					while ((len = reader.read(buffer)) >= 0) {
						sb.append(new String(buffer, 0, len));
					}
					HashMap<String, Integer> tempMap = JSON.parseObject(sb.toString(), HashMap.class);
					if (tempMap != null) {
						// Merges rather than replaces: counts from the file overwrite the same
						// keys, and other keys already in memory stay.
						readTimes.putAll(tempMap);
					}
					flag = true;
				}
			} catch(FileNotFoundException fe) {
				fe.printStackTrace();
			} catch(IOException ie) {
				ie.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(reader != null)
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		}
		return flag;
	}
	
	/**
	 * 保存阅读次数信息到文本文件中
	 */
	public boolean save() {
		boolean flag = false;
		if (filePath != null) {
			FileWriter out = null;
			try {
				File textFile = new File(filePath);
				// Creates the file and any missing parent folders on the first save.
				if(!textFile.exists()){
					FileUtils.createFileAndParents(filePath);
				}
				// FileWriter truncates an existing file, so the file always holds only the current
				// map.
				out = new FileWriter(textFile);
				String jsonStr = JSON.toJSONString(readTimes);
				out.write(jsonStr);
				flag = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return flag;
	}
}
