package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ZBar's ImageScanner (ZBar is native code): decodes QR codes and EAN-13 barcodes
 * in "Y800" images with zxing. Density settings are kept but zxing scans every pixel.
 */
public class ImageScanner {

    private final Map<Integer, Integer> config = new HashMap<Integer, Integer>();
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet(Collections.<Symbol>emptyList());
    private boolean destroyed;

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.EAN_13));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    /** symbol 0 means every symbology. */
    public int setConfig(int symbol, int config, int value) {
        this.config.put(config, value);
        return 0;
    }

    /** Scans the image; returns the number of symbols found (then in getResults), or -1 for an unusable image. */
    public int scanImage(Image image) {
        results = new SymbolSet(Collections.<Symbol>emptyList());
        byte[] data = image.getLuminance();
        if (destroyed || !"Y800".equals(image.getFormat()) && !"GREY".equals(image.getFormat()) || data == null
                || data.length < image.getWidth() * image.getHeight()) {
            return -1;
        }
        LuminanceSource source = new PlanarYUVLuminanceSource(data, image.getWidth(), image.getHeight(),
                image.getCropX(), image.getCropY(), image.getCropWidth(), image.getCropHeight(), false);
        Result result = decode(new BinaryBitmap(new HybridBinarizer(source)));
        if (result == null) {
            result = decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)));
        }
        if (result == null) {
            return 0;
        }
        List<Symbol> symbols = new ArrayList<Symbol>();
        symbols.add(new Symbol(result.getBarcodeFormat() == BarcodeFormat.QR_CODE ? Symbol.QRCODE : Symbol.EAN13,
                result.getText()));
        results = new SymbolSet(symbols);
        return symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }

    /** Frees the scanner; scanImage answers -1 afterwards. */
    public void destroy() {
        destroyed = true;
        results = new SymbolSet(Collections.<Symbol>emptyList());
    }

    private Result decode(BinaryBitmap bitmap) {
        try {
            return reader.decodeWithState(bitmap);
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
