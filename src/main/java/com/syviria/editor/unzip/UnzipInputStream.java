package com.syviria.editor.unzip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.zip.ZipInputStream;

/**
 * Reads a zip entry by entry: getNextEntry positions the stream at the next entry's data, which
 * read returns until -1 marks its end.
 */
public class UnzipInputStream extends ZipInputStream {

    public UnzipInputStream(InputStream in) {
        super(in);
    }

    /**
     * Entry names are decoded with charset (e.g. GBK for archives made on Chinese Windows).
     */
    public UnzipInputStream(InputStream in, Charset charset) {
        super(in, charset);
    }

    /**
     * Null after the last entry.
     */
    @Override
    public ZipEntry getNextEntry() throws IOException {
        return (ZipEntry) super.getNextEntry();
    }

    @Override
    protected java.util.zip.ZipEntry createZipEntry(String name) {
        return new ZipEntry(name);
    }
}
