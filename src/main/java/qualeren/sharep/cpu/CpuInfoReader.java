package qualeren.sharep.cpu;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the processor name from /proc/cpuinfo.
 */
public class CpuInfoReader {
    private static final String CPU_INFO_PATH = "/proc/cpuinfo";

    /**
     * The value of the first "Processor" or "model name" line; "" until read() finds one.
     */
    public String cpuId = "";

    public void read() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(CPU_INFO_PATH));
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon).trim();
                if (key.equalsIgnoreCase("Processor") || key.equalsIgnoreCase("model name")) {
                    String value = line.substring(colon + 1).trim();
                    // On x86 "processor" holds the core number, not a name.
                    if (value.length() > 0 && !value.matches("\\d+")) {
                        cpuId = value;
                        break;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
