package qualeren.sharep.whitelist;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import qualeren.sharep.cpu.CpuInfoReader;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFilter {
    private boolean allowed = true;
    private Context context = null;
    private JSONObject whitelistJson;
    private static final String logTag = DeviceFilter.class.getName();

    public DeviceFilter(Context context, String path) {
        this.context = context;
        this.parseWhitelist(path);
    }

    private void parseWhitelist(String whitelistPath) {
        whitelistJson = JsonFileReader.read(whitelistPath);
        Log.d(logTag, "Buld.MODEL:" + android.os.Build.MODEL);
        Log.d(logTag, "Build.HARDWARE:" + android.os.Build.HARDWARE);

        // checks model
        this.allowed = isNotIgnored(android.os.Build.MODEL.toLowerCase(Locale.ENGLISH));

        if (this.allowed) {
            this.allowed = matchesDevice(android.os.Build.MODEL.toLowerCase(Locale.ENGLISH));
            if (!this.allowed) {
                CpuInfoReader reader = new CpuInfoReader();
                reader.read();
                Log.d(logTag, "cpuid:" + reader.cpuId);

                this.allowed = matchesCpu(reader.cpuId.toLowerCase(Locale.ENGLISH));
            }
            if (!this.allowed) {
                this.allowed = matchesHardware(android.os.Build.HARDWARE.toLowerCase(Locale.ENGLISH));
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && ActivityManager.isUserAMonkey()) {
                this.allowed = true;
            }
        }
    }

    private boolean matchesDevice(String modelName) {
        boolean found = false;

        if (this.whitelistJson != null) {
            try {
                JSONArray devices = this.whitelistJson.getJSONArray("device");

                for (int i = 0; i < devices.length(); ++i) {
                    JSONObject pmObj = devices.getJSONObject(i);
                    String pmStr = pmObj.getString("product_model");
                    pmStr = pmStr.toLowerCase(Locale.ENGLISH);

                    if (modelName.contains("mi 3")) {
                        // 红米手机与小米3检测
                        if (modelName.equals(pmStr)) {
                            found = true;
                            break;
                        }
                    } else {
                        if (modelName.contains(pmStr)) {
                            found = true;
                            break;
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return found;
    }

    /**
     * 判断当前设备是否被忽略
     *
     * @param modelName
     * @return false表示被忽略
     */
    private boolean isNotIgnored(String modelName) {
        boolean found = true;

        if (this.whitelistJson != null) {
            try {
                JSONArray devices = this.whitelistJson.getJSONArray("ignores");

                for (int i = 0; i < devices.length(); ++i) {
                    JSONObject pmObj = devices.getJSONObject(i);
                    String pmStr = pmObj.getString("product_model");
                    pmStr = pmStr.toLowerCase(Locale.ENGLISH);

                    if (modelName.contains("mi 3")) {
                        // 红米手机与小米3检测
                        if (modelName.equals(pmStr)) {
                            found = false;
                            break;
                        }
                    } else {
                        if (modelName.contains(pmStr)) {
                            found = false;
                            break;
                        }
                    }

                }
            } catch (JSONException e) {
            }
        }

        return found;
    }

    private boolean matchesCpu(String cpuId) {
        boolean found = false;

        if (this.whitelistJson != null) {
            try {
                JSONArray devices = this.whitelistJson.getJSONArray("cpu");

                for (int i = 0; i < devices.length(); ++i) {
                    JSONObject pmObj = devices.getJSONObject(i);
                    String pmStr = pmObj.getString("name");
                    pmStr = pmStr.toLowerCase(Locale.ENGLISH);
                    if (cpuId.contains(pmStr)) {
                        found = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return found;
    }

    private boolean matchesHardware(String hardware) {
        boolean found = false;

        if (this.whitelistJson != null) {
            try {
                JSONArray devices = this.whitelistJson.getJSONArray("hardware");

                for (int i = 0; i < devices.length(); ++i) {
                    JSONObject pmObj = devices.getJSONObject(i);
                    String pmStr = pmObj.getString("name");
                    pmStr = pmStr.toLowerCase(Locale.ENGLISH);
                    if (hardware.contains(pmStr)) {
                        found = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return found;
    }

    private int scanDeviceModels(String modelName) {
        if (this.whitelistJson != null) {
            try {
                JSONArray devices = this.whitelistJson.getJSONArray("device");

                for (int i = 0; i < devices.length(); ++i) {
                    JSONObject pmObj = devices.getJSONObject(i);
                    String pmStr = pmObj.getString("product_model");
                    pmStr = pmStr.toLowerCase(Locale.ENGLISH);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return 0;
    }

    public boolean isAllowed() {
        return this.allowed;
    }
}
