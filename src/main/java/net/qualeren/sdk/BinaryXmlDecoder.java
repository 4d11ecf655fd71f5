/*
 * Renders a binary XML buffer as indented text tags in an in-memory buffer. parse reads the string
 * count and element offset from the header, seeks the first start-element chunk, then walks start
 * and end chunks. Names are resolved through getPoolString and readUtf16String, and each tag is
 * written through writeIndented. Output accumulates across parse calls until getResultBytes copies
 * it.
 */
package net.qualeren.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

public class BinaryXmlDecoder {

	private static final String TAG = BinaryXmlDecoder.class.getName();
	
	public static int TYPE_END_NAMESPACE = 0x00100101;
	public static int TYPE_START_ELEMENT = 0x00100102;
	public static int TYPE_END_ELEMENT = 0x00100103;
	public static String INDENT = "                                             ";
	
	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	
	public BinaryXmlDecoder() {
		
	}
	
	public BinaryXmlDecoder(byte[] data) {
		parse(data);
	}
	
	private void writeString(String s) {
		try {
			output.write(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads a little-endian 16-bit unit count, then keeps the first byte of each two-byte unit
	 * that follows and decodes those bytes with the platform charset.
	 */
	public String readUtf16String(byte[] src, int off) {
		int len = src[off + 1] << 8 & 0xFF00 | src[off] & 0xFF;
		byte[] dst = new byte[len];
		for (int i = 0; i < len; ++i) {
			dst[i] = src[off + 2 + i * 2];
		}
		return new String(dst);
	}
	
	/**
	 * Negative indexes give null. Otherwise the index picks a 4-byte entry in the offset table,
	 * and that entry is relative to stringsOffset; with 10 strings, stringsOffset is 76, and index
	 * 2 reads its offset from byte 44.
	 */
	public String getPoolString(byte[] data, int stringPoolOffset, int stringsOffset, int idx) {
		if (idx < 0) return null;
		int off = stringsOffset + readIntLE(data, stringPoolOffset + idx * 4);
		return readUtf16String(data, off);
	}
	
	/**
	 * Two spaces per level, capped at INDENT's 45 spaces; indent must not be negative, or
	 * substring throws. No line break is added between tags.
	 */
	public void writeIndented(int indent, String s) {
		String indentStr = INDENT.substring(0, Math.min(indent * 2, INDENT.length()));
		writeString(indentStr + s);
	}
	
	public void parse(byte[] data) {
		int stringCount = readIntLE(data, 4*4);
		int stringPoolOffset = 36;
		int stringsOffset = stringPoolOffset + stringCount * 4;
		int xmlTagOffset = readIntLE(data, 3*4);
		int ptr = xmlTagOffset;
		while (ptr < data.length - 4 && readIntLE(data, ptr) != TYPE_START_ELEMENT) {
			ptr += 4;
		}
		// no start tag found: fall back to the xml tag offset
		if (ptr >= data.length - 4) {
			ptr = xmlTagOffset;
		}
		int indent = 0;
		int startTagLineNo = -2;
		ArrayDeque<Integer> startTagLineNos = new ArrayDeque<Integer>();
		while (ptr < data.length) {
			int tag0 = readIntLE(data, ptr);
			int lineNo = readIntLE(data, ptr+2*4);
			int nameNsSi = readIntLE(data, ptr+4*4);
			int nameSi = readIntLE(data, ptr+5*4);
			if (tag0 == TYPE_START_ELEMENT) { // XML START TAG
				int flags = readIntLE(data, ptr+6*4);
				int attrCount = readIntLE(data, ptr+7*4) & 0xFFFF;
				// A start chunk spans 9 words, and each attribute after it spans 5 words, which is
				// how ptr advances.
				ptr += 9*4;
				String name = getPoolString(data, stringPoolOffset, stringsOffset, nameSi);
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < attrCount; ++i) {
					int attrNameNsSi = readIntLE(data, ptr);
					int attrNameSi = readIntLE(data, ptr+1*4);
					int attrValueSi = readIntLE(data, ptr+2*4);
					int attrFlags = readIntLE(data, ptr+3*4);
					int attrResId = readIntLE(data, ptr+4*4);
					ptr += 5*4;
					String attrName = getPoolString(data, stringPoolOffset, stringsOffset, attrNameSi);
					// A value index of -1 falls back to the attribute's resource id word, printed
					// in hex.
					String attrValue = attrValueSi != -1 
							? getPoolString(data, stringPoolOffset, stringsOffset, attrValueSi)
							: "resourceID 0x" + Integer.toHexString(attrResId);
					sb.append(" " + attrName + "=\"" + attrValue + "\"");
				}
				writeIndented(indent, "<" + name + sb + ">");
				indent += 1;
				startTagLineNos.push(lineNo);
			} else if (tag0 == TYPE_END_ELEMENT) { // XML END TAG
				indent -= 1;
				startTagLineNo = startTagLineNos.isEmpty() ? -2 : startTagLineNos.pop();
				ptr += 6*4;
				String name = getPoolString(data, stringPoolOffset, stringsOffset, nameSi);
				writeIndented(indent, "</" + name + ">  (line " + startTagLineNo + "-" + lineNo + ")");
			} else {
				// Any other chunk type, including TYPE_END_NAMESPACE, ends the walk.
				break;
			}
		}
	}
	
	public byte[] getResultBytes() {
		return output.toByteArray();
	}
	
	public int readIntLE(byte[] data, int off) {
		// The masks after each shift drop sign extension; bytes 02 01 10 00 give 0x00100102, which
		// is TYPE_START_ELEMENT.
		return 0
			| data[off + 3] << 24 & 0xFF000000
			| data[off + 2] << 16 & 0x00FF0000
			| data[off + 1] <<  8 & 0x0000FF00
			| data[off + 0]       & 0x000000FF;
	}
}
