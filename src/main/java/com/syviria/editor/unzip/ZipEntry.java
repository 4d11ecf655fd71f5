package com.syviria.editor.unzip;

/**
 * An entry of a zip read through UnzipInputStream.
 */
public class ZipEntry extends java.util.zip.ZipEntry {

    public ZipEntry(String name) {
        super(name);
    }
}
