/*
 * Persists download progress in a json file of the form
 * {"single_downloader":[{"guid","download_state","size","download_items":[{"url","progress_data","download_state","size"}]}]}.
 * Each method rereads the whole file through readJsonObject, changes the parsed object in memory
 * and, for updates, rewrites the whole file through writeJsonFile. createDownloadFile has to run
 * first for a path: when the file is absent or cannot be parsed, lookups return null, -1 or 0 and
 * updates write nothing. JSON and IO errors are logged or printed and never thrown to the caller.
 */
package com.syviria.dreambook.util.download;

import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.util.FileUtils;
import com.syviria.dreambook.util.MarkerParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Storing download state in json files. Offers helpers for fetching and saving.
 */
public class DownloadJsonStore {
    /**
     * Created on the first getInstance call; the store holds no other state, so every call goes
     * back to the file.
     */
    private static DownloadJsonStore instance = null;

    private DownloadJsonStore() {
    }

    public static DownloadJsonStore getInstance() {
        if (instance == null) {
            instance = new DownloadJsonStore();
        }
        return instance;
    }


    /**
     * 根据Guid和Url查找下载项，返回json中对应的数据
     *
     * @param jsonPath
     * @param guid
     * @param url
     * @return
     */
    public DownloadItem findDownloadItem(String jsonPath, String guid, String url) {
        DownloadItem info = null;
        // readJsonObject does not use the guid argument; it returns null for an empty path, a
        // missing file or unparsable content, and then the result here is null.
        JSONObject json = readJsonObject(jsonPath, guid);
        if (json != null) {
            try {
                JSONArray downloaders = json.getJSONArray("single_downloader");
                for (int i = 0; i < downloaders.length(); i++) {
                    JSONObject obj = downloaders.getJSONObject(i);
                    String itemGuid = obj.optString("guid");
                    // A null or empty guid never matches, so the result stays null.
                    if (!TextUtils.isEmpty(guid) && guid.equals(itemGuid)) {
                        JSONArray downloadItems = obj.getJSONArray("download_items");
                        for (int subIndex = 0; subIndex < downloadItems.length(); subIndex++) {
                            JSONObject item = downloadItems.getJSONObject(subIndex);
                            String itemUrl = item.optString("url");
                            // url must be non-null; the first item with an equal url wins, and
                            // missing numeric keys read as 0.
                            if (url.equals(itemUrl)) {
                                long totalSize = item.optLong("size");
                                long progressData = item.optLong("progress_data");
                                int downloadState = item.optInt("download_state");
                                info = new DownloadItem();
                                // guid and url come from the arguments, so savePath and extraInfo
                                // of the result stay null.
                                info.setGuid(guid);
                                info.setUrl(url);
                                info.setProgressData(progressData);
                                info.setSize(totalSize);
                                info.setDownloadState(downloadState);
                                break;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * 存储下载进度对象
     *
     * @param jsonPath 存储的json路径
     * @param item     新的下载项
     */
    public void saveDownloadItem(String jsonPath, DownloadItem item) {
        // The item's guid and url must be non-null, since equals is called on both below.
        JSONObject json = readJsonObject(jsonPath, item.getGuid());
        if (json != null) {
            try {
                JSONArray downloaders = json.getJSONArray("single_downloader");
                for (int i = 0; i < downloaders.length(); i++) {
                    JSONObject obj = downloaders.getJSONObject(i);
                    String itemGuid = obj.optString("guid");
                    if (item.getGuid().equals(itemGuid)) {
                        JSONArray downloadItems = obj.getJSONArray("download_items");
                        // An entry with the same url is updated in place, otherwise one is
                        // appended, so repeated saves for one url never add a duplicate inside a
                        // downloader.
                        boolean isExisted = false;
                        for (int subIndex = 0; subIndex < downloadItems.length(); subIndex++) {
                            JSONObject itemObj = downloadItems.getJSONObject(subIndex);
                            String itemUrl = itemObj.optString("url");
                            if (item.getUrl().equals(itemUrl)) {
                                itemObj.put("url", item.getUrl());
                                itemObj.put("progress_data", item.getProgressData());
                                itemObj.put("download_state", item.getDownloadState());
                                itemObj.put("size", item.getSize());
                                isExisted = true;
                                break;
                            }
                        }

                        // For example, saving url "u" into a downloader whose items hold only "v"
                        // appends a second item for "u" with the item's progress, state and size.
                        if (!isExisted) {
                            JSONObject itemObj = new JSONObject();
                            itemObj.put("url", item.getUrl());
                            itemObj.put("progress_data", item.getProgressData());
                            itemObj.put("download_state", item.getDownloadState());
                            itemObj.put("size", item.getSize());
                            downloadItems.put(itemObj);
                        }
                    }
                }

                // The file is rewritten even when no downloader matched the guid, in which case
                // its content is unchanged.
                writeJsonFile(jsonPath, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新下载状态
     *
     * @param jsonPath      json文件路径
     * @param guid          下载的guid
     * @param downloadState 下载状态
     */
    public void updateDownloadState(String jsonPath, String guid, int downloadState) {
        JSONObject json = readJsonObject(jsonPath, guid);
        if (json != null) {
            try {
                JSONArray downloaders = json.getJSONArray("single_downloader");
                for (int i = 0; i < downloaders.length(); i++) {
                    JSONObject obj = downloaders.getJSONObject(i);
                    String itemGuid = obj.optString("guid");
                    if (guid.equals(itemGuid)) {
                        // Only the downloader's own download_state is set; the states of its
                        // download_items are left as they are.
                        obj.put("download_state", downloadState);
                        break;
                    }
                }
                writeJsonFile(jsonPath, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 创建一个下载的json文件
     *
     * @param jsonPath Json存储的位置
     * @param bookGuid 绘本的Guid
     * @return
     */
    public boolean createDownloadFile(String jsonPath, String bookGuid) {
        boolean result = false;
        try {
            // The file is created through FileUtils first so that writeJsonFile, which truncates
            // and writes in place, has a file to replace.
            FileUtils.createFileWithContent(jsonPath, "{}");
            JSONObject bookGuidInfo = new JSONObject();
            JSONArray markerArray = new JSONArray();
            JSONObject markerInfo = new JSONObject();
            markerInfo.put("guid", bookGuid);
            // A fresh file carries state -1, the same value getDownloadState returns when nothing
            // is stored, and an empty download_items array for saveDownloadItem to fill.
            markerInfo.put("download_state", -1);
            markerInfo.put("size", 0);
            JSONArray downloadItems = new JSONArray();
            markerInfo.put("download_items", downloadItems);
            markerArray.put(markerInfo);
            bookGuidInfo.put("single_downloader", markerArray);
            writeJsonFile(jsonPath, bookGuidInfo.toString());
            // true is returned even if writeJsonFile then failed, because it logs its IOException
            // instead of throwing.
            result = true;
        } catch (JSONException e) {
            Log.e("DreamBook", "JSONBuild createJSONFile JSONException error.");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DreamBook", "JSONBuild createJSONFile Exception error.");
        }
        return result;
    }

    /**
     * 获取单个下载项的进度
     *
     * @param jsonPath
     * @param guid
     * @param uri
     * @return
     */
    public long getDownloadProgress(String jsonPath, String guid, String uri) {
        // Returns 0 both when the file or item is missing and when the item really has 0 bytes
        // downloaded.
        long downloadProgress = 0;
        DownloadItem item = findDownloadItem(jsonPath, guid, uri);
        if (item != null) {
            downloadProgress = item.getProgressData();
        }
        return downloadProgress;
    }

    /**
     * 解析DownloadJson，返回JSONObject
     *
     * @param jsonPath
     * @return
     */
    public JSONObject readJsonObject(String jsonPath, String guid) {
        // Any read or parse exception is logged and turns into a null result, which every other
        // method treats as "nothing to do".
        JSONObject json = null;
        if (!TextUtils.isEmpty(jsonPath)) {
            File jsonFile = new File(jsonPath);
            try {
                if (jsonFile != null && jsonFile.exists()) {
                    String content = MarkerParser.getInstance().readFileContent(jsonPath);
                    json = new JSONObject(content);
                }
            } catch (Exception e) {
                Log.e("DreamBook", "JSONBuild getMarkerJSON Exception error.");
            }
        }
        return json;
    }

    /**
     * 获取下载状态 即下载的标签
     *
     * @param jsonPath jsonPath
     * @param guid
     * @return
     */
    public int getDownloadState(String jsonPath, String guid) {
        // guid is compared with each downloader's guid field. The result is -1 when there is no
        // match or no stored state.
        int downloadState = -1;
        JSONObject json = readJsonObject(jsonPath, guid);
        if (json != null) {
            try {
                JSONArray downloaders = json.getJSONArray("single_downloader");
                for (int i = 0; i < downloaders.length(); i++) {
                    JSONObject obj = downloaders.getJSONObject(i);
                    String itemGuid = obj.optString("guid");
                    if (guid.equals(itemGuid)) {
                        // optInt falls back to -1 when the matched downloader has no
                        // download_state key.
                        downloadState = obj.optInt("download_state", -1);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return downloadState;
    }

    /**
     * 写入Json文件
     *
     * @param path
     * @param json
     */
    public void writeJsonFile(String path, String json) {
        // An empty path or empty content skips the write silently; otherwise FileWriter replaces
        // the file's whole content and try-with-resources closes it.
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(json)) {
            try (FileWriter fw = new FileWriter(path)) {
                fw.write(json);
                fw.flush();
            } catch (IOException e) {
                Log.e("DreamBook", "JSONBuild saveJSONFile IOException error.");
            }
        }
    }
}
