package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Image: image data for ImageScanner. Formats: "Y800" (8-bit luminance
 * bytes, e.g. the Y plane at the start of a camera's NV21 frame) and "RGB4" (ARGB ints as from
 * Bitmap.getPixels), which convert("Y800") turns into luminance.
 */
public class Image {

    private final int width;
    private final int height;
    private final String format;
    private byte[] bytes;
    private int[] pixels;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
        this.cropWidth = width;
        this.cropHeight = height;
    }

    public void setData(byte[] data) {
        this.bytes = data;
    }

    public void setData(int[] data) {
        this.pixels = data;
    }

    /** Only this rectangle is scanned. */
    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    /** A copy in the given format; only "Y800" is made, from "RGB4" or "Y800" data. */
    public Image convert(String format) {
        if (!"Y800".equals(format)) {
            throw new UnsupportedOperationException("only Y800 images are made: " + format);
        }
        Image image = new Image(width, height, format);
        image.setCrop(cropX, cropY, cropWidth, cropHeight);
        if (pixels != null) {
            byte[] luminance = new byte[width * height];
            for (int i = 0; i < luminance.length; i++) {
                int p = pixels[i];
                luminance[i] = (byte) ((((p >> 16) & 0xff) + 2 * ((p >> 8) & 0xff) + (p & 0xff)) / 4);
            }
            image.setData(luminance);
        } else {
            image.setData(bytes);
        }
        return image;
    }

    String getFormat() {
        return format;
    }

    byte[] getLuminance() {
        return bytes;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getCropX() {
        return cropX;
    }

    int getCropY() {
        return cropY;
    }

    int getCropWidth() {
        return cropWidth;
    }

    int getCropHeight() {
        return cropHeight;
    }
}
