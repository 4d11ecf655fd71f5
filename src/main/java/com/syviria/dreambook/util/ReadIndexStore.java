/*
 * Keeps one integer reading position in a small JSON file of the form {"readIndex": n} at a path
 * the caller gives.
 */
package com.syviria.dreambook.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadIndexStore {
	
	/**
	 * Returns 0 when the file is missing, cannot be read, is not valid JSON or lacks the key;
	 * errors are only printed.
	 */
	public static int readReadIndex(String path) {
		FileReader fileReader = null;
		try {
			int readIndex = 0;
			File file = new File(path);
			if (file.exists()) {
				fileReader = new FileReader(file);
				char[] fileContent = new char[1024];
				int charsRead = 0;
				StringBuilder content = new StringBuilder();
				// Reads the whole file in 1024-character chunks; read returns -1 at the end, which
				// stops the loop.
				while ((charsRead = fileReader.read(fileContent)) >= 0) {
					content.append(new String(fileContent, 0, charsRead));
				}
				JSONObject readIndexJson = new JSONObject(content.toString());
				readIndex = readIndexJson.optInt("readIndex");
			}
			return readIndex;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		} catch (JSONException e) {
			e.printStackTrace();
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		} finally {
			if (fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}
		}
	}
	
	/**
	 * Overwrites the file with a new object holding only readIndex, creating the file first if
	 * absent; 42 leaves it containing {"readIndex":42}. Failures are printed and not reported to
	 * the caller.
	 */
	public static void writeReadIndex(String path, int readIndex) {
		FileWriter writer = null;
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.createNewFile();
			}
			writer = new FileWriter(file);
			JSONObject json = new JSONObject();
			json.put("readIndex", readIndex);
			writer.write(json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}					
			}
		}
	}
}
