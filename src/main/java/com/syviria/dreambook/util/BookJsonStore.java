/*
 * Reads and writes the app's book-editing JSON files on local storage through one shared instance.
 * Most public methods load a file with readJsonFile, change the parsed org.json tree and write the
 * whole text back with saveJsonFile. The files handled include a book store file, action and
 * custom-marker files, a page-replacement file, a DIY book info file and a shared data collection
 * file of click records. The book store file holds the page markers array, a running counter under
 * totolAddedNum that supplies each new marker's num, and the book's info fields. loadBookInfo
 * reads the markers through getPageMarkers and, when no preview page is stored, picks one through
 * selectMarkerUrls, selectUrlFromCounts and pickFallbackUrl.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.syviria.dreambook.R;
import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.BookComment;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.CustomMarker;
import com.syviria.dreambook.model.CustomMarkers;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.model.PageMarker;
import com.syviria.dreambook.model.UserCommentContent;
import com.syviria.dreambook.model.Vector3D;
import com.syviria.dreammoments.model.DynamicComment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Book json store
 */
public class BookJsonStore {

    /**
     * Lazily created single instance. getInstance is synchronized, so two threads calling it at
     * the same time get the same object. The class has no other fields, so all state lives in the
     * files it reads and writes.
     */
    private static BookJsonStore instance = null;
    public synchronized static BookJsonStore getInstance() {
        if (null == instance) {
            instance = new BookJsonStore();
        }
        return instance;
    }

    /**
     * Private so that instances come only from getInstance.
     */
    private BookJsonStore() {
    }

    /**
     * 格式化时间
     */
    private String formatTime(long millis) {
        // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between callers. It formats in the device's default time zone and locale, as
        // year-month-day and a 24-hour time down to seconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(millis));
    }

    /**
     * 更换预览图后，需重新选择新的预览图
     * @param list
     * @param needBreaks
     * @param bookGuid
     * @return
     */
    private String pickFallbackUrl( List<PageMarker> list,ArrayList<String> needBreaks,String bookGuid){
        // Returns the URL of the first marker whose num, written as a decimal string, is not
        // listed in needBreaks. If every marker is listed, or the URL found is empty, it falls
        // back to the first marker. Example: nums 2,3,4 with needBreaks [2,3] give marker 4's URL;
        // with needBreaks [2,3,4] they give marker 2's. An empty list throws
        // IndexOutOfBoundsException at the fallback.
        String toReturn=null;
        for(int i=0;i<list.size();i++){
            if(needBreaks.contains(String.valueOf((list.get(i)).getNum()))){
                continue;
            }
            toReturn=list.get(i).getURL(bookGuid);
            break;
        }
        //最终确定不下来，直接使用第一张
        if(TextUtils.isEmpty(toReturn))
            toReturn=list.get(0).getURL(bookGuid);
        return toReturn;
    }

    /**
     * remove item in json array
     * @param inArray
     * @param position
     * @return
     */
    private JSONArray removeJSONArrayItem(JSONArray inArray, int position) {
        // Builds a new array holding every element except the one at position and leaves the input
        // array as it was. A position outside 0..length-1 copies every element. Any exception
        // while copying is logged, and whatever was copied up to that point is returned.
        JSONArray outArray = new JSONArray();
        try {
            for (int i = 0; i < inArray.length(); i++) {
                if (i != position) {
                    outArray.put(inArray.get(i));
                }
            }
        }
        catch (Exception e) {
            Log.e("DreamBook", "JSONBuild removeJSONArray Exception error.");
        }

        return outArray;
    }

    /**
     * Inserts objInputAfter at index. It first saves the elements from index onward, then
     * overwrites slot index, then writes the saved elements back shifted one place to the right.
     * Example: [a,b,c] with index 1 becomes [a,x,b,c]. An index equal to the length appends, and
     * an index beyond it makes org.json pad the gap with nulls. Elements from index on must be
     * JSON objects. Otherwise getJSONObject throws during the copy, before the array is changed,
     * and the error is only printed.
     */
    private void insertJSONObject(JSONArray array, int index, JSONObject objInputAfter){
        try {
            JSONArray jsonArrayTemp= new JSONArray();
            for (int i = index; i < array.length(); i++) {
                jsonArrayTemp.put(array.getJSONObject(i));
            }
            array.put(index, objInputAfter);
            for (int j = 0; j < jsonArrayTemp.length(); j++) {
                array.put(index + j + 1, jsonArrayTemp.getJSONObject(j));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * fill card marker json
     * @param objTarget
     * @param sourceMarker
     */
    private void fillCustomMarkerJson(JSONObject objTarget, CustomMarker sourceMarker)
    {
        if (null == objTarget && null == sourceMarker)
        {
            return;
        }

        try
        {
            // Writes pageIndex, totolAddedNum and pageMarkers under the keys that
            // loadCustomMarkers reads back. curNum is also written, but loadCustomMarkers
            // recomputes that count from the page markers it keeps.
            objTarget.put("pageIndex", sourceMarker.getPageIndex());
            objTarget.put("curNum", sourceMarker.getCurTotalNum());
            objTarget.put("totolAddedNum", sourceMarker.getTotalAddedNum());
            // The pageMarkers value is replaced with a fresh array built from the source marker,
            // so entries no longer in the CustomMarker disappear from the file. Null page markers
            // are skipped.
            JSONArray arrayPageMarker = new JSONArray();
            for (int i = 0; i < sourceMarker.getPageMarkersSize(); i++)
            {
                PageMarker pageMarker = sourceMarker.getPageMarkerByIndex(i);
                if (null == pageMarker)
                {
                    continue;
                }

                JSONObject objPageMarker = new JSONObject();
                if (null != objPageMarker)
                {
                    // getURL receives an empty string here, while the preview-selection methods
                    // pass the book guid.
                    objPageMarker.put("url", pageMarker.getURL(""));
                    objPageMarker.put("num", pageMarker.getNum());
                }

                arrayPageMarker.put(objPageMarker);
            }

            objTarget.put("pageMarkers", arrayPageMarker);
        }
        catch (JSONException e)
        {
            Log.e("DreamBook", "addPageMarker JSONException error.");
        }
    }

    /**
     * Picks one page image URL for the book preview and returns it as a one-element array.
     * Hot-point counts come from MarkerManager.countButton3Ds for markerPath and are keyed by
     * marker num as a string. With a single marker, that marker's URL is used. Otherwise the first
     * marker is removed from the caller's list, and the choice is made among the rest, preferring
     * the marker with the most hot points that does not exceed 18. The list passed in is changed
     * by this call.
     */
    private String[] selectMarkerUrls(List<PageMarker> list, String markerPath, String bookGuid) {
        String[] toReturn = new String[1];
        MarkerManager markerManager = new MarkerManager(markerPath);
        HashMap<String, Integer> counts = markerManager.countButton3Ds();

        // An empty list goes to the else branch and throws at list.remove(0). loadBookInfo calls
        // this only with a non-empty list.
        if (list.size() == 1) {
            // 只有一张普通的，没得选了
            toReturn[0] = list.get(0).getURL(bookGuid);
        } else {
            // 先移除普通的
            list.remove(0);

            // No marker has hot points, so the first remaining marker is used, which was the
            // second entry of the original list.
            if (counts.size() == 0) {
                // 没有热点的，使用第一张普通的
                toReturn[0] = list.get(0).getURL(bookGuid);
            } else {
                // 热点数都不小于18时，改用另一种方式选图
                boolean hasSmallCount = false;
                // Looks for any count below 18. If there is none, every counted marker has at
                // least 18, and selectUrlFromCounts makes the choice instead.
                for (Integer num : counts.values()) {
                    if (num < 18) {
                        hasSmallCount = true;
                        break;
                    }
                }
                if (!hasSmallCount) {
                    return selectUrlFromCounts(list, counts, bookGuid);
                }
                // 找到不超过18的最大那个，输出
                int maxButtonCount = 0;
                // key stays empty when no count lies in 1..18. The name lookup below then finds
                // nothing, and the first remaining marker is used.
                String key = "";
                for (String keySet : counts.keySet()) {
                    int buttonCount = counts.get(keySet);
                    // The strict comparison keeps the first key seen among equal counts, and which
                    // key comes first depends on HashMap iteration order. Example: counts {2:5,
                    // 3:12, 4:20} give key 3 with 12.
                    if (buttonCount > maxButtonCount && buttonCount <= 18) {
                        maxButtonCount = buttonCount;
                        key = keySet;
                    }

                    // When only one marker remains and a count above 18 is met during the scan,
                    // that single marker is returned at once.
                    if (list.size() == 1 && buttonCount > 18) {
                        toReturn[0] = list.get(0).getURL(bookGuid);
                        return toReturn;
                    }
                }
                // 找到了热点最多的图，输出
                for (PageMarker pageMarker : list) {
                    // Keys are matched against the marker num written as a decimal string, so key
                    // 3 matches the marker whose num is 3.
                    if (key.equals(String.valueOf(pageMarker.getNum()))) {
                        toReturn[0] = pageMarker.getURL(bookGuid);
                        break;
                    }
                }
                // This covers an empty key and a key that belongs to no remaining marker, such as
                // the first marker removed above.
                if (TextUtils.isEmpty(toReturn[0])) {
                    toReturn[0] = list.get(0).getURL(bookGuid);
                }
            }
        }
        return toReturn;
    }

    /**
     * Runs only when every counted marker has 18 or more hot points. With no count entry for num
     * 1, the first remaining marker is used when counts.size() equals list.size(); with an entry
     * for num 1, it is used when counts.size() - 1 equals list.size(). Otherwise pickFallbackUrl
     * picks the first marker that has no count. Example: list nums [2,3,4] and counts {2:20, 3:25}
     * without key 1 give sizes 2 and 3, so pickFallbackUrl returns marker 4.
     */
    private String[] selectUrlFromCounts(List<PageMarker> list, HashMap<String, Integer> counts, String bookGuid) {
        String[] toReturn = new String[1];
        // Every counted num goes into needBreaks, so pickFallbackUrl skips markers that have hot
        // points.
        Iterator<String> keys = counts.keySet().iterator();
        ArrayList<String> needBreaks = new ArrayList<>();
        while (keys.hasNext()) {
            needBreaks.add(keys.next());
        }
        if (counts.get("1") == null) {
            // 普通的图没有热点
            if (counts.size() == list.size()) {
                // 没有热点的都是普通图
                toReturn[0] = list.get(0).getURL(bookGuid);
            } else {
                toReturn[0] = pickFallbackUrl(list, needBreaks, bookGuid);
            }
        } else {
            // 普通图有热点，看看普通ter去掉，是不是都有热点
            if (list.size() == counts.size() - 1) {
                // 普通图都有热点
                toReturn[0] = list.get(0).getURL(bookGuid);
            } else {
                toReturn[0] = pickFallbackUrl(list, needBreaks, bookGuid);
            }
        }
        return toReturn;
    }


    /********************** create file ***************************/

    /**
     * save json file
     */
    private void saveJsonFile(String path, String data){
        // An empty path or empty data returns without writing, so a file is never overwritten with
        // empty text. FileWriter truncates the file and rewrites all of it in the platform default
        // charset. The try-with-resources closes the writer even when writing fails, and the
        // explicit close inside it is then repeated without effect. An IOException is only logged;
        // callers get no signal of it.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(data)) {
            return;
        }
        try (FileWriter writer = new FileWriter(path)) {
            writer.write(data);
            writer.flush();
            writer.close();
        }
        catch(IOException e){
            Log.e("DreamBook", "JSONBuild saveJSONFile IOException error.");
        }
    }

    /**
     * 读取json文件
     * @param path
     * @return
     */
    private JSONObject readJsonFile(String path)
    {
        // Returns null for an empty path, a missing file, empty content, or content that does not
        // parse to a JSON object. For a JSON array, the cast to JSONObject throws
        // ClassCastException, and the catch logs it. Most methods in this class read through here
        // and treat null as nothing to update.
        JSONObject jsonObject = null;
        if (TextUtils.isEmpty(path))
        {
            return jsonObject;
        }
        File file = new File(path);
        if (null != file && file.exists())
        {
            try
            {
                String str = MarkerParser.getInstance().readFileContent(path);
                if (TextUtils.isEmpty(str))
                {
                    return jsonObject;
                }
                // JSONTokener.nextValue parses only the first value in the text; anything after it
                // is not checked.
                JSONTokener jsonTokener = new JSONTokener(str);
                if (jsonTokener != null)
                {
                    jsonObject = (JSONObject) jsonTokener.nextValue();
                }
            }
            catch (Exception e)
            {
                Log.e("DreamBook", "JSONBuild getMarkerJSON Exception error.");
            }
        }
        return jsonObject;
    }

    /**
     * Creates the file and its parent directories when the file is missing, then writes the
     * object's compact text. An IOException from creating the file is printed and the write is
     * skipped. An empty path skips the creation step, and saveJsonFile then ignores the call.
     */
    public void saveJsonObject(org.json.JSONObject jsonObject,String path)
    {
        try
        {
            if (!TextUtils.isEmpty(path))
            {
                File jsonFile = new File(path);
                if (null != jsonFile && !jsonFile.exists())
                {
                    FileUtils.createFileAndParents(path);
                }
            }
            saveJsonFile(path, jsonObject.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在指定位置添加翻页点读卡片到json
     * @param markerId
     */
    public void addPageMarker(String rootDirPath, String markerId, int index)
    {
        // Inserts a new page marker at index in the book store file at rootDirPath. A missing file
        // is created with a zero counter and an empty pageMarkers array. The totolAddedNum counter
        // is raised by one, and its new value becomes the marker's num. Deleting markers elsewhere
        // in this class does not lower the counter, so nums keep rising. Example: counter 4 and
        // markerId a/b/p7.jpg give num 5 and url /markers/p7.jpg.
        File bookStoreJsonFile = new File(rootDirPath);
        try
        {
            if (null != bookStoreJsonFile)
            {
                JSONObject objTarget = null;
                if (!bookStoreJsonFile.exists())
                {
                    FileUtils.createFileAndParents(rootDirPath);
                    objTarget = new JSONObject();
                    if (null != objTarget)
                    {
                        objTarget.put("totolAddedNum", 0);
                        JSONArray arrayPageMarker = new JSONArray();
                        objTarget.put("pageMarkers", arrayPageMarker);
                    }
                }
                else
                {
                    objTarget = readJsonFile(rootDirPath);
                }

                if (null != objTarget)
                {
                    try
                    {
                        int nTotalAddNum = objTarget.optInt("totolAddedNum", 0);
                        // The pre-increment stores the raised counter and also hands the same
                        // value to the new marker's num.
                        objTarget.put("totolAddedNum", ++nTotalAddNum);

                        JSONArray arrayPageMarker = objTarget.optJSONArray("pageMarkers");

                        JSONObject objPageMarker = new JSONObject();
                        objPageMarker.put("num", nTotalAddNum);
                        // lastIndexOf returns -1 when markerId has no slash, so the whole markerId
                        // follows /markers/.
                        objPageMarker.put("url", "/markers/" + markerId.substring(markerId.lastIndexOf("/") + 1));

                        // index may range from 0 to the array length. A larger index leaves null
                        // padding, as insertJSONObject describes.
                        insertJSONObject(arrayPageMarker, index, objPageMarker);
                    }
                    catch (JSONException e)
                    {
                        Log.e("DreamBook", "addPageMarker JSONException error.");
                    }
                }

                saveJsonFile(rootDirPath, objTarget.toString());
            }
        }
        catch (Exception e)
        {
            Log.e("DreamBook", "JSONBuild saveMarkerClickState Exception error.");
        }
    }

    /**
     * 替换图书中某一页的全部图片副本
     * 如果旧图同时为图书封面、预览图，则新图也分别更新为图书封面、预览图
     * @param createMarkerJsonPath
     * @param newPageMarkerUrl
     * @param index
     */
    public void replacePageMarker(String createMarkerJsonPath, String newPageMarkerUrl,
                                       int index) {
        // Replaces the marker at index with one whose url is /markers/ plus the new file name,
        // keeping the old num. It then carries the cover and the first preview page over to the
        // new image. When the stored bookCover or first bookPreviewPages entry contains the old
        // marker url, it is set to newPageMarkerUrl exactly as passed, which is the full path
        // rather than the /markers/ form. bookPreviewPages is rewritten as a one-element array, so
        // any further preview entries are dropped.
        JSONObject objTarget;
        objTarget = readJsonFile(createMarkerJsonPath);
        if (null == objTarget) {
            return;
        }

        String oldPageMarkerUrl = null;
        String oldCover = null; // 图书封面
        String oldPrePage = null; // 图书预览页
        try {
            JSONArray arrayPageMarker = objTarget.optJSONArray("pageMarkers");
            JSONObject objPageMarkerOld = arrayPageMarker.optJSONObject(index);
            if (null != objPageMarkerOld) {
                oldPageMarkerUrl = objPageMarkerOld.optString("url");
            }

            JSONObject objPageMarker = new JSONObject();
            // getJSONObject throws JSONException when index is out of range or the slot is not an
            // object. The catch logs it, and the file is saved back with its content unchanged.
            objPageMarker.put("num", arrayPageMarker.getJSONObject(index).optInt("num"));
            objPageMarker.put("url", "/markers/" + newPageMarkerUrl.substring(newPageMarkerUrl.lastIndexOf("/") + 1));
            // 首先记录老图，然后在原位置替换新图
            arrayPageMarker.put(index, objPageMarker);

            // 如果换的图是老的封面 那换到新的图也是封面
            oldCover = objTarget.optString("bookCover");
            JSONArray preImgs = objTarget.optJSONArray("bookPreviewPages"); // 预览页可能有多页
            // optString(0) gives an empty string when the array is empty, and the preview update
            // below is then skipped.
            oldPrePage = null != preImgs ? preImgs.optString(0) : null;
            if (!TextUtils.isEmpty(oldCover)) {
                objTarget.put("bookCover", oldCover.contains(oldPageMarkerUrl) ?
                        newPageMarkerUrl : oldCover);
            }
            if (!TextUtils.isEmpty(oldPrePage)) {
                oldPrePage = oldPrePage.contains(oldPageMarkerUrl) ?
                        newPageMarkerUrl : oldPrePage;
                JSONArray newArray = new JSONArray();
                newArray.put(oldPrePage);
                objTarget.put("bookPreviewPages", newArray);
            }
        } catch (JSONException e) {
            Log.e("DreamBook", "addPageMarker JSONException error.");
        }
        saveJsonFile(createMarkerJsonPath, objTarget.toString());
    }

    /**
     * Searches the actions array for an entry whose actionId equals the given id. It returns false
     * for empty arguments, an unreadable file, or a missing or empty actions array. It also
     * returns false when it reaches an entry that is not a JSON object before any match, because
     * that exception ends the search.
     */
    public boolean hasAction(String strDirPath, String actionId)
    {
        boolean isExist = false;
        if (TextUtils.isEmpty(strDirPath) || TextUtils.isEmpty(actionId))
        {
            return isExist;
        }

        JSONObject jsonObject = readJsonFile(strDirPath);
        if (null == jsonObject)
        {
            return isExist;
        }

        try
        {
            JSONArray array = jsonObject.optJSONArray("actions");
            if (null == array || array.length() == 0)
            {
                return isExist;
            }

            for (int i = 0; i < array.length(); i ++)
            {
                JSONObject objAction = array.getJSONObject(i);
                if (null == objAction)
                {
                    continue;
                }

                String strActionId = objAction.optString("actionId");
                if (actionId.equals(strActionId))
                {
                    isExist = true;
                    break;
                }
            }
        }
        catch (JSONException e)
        {

        }

        return isExist;
    }

    /**
     * 文件不存在时创建json文件，写入从1到clickCnt的编号
     * @param dirPath
     * @param clickCnt
     */
    public boolean createMarkerFile(String dirPath, int clickCnt){
        // Creates the file only when it is missing and writes keys "1" through clickCnt, each
        // mapped to its own number. Example: clickCnt 3 gives {"1":1,"2":2,"3":3}; zero or a
        // negative count gives {}. An existing file is left untouched and still counts as success.
        // The result is false only for an empty path or when creating the file throws.
        boolean isCreateSuccess = false;
        if (TextUtils.isEmpty(dirPath)){
            return isCreateSuccess;
        }
        File markerFile = new File(dirPath);
        if (null != markerFile && !markerFile.exists()){
            try {
                FileUtils.createFileAndParents(dirPath);
                JSONObject objDefault = new JSONObject();
                if (null != objDefault){
                    for (int i = 0; i < clickCnt; i++) {
                        objDefault.put(String.valueOf(i + 1), i + 1);
                    }
                }
                saveJsonFile(dirPath, objDefault.toString());
            }
            catch (Exception e)
            {
                Log.e("DreamBook", "JSONBuild saveMarkerClickState Exception error.");
                return isCreateSuccess;
            }
        }
        isCreateSuccess = true;
        return isCreateSuccess;
    }

    /**
     * 保存图书的创作信息（绘本名字、作者、封面图、简介、标签、预览页）(保存到json文件)
     * @param dirPath
     * @param bookBaseDirPath
     * @param diyBookInfo
     */
    public void saveBookInfo(String dirPath, String bookBaseDirPath, DIYBookInfo diyBookInfo)
    {
        // Writes the book's editing info into the book store file. It keeps the existing
        // totolAddedNum (a missing counter becomes 0) and pageMarkers, and overwrites the other
        // fields from diyBookInfo. bookGUID receives bookBaseDirPath. A missing file is first
        // created with a zero counter and an empty pageMarkers array. Any exception, including one
        // caused by an existing file that cannot be parsed, is only logged, and nothing is
        // written.
        File bookStoreJsonFile = new File(dirPath);
        try {
            if (null != bookStoreJsonFile) {
                JSONObject objTarget;
                if (!bookStoreJsonFile.exists()) {
                    FileUtils.createFileAndParents(dirPath);
                    objTarget = new JSONObject();
                    objTarget.put("totolAddedNum", 0);
                    JSONArray arrayPageMarker = new JSONArray();
                    objTarget.put("pageMarkers", arrayPageMarker);
                } else {
                    objTarget = readJsonFile(dirPath);
                    objTarget.put("totolAddedNum", objTarget.optInt("totolAddedNum", 0));
                    // With no pageMarkers array, optJSONArray gives null. Putting null under a key
                    // removes that key in Android's org.json.
                    objTarget.put("pageMarkers", objTarget.optJSONArray("pageMarkers"));
                }

                if (null != objTarget) {
                    objTarget.put("bookGUID", bookBaseDirPath);
                    objTarget.put("bookName", diyBookInfo.getBookName());
                    objTarget.put("author", diyBookInfo.getBookCreatorName());
                    objTarget.put("bookCover", diyBookInfo.getBookCover());
                    objTarget.put("bookDESC", diyBookInfo.getBookDesc());
                    objTarget.put("selectedIndex", diyBookInfo.getSelectedIndex());
                    objTarget.put("selectedPageIndex", diyBookInfo.getSelectedPageIndex());
                    // Tags are copied one by one into a new array, so tags from an earlier save
                    // are replaced rather than merged.
                    JSONArray tagArray = new JSONArray();
                    if (null != diyBookInfo.getBookTagList())
                    {
                        int len = diyBookInfo.getBookTagList().length;
                        for (int i = 0; i < len; i ++) {
                            tagArray.put(diyBookInfo.getBookTagList()[i]);
                        }
                    }
                    objTarget.put("bookTags", tagArray);
                    // A null preview list is stored as an empty array, so the bookPreviewPages key
                    // is always present after a save.
                    JSONArray previewPagesArray = new JSONArray();
                    if (null != diyBookInfo.getBookPreviewPage()) {
                        for (int i = 0; i < diyBookInfo.getBookPreviewPage().length; i++) {
                            previewPagesArray.put(diyBookInfo.getBookPreviewPage()[i]);
                        }
                        objTarget.put("bookPreviewPages", previewPagesArray);
                    }else{
                        objTarget.put("bookPreviewPages",new JSONArray());
                    }
                }
                saveJsonFile(dirPath, objTarget.toString());
            }
        } catch (Exception e) {
            Log.e("DreamBook", "JSONBuild saveMarkerClickState Exception error.");
        }
    }

    /**
     * 增加绘本热点文件
     * @param rootDirPath
     * @return
     */
    public boolean createHotPointFile(String rootDirPath)
    {
        // Creates a file holding an empty actions array when the file is missing and leaves an
        // existing file as it is. The result is true unless the path is empty or creating the file
        // throws. addAction and hasAction read this actions array.
        boolean isCreateSuccess = false;
        if (TextUtils.isEmpty(rootDirPath))
        {
            return isCreateSuccess;
        }

        File hotPointsJsonFile = new File(rootDirPath);
        try
        {
            if (null != hotPointsJsonFile && !hotPointsJsonFile.exists())
            {
                FileUtils.createFileAndParents(rootDirPath);

                JSONObject objDefault = new JSONObject();
                if (null != objDefault)
                {
                    JSONArray arrayActions = new JSONArray();
                    objDefault.put("actions", arrayActions);
                }

                saveJsonFile(rootDirPath, objDefault.toString());
            }

            isCreateSuccess = true;
        }
        catch(JSONException e){
            Log.e("DreamBook", "JSONBuild createHotPointJSONFile JSONException error.");
        }
        catch (Exception e)
        {
            Log.e("DreamBook", "JSONBuild createHotPointJSONFile Exception error.");
        }

        return isCreateSuccess;
    }

    /**
     * 创建自定义点读-随机复读-连续点读卡片
     * @param rootDirPath
     * @return
     */
    public boolean createCustomMarkerFile(String rootDirPath)
    {
        // Follows the same pattern as createHotPointFile, but with an empty markers array.
        // addCustomMarker, loadCustomMarkers and removeCustomMarker work on that array.
        boolean isCreateSuccess = false;
        if (TextUtils.isEmpty(rootDirPath))
        {
            return isCreateSuccess;
        }

        File customMarkerJsonFile = new File(rootDirPath);
        try
        {
            if (null != customMarkerJsonFile && !customMarkerJsonFile.exists())
            {
                FileUtils.createFileAndParents(rootDirPath);

                JSONObject objDefault = new JSONObject();
                if (null != objDefault)
                {
                    JSONArray arrayActions = new JSONArray();
                    objDefault.put("markers", arrayActions);
                }

                saveJsonFile(rootDirPath, objDefault.toString());
            }

            isCreateSuccess = true;
        }
        catch(JSONException e)
        {
            Log.e("DreamBook", "JSONBuild createCustomMarkerJSONFile JSONException error.");
        }
        catch (Exception e)
        {
            Log.e("DreamBook", "JSONBuild createCustomMarkerJSONFile Exception error.");
        }

        return isCreateSuccess;
    }

    /**
     * 创建替换图页信息
     * @param rootDirPath
     * @return
     */
    public boolean createChangeMarkerFile(String rootDirPath)
    {
        // Follows the same pattern, but with an empty pages array. setPageUrl, getPageUrl and
        // clearPageUrl read and update it.
        boolean isCreateSuccess = false;
        if (TextUtils.isEmpty(rootDirPath))
        {
            return isCreateSuccess;
        }

        File changeMarkerJsonFile = new File(rootDirPath);
        try
        {
            if (null != changeMarkerJsonFile && !changeMarkerJsonFile.exists())
            {
                FileUtils.createFileAndParents(rootDirPath);

                JSONObject objDefault = new JSONObject();
                if (null != objDefault)
                {
                    JSONArray arrayActions = new JSONArray();
                    objDefault.put("pages", arrayActions);
                }

                saveJsonFile(rootDirPath, objDefault.toString());
            }

            isCreateSuccess = true;
        }
        catch(JSONException e)
        {
            Log.e("DreamBook", "JSONBuild createChangeMarkerJSONFile JSONException error.");
        }
        catch (Exception e)
        {
            Log.e("DreamBook", "JSONBuild createChangeMarkerJSONFile Exception error.");
        }

        return isCreateSuccess;
    }

    /**
     * 保存自定义点读-随机复读-连续点读卡片信息
     * @param customMarkerJsonFileDir
     * @param newCustomMarker
     */
    public boolean addCustomMarker(String customMarkerJsonFileDir, CustomMarker newCustomMarker)
    {
        // Adds a marker or updates an existing one by page index. The first stored marker with the
        // same pageIndex is overwritten in place through fillCustomMarkerJson; otherwise a new
        // entry is appended. Returns false for an empty path, a null marker or an unreadable file.
        // Otherwise it returns true once the markers array is put back and saveJsonFile is called,
        // since saveJsonFile reports no write errors.
        boolean isSaveOK = false;
        if (TextUtils.isEmpty(customMarkerJsonFileDir) || null == newCustomMarker)
        {
            return isSaveOK;
        }

        JSONObject objTarget = readJsonFile(customMarkerJsonFileDir);
        if (null == objTarget)
        {
            return isSaveOK;
        }

        JSONArray arrayMarkers = objTarget.optJSONArray("markers");
        if (null == arrayMarkers)
        {
            arrayMarkers = new JSONArray();
        }

        if (arrayMarkers.length() > 0)
        {
            // i is declared outside the loop so the check after it can tell whether the loop ran
            // to the end without a match breaking out early.
            int i;
            for (i = 0; i < arrayMarkers.length(); i++)
            {
                try
                {
                    JSONObject objMarker = arrayMarkers.getJSONObject(i);
                    if (null == objMarker)
                    {
                        continue;
                    }
                    // optInt defaults to 0, so a stored entry without pageIndex matches a new
                    // marker for page 0.
                    int nMarkerPageIndex = objMarker.optInt("pageIndex");
                    if (nMarkerPageIndex == newCustomMarker.getPageIndex())
                    {
                        fillCustomMarkerJson(objMarker, newCustomMarker);
                        break;
                    }
                } catch (JSONException e)
                {
                    Log.e("DreamBook", "JSONBuild addPageMarker JSONException error1.");
                }
            }

            // 没有同一页的卡片时追加
            if (i == arrayMarkers.length())
            {
                JSONObject newMarkerObj = new JSONObject();
                fillCustomMarkerJson(newMarkerObj, newCustomMarker);
                arrayMarkers.put(newMarkerObj);
            }
        } else
        {
            JSONObject newMarkerObj = new JSONObject();
            fillCustomMarkerJson(newMarkerObj, newCustomMarker);
            arrayMarkers.put(newMarkerObj);
        }

        try
        {
            // The array must be put back here when it was created fresh because the file had no
            // markers key.
            objTarget.put("markers", arrayMarkers);
            saveJsonFile(customMarkerJsonFileDir, objTarget.toString());
            isSaveOK = true;
        } catch (JSONException e)
        {
            Log.e("DreamBook", "JSONBuild addPageMarker JSONException error2.");
        }

        return isSaveOK;
    }

    /**
     * 添加热点actionId到json
     * @param rootJsonFileDir
     */
    public boolean addAction(String rootJsonFileDir, String actionId)
    {
        // Appends a new entry holding only actionId and does not check for duplicates; hasAction
        // can be used to find existing ids. Returns false for empty arguments or an unreadable
        // file.
        boolean isSaveOK = false;
        if (TextUtils.isEmpty(rootJsonFileDir) || TextUtils.isEmpty(actionId))
        {
            return isSaveOK;
        }

        JSONObject objTarget = readJsonFile(rootJsonFileDir);
        if (null == objTarget)
        {
            return isSaveOK;
        }
        if (null != objTarget)
        {
            try
            {
                JSONArray actionsArray = objTarget.optJSONArray("actions");
                if (null == actionsArray)
                {
                    actionsArray = new JSONArray();
                }

                JSONObject objAction = new JSONObject();
                objAction.put("actionId", actionId);
                actionsArray.put(objAction);

                saveJsonFile(rootJsonFileDir, objTarget.toString());
            } catch (JSONException e)
            {
                return isSaveOK;
            }
        }

        isSaveOK = true;
        return isSaveOK;
    }

    /**********************load file***************************/

    /**
     * 设置已编辑翻页的页信息
     * @param strDirPath
     * @param pageIndex
     * @param pageUrl
     * @return
     */
    public boolean setPageUrl(String strDirPath, int pageIndex, String pageUrl)
    {
        // Records the replacement image for pageIndex in the pages array. If an entry for that
        // index exists, its old image file is deleted through FileUtils.deleteFilePath and the url
        // is overwritten. Otherwise a new {pageIndex, url} entry is appended. Returns false for an
        // empty path or url, a negative index, an unreadable file, or an entry whose pageIndex is
        // missing or not numeric. In that last case getInt throws and nothing is saved.
        boolean isSetOK = false;
        if (TextUtils.isEmpty(strDirPath) || TextUtils.isEmpty(pageUrl) || pageIndex < 0)
        {
            return isSetOK;
        }

        JSONObject jsonObject = readJsonFile(strDirPath);
        if (null == jsonObject)
        {
            return isSetOK;
        }
        try
        {
            if (null != jsonObject)
            {
                JSONArray arrayPageInfo = jsonObject.optJSONArray("pages");
                // A missing or empty array skips the search and appends straight away. A missing
                // pages key gets a new array here.
                if (null == arrayPageInfo || arrayPageInfo.length() == 0)
                {
                    if (arrayPageInfo == null)
                    {
                        arrayPageInfo = new JSONArray();
                    }

                    JSONObject objPageInfo = new JSONObject();
                    objPageInfo.put("pageIndex", pageIndex);
                    objPageInfo.put("url", pageUrl);
                    arrayPageInfo.put(objPageInfo);
                } else
                {
                    boolean isExist = false;
                    for (int i = 0; i < arrayPageInfo.length(); i ++)
                    {
                        JSONObject objPageInfo = arrayPageInfo.getJSONObject(i);
                        if (null == objPageInfo)
                        {
                            continue;
                        }
                        // getInt throws JSONException when pageIndex is missing or not numeric,
                        // which jumps to the empty catch and returns false.
                        int index = objPageInfo.getInt("pageIndex");
                        if (index == pageIndex)
                        {
                            isExist = true;
                            FileUtils.deleteFilePath(objPageInfo.optString("url"));
                            objPageInfo.put("url", pageUrl);
                            break;
                        }
                    }

                    if (!isExist)
                    {
                        JSONObject objPageInfo = new JSONObject();
                        objPageInfo.put("pageIndex", pageIndex);
                        objPageInfo.put("url", pageUrl);
                        arrayPageInfo.put(objPageInfo);
                    }
                }
                saveJsonFile(strDirPath, jsonObject.toString());
            }
            isSetOK = true;
        }
        catch (JSONException e)
        {
        }

        return isSetOK;
    }

    /**
     * 获取已编辑翻页的页信息
     * @param strDirPath
     * @param pageIndex
     * @return
     */
    public String getPageUrl(String strDirPath, int pageIndex)
    {
        // Returns the url of the first pages entry with the given index. It gives an empty string
        // when that entry has no url. It gives null when there is no matching entry, the path is
        // empty, the index is negative or the file cannot be read. After the lookup, the parsed
        // content is written back to the same file.
        String pageUrl = null;
        if (TextUtils.isEmpty(strDirPath) || pageIndex < 0)
        {
            return null;
        }

        JSONObject jsonObject = readJsonFile(strDirPath);
        if (null == jsonObject)
        {
            return pageUrl;
        }

        try
        {
            JSONArray arrayPageInfo = jsonObject.optJSONArray("pages");
            if (null != arrayPageInfo && arrayPageInfo.length() > 0)
            {
                for (int i = 0; i < arrayPageInfo.length(); i ++)
                {
                    JSONObject objPageInfo = arrayPageInfo.getJSONObject(i);
                    if (null == objPageInfo)
                    {
                        continue;
                    }
                    int index = objPageInfo.getInt("pageIndex");
                    if (index == pageIndex)
                    {
                        // The empty-string default lets callers tell a page whose url was cleared
                        // by clearPageUrl from a page with no entry, which gives null.
                        pageUrl =  objPageInfo.optString("url", "");
                        break;
                    }
                }
            }
            saveJsonFile(strDirPath, jsonObject.toString());
        }
        catch (JSONException e)
        {
        }

        return pageUrl;
    }

    /**
     * 替换图书名、作者
     * @param strDirPath
     * @param bookName
     * @param author
     */
    public void updateBookNameAuthor(String strDirPath, String bookName , String author){
        // Overwrites only bookName and author in an existing file. A null value removes that key,
        // under Android's org.json put rules. A missing or unreadable file is left alone.
        if (TextUtils.isEmpty(strDirPath))
        {
            return;
        }
        JSONObject jsonObject ;
        try {
            jsonObject = readJsonFile(strDirPath);
            if(null != jsonObject){
                jsonObject.put("bookName",bookName);
                jsonObject.put("author", author);
                saveJsonFile(strDirPath,jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除指定位置的翻页点读卡片及其图片
     * @param customMarkerJsonFileDir
     * @param curPage
     */
    public void clearPageMarker(String customMarkerJsonFileDir,int curPage)
    {
        // Removes the entry at position curPage from pageMarkers, deletes the image file named by
        // its url, and saves the array rebuilt without it. totolAddedNum is not changed, so
        // markers added later still get new nums. An entry that is not a JSON object is also left
        // out, since its exception skips it. A curPage outside the array rewrites the same entries
        // and deletes nothing.
        if (TextUtils.isEmpty(customMarkerJsonFileDir))
        {
            return;
        }

        JSONObject objTarget = readJsonFile(customMarkerJsonFileDir);
        JSONArray  arrayPageMarker  = new JSONArray();
        if (null != objTarget)
        {

            JSONArray pageMarkersArray = objTarget.optJSONArray("pageMarkers");
                for (int i = 0; i < pageMarkersArray.length(); i ++)
                {
                    try {
                        JSONObject object = pageMarkersArray.getJSONObject(i);
                        if(i != curPage){
                            arrayPageMarker.put(object);
                        }else{
                            FileUtils.deleteFilePath(object.optString("url"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            try {
                objTarget.put("pageMarkers", arrayPageMarker);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            saveJsonFile(customMarkerJsonFileDir, objTarget.toString());
        }
    }

    /**
     * 清空页信息,删除多余的替图
     * @param strDirPath
     * @param pageIndex
     * @return
     */
    public boolean clearPageUrl(String strDirPath, int pageIndex)  {
        // Deletes the replacement image of the matching pages entry and blanks its url instead of
        // removing the entry, so getPageUrl then returns an empty string for that page. Returns
        // true when the file is missing or unreadable, or when no entry matches. Returns false
        // only for an empty path, a negative index, or a JSONException from an entry without a
        // numeric pageIndex.
        boolean result = false;
        if (TextUtils.isEmpty(strDirPath) || pageIndex < 0)
        {
            return result;
        }

        JSONObject jsonObject = readJsonFile(strDirPath);
        if (null != jsonObject)
        {
            try
            {
                JSONArray arrayPageInfo = jsonObject.optJSONArray("pages");
                if (null != arrayPageInfo && arrayPageInfo.length() > 0)
                    for (int i = 0; i < arrayPageInfo.length(); i++) {
                        JSONObject objPageInfo = arrayPageInfo.getJSONObject(i);
                        if (null == objPageInfo) {
                            continue;
                        }
                        int index = objPageInfo.getInt("pageIndex");
                        if (index == pageIndex) {
                            FileUtils.deleteFilePath(objPageInfo.optString("url"));
                            objPageInfo.put("url","");
                            break;
                        }
                    }
                saveJsonFile(strDirPath, jsonObject.toString());
            }
            catch (JSONException e)
            {
                return result;
            }
        }

        result = true;
        return result;
    }

    /**
     * 创建并写入绘本数据信息json文件
     * @param dirPath
     * @param diyBookInfo
     */
    public void saveDIYBookInfo(String dirPath, DIYBookInfo diyBookInfo){
        // Builds a fresh DIY book info object and overwrites the file with it; unlike
        // saveBookInfo, nothing from an existing file is kept. Its keys (bookPreviewPage,
        // bookTagList, bookCreatorName, bookSelectedPageIndex) differ from the book store file and
        // match what loadDIYBookInfo reads. osType and version_name are written as fixed values.
        // The file is not created through FileUtils here, so its directory must already exist for
        // FileWriter to succeed.
        File jsonFile = new File(dirPath);
        try {
            if (null != jsonFile){
                JSONObject objDefault = new JSONObject();
                if (null != objDefault){
                    objDefault.put("osType", "android");
                    objDefault.put("version_name", "1.0.0");
                    objDefault.put("bookName", diyBookInfo.getBookName());
                    objDefault.put("bookCreator", diyBookInfo.getBookCreator());
                    objDefault.put("bookCreatorName", diyBookInfo.getBookCreatorName());
                    objDefault.put("bookCover", diyBookInfo.getBookCover());
                    objDefault.put("bookSelectedPageIndex", diyBookInfo.getSelectedPageIndex());
                    JSONArray pageArray = new JSONArray();
                    if (null != diyBookInfo.getBookPreviewPage()) {
                        for (int i = 0; i < diyBookInfo.getBookPreviewPage().length; i ++) {
                            pageArray.put(diyBookInfo.getBookPreviewPage()[i]);
                        }
                    }
                    objDefault.put("bookPreviewPage", pageArray);
                    objDefault.put("bookDESC", diyBookInfo.getBookDesc());
                    JSONArray tagArray = new JSONArray();
                    if (null != diyBookInfo.getBookTagList()) {
                        int len = diyBookInfo.getBookTagList().length;
                        for (int i = 0; i < len; i ++) {
                            tagArray.put(diyBookInfo.getBookTagList()[i]);
                        }
                    }
                    objDefault.put("bookTagList", tagArray);
                    JSONArray fileJsonArray = new JSONArray();
                    // filelist is put only from inside the loop, so the key is written only when
                    // the list has at least one entry. A null or empty list leaves the key out,
                    // and loadDIYBookInfo then does not set a file list.
                    List<DIYBookInfo.FileList> fileList = diyBookInfo.getFileList();
                    if (null != fileJsonArray && null != fileList) {
                        for (DIYBookInfo.FileList fileListBean : fileList ) {
                            JSONObject fileJson = new JSONObject();
                            if (null != fileJson) {
                                fileJson.put("fileName", fileListBean.getFileName());
                                fileJson.put("fileMD5", fileListBean.getFileMD5());
                                fileJson.put("fileSize", fileListBean.getFileSize());
                                fileJsonArray.put(fileJson);
                            }
                            objDefault.put("filelist", fileJsonArray);
                        }
                    }
                    saveJsonFile(dirPath, objDefault.toString());
                }
            }
        }
        catch (Exception e)
        {
            Log.e("DreamBook", "JSONBuild saveDIYInfoClickState Exception error.");
        }
    }

    /**
     * 读取json文件，获取图书翻页点读卡片信息 以及仓库江图书的信息
     * @param markerJsonPath
     * @return
     */
    public DIYBookInfo loadBookInfo(String markerJsonPath, String path) {
        // Builds a DIYBookInfo from the book store file: name, author, cover, description, tags
        // and preview pages. The selected index and selected page num are derived from where the
        // first preview image appears among the page markers. When the file stores no preview
        // page, one is chosen with selectMarkerUrls, using hot-point counts read from path.
        // Returns null only for an empty markerJsonPath. An unreadable file gives a DIYBookInfo
        // with no fields set.
        if (TextUtils.isEmpty(markerJsonPath)) {
            return null;
        }
        //读取标记文件信息
        DIYBookInfo bookInfo = new DIYBookInfo();

        String bookGuid = null;
        String bookName = null;
        String bookAuthor = null;
        String bookCover = null;
        String bookDesc = null;
        int[] bookTags = null;
        String[] bookPreviewPages = null;
        boolean isMarkerPrePage = true;
        String selectedIndex = null;
        String selectedPageIndex = null;
        List<PageMarker> pageMarkers = new ArrayList<>();
        // getPageMarkers reads the same file on its own; a missing or unreadable file gives an
        // empty list here. The list is a local copy, so removals by selectMarkerUrls do not touch
        // the file.
        pageMarkers.addAll(getPageMarkers(markerJsonPath));
        try {
            JSONObject jsonObject = readJsonFile(markerJsonPath);
             if (null != jsonObject) {
                bookGuid = jsonObject.optString("bookGUID");
                bookName = jsonObject.optString("bookName");
                bookAuthor = jsonObject.optString("author");
                bookCover = jsonObject.optString("bookCover");
                bookDesc = jsonObject.optString("bookDESC");

                JSONArray tagArray = jsonObject.optJSONArray("bookTags");
                if (null != tagArray) {
                    int len = tagArray.length();
                    bookTags = new int[len];
                    for (int k = 0; k < len; k++) {
                        // A tag may be stored as a number or a numeric string, because both pass
                        // through String.valueOf and parseInt. A non-numeric tag throws
                        // NumberFormatException, which this method does not catch and so reaches
                        // the caller.
                        bookTags[k] = Integer.parseInt(String.valueOf(tagArray.get(k)));
                    }
                }else {
                    bookTags = new int[0];
                }

                 //获取预览页的图
                 JSONArray prePageImgArray = jsonObject.optJSONArray("bookPreviewPages");
                 if (null != prePageImgArray && prePageImgArray.length() != 0) {
                     int prePageCount = prePageImgArray.length();
                     bookPreviewPages = new String[prePageCount];
                     for (int j = 0; j < prePageCount; j++) {
                         // Each stored preview entry must be a JSON string for this cast to
                         // succeed.
                         bookPreviewPages[j] = (String) prePageImgArray.get(j);
                     }
                     isMarkerPrePage = false;
                 } else if (!pageMarkers.isEmpty()) {//如果json中没有预览页信息则从普通页中自动抽取页做封面图
                     // Only reached when bookPreviewPages is missing or empty and page markers
                     // exist. isMarkerPrePage stays true only when more than one marker exists.
                     isMarkerPrePage = pageMarkers.size() > 1;
                     bookPreviewPages = selectMarkerUrls(pageMarkers,path,bookGuid);
                 }

                // selectedIndex and selectedPageIndex start as null, so both are always derived
                // here from the first preview page and never read from the file.
                if (TextUtils.isEmpty(selectedIndex)) {
                    // This loop runs only when pageMarkers is non-empty. In that case
                    // bookPreviewPages was set by one of the two branches above, so index 0 exists
                    // whenever the array was filled.
                    for (int i=0; i<pageMarkers.size();i++) {
                        //获取选种封面在翻页页面的位置
                        if (bookPreviewPages[0].contains(pageMarkers.get(i).getURL(bookGuid))) {
                            // selectMarkerUrls removes the first entry of pageMarkers when the
                            // list holds more than one. For such auto-picked previews, i+1 therefore
                            // maps back to the position in the full list. Previews read from the
                            // file keep i.
                            selectedIndex = isMarkerPrePage ? String.valueOf(i+1) : String.valueOf(i);
                            break;
                        }
                    }
                }

                if (TextUtils.isEmpty(selectedPageIndex)) {
                    // Unlike the loop above, this one does not break, so the num of the last
                    // matching marker wins. Example: markers with nums 3 and 5 whose URLs are both
                    // contained in the first preview URL give "5".
                    for (int i=0; i<pageMarkers.size();i++) {
                        if (bookPreviewPages[0].contains(pageMarkers.get(i).getURL(bookGuid))) {
                            selectedPageIndex = String.valueOf(pageMarkers.get(i).getNum());
                        }
                    }
                }
                bookInfo.setBookName(bookName);
                bookInfo.setBookCreatorName(bookAuthor);
                bookInfo.setBookCover(bookCover);
                bookInfo.setBookDesc(bookDesc);
                bookInfo.setBookTagList(bookTags);
                bookInfo.setBookPreviewPage(bookPreviewPages);
                bookInfo.setSelectedIndex(selectedIndex);
                bookInfo.setSelectedPageIndex(selectedPageIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookInfo;
    }
    
    /**
     * 读取json文件，获取图书翻页点读卡片信息
     * @param markerJsonPath
     * @return
     */
    public DIYBookInfo loadDIYBookInfo(String markerJsonPath) {
        // Reads the DIY book info file written by saveDIYBookInfo. A missing file gives an empty
        // DIYBookInfo, and empty content gives null. bookPreviewPage and bookTagList must be
        // present. If either is missing, the null array throws, the catch prints it, and the
        // object is returned with none of its fields set, because every setter runs only after
        // both arrays are parsed.
        if (TextUtils.isEmpty(markerJsonPath)) {
            return null;
        }
        File diyBookJsonFile = new File(markerJsonPath);
        DIYBookInfo diyBookInfo = new DIYBookInfo();
        if (null != diyBookJsonFile && diyBookJsonFile.exists()) {
            try {
                String jsonStr = MarkerParser.getInstance().readFileContent(markerJsonPath);
                if (TextUtils.isEmpty(jsonStr)) {
                    return null;
                }
                // The JSONObject constructor is used here instead of readJsonFile. Content that is
                // not an object therefore throws into the catch below, and the empty DIYBookInfo
                // is returned.
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (null != jsonObject) {
                    String bookname = jsonObject.optString("bookName",
                            AppUtils.getResources().getString(R.string.my_diybook));
                    int bookCreator = jsonObject.optInt("bookCreator", 0);
                    String author = jsonObject.optString("bookCreatorName",AppUtils.getResources().getString(R.string.tourist));
                    String cover = jsonObject.optString("bookCover");
                    String selectedPageIndex = jsonObject.optString("bookSelectedPageIndex");
                    //获取预览页的图
                    JSONArray prePageImgArray = jsonObject.optJSONArray("bookPreviewPage");
                    int prePageCount = prePageImgArray.length();
                    String[] bookPreviewPages = new String[prePageCount];
                    for (int j = 0; j < prePageCount; j ++) {
                        bookPreviewPages[j] = (String) prePageImgArray.get(j);
                    }
                    String bookDESC = jsonObject.optString("bookDESC","");
                    JSONArray tagArray = jsonObject.optJSONArray("bookTagList");
                    int[] bookTags = new int[tagArray.length()];
                    for (int k = 0; k < bookTags.length; k ++) {
                        bookTags[k] = Integer.parseInt(String.valueOf(tagArray.get(k)));
                    }
                    JSONArray jsonArray  = jsonObject.optJSONArray("filelist");
                    if (null != jsonArray) {
                        ArrayList<DIYBookInfo.FileList> fileEntries = new ArrayList<>();
                        int len = jsonArray.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            if (null == object) {
                                continue;
                            }
                            DIYBookInfo.FileList fileList = new DIYBookInfo.FileList();
                            fileList.setFileName(object.optString("fileName", ""));
                            fileList.setFileMD5(object.optString("fileMD5", ""));
                            // optInt yields 0 for a missing or non-numeric fileSize, and the
                            // missing string fields become empty strings.
                            fileList.setFileSize(object.optInt("fileSize", 0));
                            fileEntries.add(fileList);
                        }
                        diyBookInfo.setFileList(fileEntries);
                    }
                    diyBookInfo.setBookName(bookname);
                    diyBookInfo.setBookCreator(bookCreator);
                    diyBookInfo.setBookCreatorName(author);
                    diyBookInfo.setBookCover(cover);
                    diyBookInfo.setBookPreviewPage(bookPreviewPages);
                    diyBookInfo.setBookDesc(bookDESC);
                    diyBookInfo.setBookTagList(bookTags);
                    diyBookInfo.setSelectedPageIndex(selectedPageIndex);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return diyBookInfo;
    }

    /**
     * Turns each Button3D into a hot-point object and stores the array under key in
     * markerJSONObject, replacing any earlier array there. The path prefix is removed from each
     * button URL with String.replace, which removes every occurrence of path, not only a leading
     * one. On the first JSONException, the method returns false without putting anything under
     * key. Nothing is written to disk here.
     */
    public boolean addButtons3D(JSONObject markerJSONObject, String key, String path, Collection<Button3D> buttons) {
        boolean isAddOK = false;
        JSONArray arrayHotPoint = new JSONArray();
        for (Button3D button3D : buttons) {
            JSONObject objHotPoint = new JSONObject();
            if (null != objHotPoint) {
                try {
                    Vector3D position = button3D.getPosition();
                    objHotPoint.put("url", button3D.getUrl().replace(path, ""));
                    objHotPoint.put("type", button3D.getType());
                    objHotPoint.put("btn_y", position.getY());
                    objHotPoint.put("source", button3D.getSource());
                    objHotPoint.put("actionId", button3D.getID());
                    objHotPoint.put("btn_x", position.getX());
                    arrayHotPoint.put(objHotPoint);
                } catch (JSONException e) {
                    Log.e("DreamBook", "JSONBuild addButton3D JSONException error.");
                    return isAddOK;
                }
            }
        }
        try {
            markerJSONObject.put(key, arrayHotPoint);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isAddOK = true;
        return isAddOK;
    }

    /**
     * Reads a flag named type from the book store file that ARUtil locates for userGuid. A missing
     * path, missing file, unreadable file or missing key gives false.
     */
    public boolean isMarked(String userGuid, String type) {
        String markerJsonFilePath = ARUtil.getInstance().getBookstoreJsonPath(userGuid);
        if(TextUtils.isEmpty(markerJsonFilePath) || !FileUtils.fileExists(markerJsonFilePath)) {
            return false;
        }
        JSONObject jsonObject = readJsonFile(markerJsonFilePath);
        if (null != jsonObject) {
            return jsonObject.optBoolean(type, false);
        }
        return false;
    }

    /**
     * Sets the flag named type to true, creating the file when it is missing. Returns true after
     * the write, including when the flag was already set, in which case the file is rewritten
     * unchanged. An existing file that cannot be parsed gives a null objDefault; the toString call
     * then throws, and the catch returns false.
     */
    public boolean markFlag(String markerPath, String type) {
        if (TextUtils.isEmpty(markerPath)) {
            return false;
        }
        boolean isMarked = false;
        File jsonFile = new File(markerPath);
        try {
            if (null != jsonFile) {
                JSONObject objDefault;
                if (!jsonFile.exists()) {
                    FileUtils.createFileAndParents(markerPath);
                    objDefault = new JSONObject();
                    if (null != objDefault) {
                        objDefault.put(type, true);
                    }

                    saveJsonFile(markerPath, objDefault.toString());
                } else {
                    objDefault = readJsonFile(markerPath);
                    if (null != objDefault && !objDefault.optBoolean(type, false)) {
                        objDefault.put(type, true);
                    }
                    saveJsonFile(markerPath, objDefault.toString());
                }
                isMarked = true;
            }
        } catch (Exception e) {
            Log.e("DreamBook", "JSONBuild saveMarkerClickState Exception error.");
        }
        return isMarked;
    }

    /**
     * Works like markFlag, but also stores an entry whose key is value and whose content is the
     * type string. Both entries are written only when the flag was not already true, so a later
     * call with a different value leaves the first pair as it was. Example: type "guide" with
     * value "p3" gives {"guide":true,"p3":"guide"}.
     */
    public boolean markFlagWithValue(String markerPath, String type, String value) {
        if (TextUtils.isEmpty(markerPath)) {
            return false;
        }
        boolean isMarked = false;
        File jsonFile = new File(markerPath);
        try {
            if (null != jsonFile) {
                JSONObject objDefault;
                if (!jsonFile.exists()) {
                    FileUtils.createFileAndParents(markerPath);
                    objDefault = new JSONObject();
                    if (null != objDefault) {
                        objDefault.put(type, true);
                        objDefault.put(value, type);
                    }

                    saveJsonFile(markerPath, objDefault.toString());
                } else {
                    objDefault = readJsonFile(markerPath);
                    if (null != objDefault && !objDefault.optBoolean(type, false)) {
                        objDefault.put(type, true);
                        objDefault.put(value, type);
                    }
                    saveJsonFile(markerPath, objDefault.toString());
                }
                isMarked = true;
            }
        } catch (Exception e) {
            Log.e("DreamBook", "JSONBuild saveMarkerClickState Exception error.");
        }
        return isMarked;
    }

    /**
     * 获取图书翻页点读卡片信息
     * @param markerJsonPath
     * @return
     */
    public List<PageMarker> getPageMarkers(String markerJsonPath)
    {
        // Turns each pageMarkers entry into a PageMarker with its url and num, keeping the file's
        // order. An entry that is not a JSON object is skipped after its exception is printed.
        // Returns null for an empty path and an empty list for a missing or unreadable file.
        if (TextUtils.isEmpty(markerJsonPath))
        {
            return null;
        }
        //读取标记文件信息
        List<PageMarker> pageMarkers = new ArrayList<PageMarker>();

        JSONObject jsonObject = readJsonFile(markerJsonPath);
        if (null != jsonObject)
        {
            JSONArray markers = jsonObject.optJSONArray("pageMarkers");
            for (int i = 0; i < markers.length(); i ++)
            {
                try
                {
                    JSONObject object = markers.getJSONObject(i);
                    PageMarker newPageMarker = new PageMarker();
                    newPageMarker.setURL(object.optString("url"));
                    newPageMarker.setNum(object.optInt("num"));
                    pageMarkers.add(newPageMarker);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return pageMarkers;
    }

    /**
     * 获取累计添加的翻页点读卡片数
     * @param markerJsonPath
     * @return
     */
    public int getTotalAddedNum(String markerJsonPath){
        // Reads the counter that addPageMarker raises. Gives 0 for an empty path, an unreadable
        // file or a missing key, and the next marker added gets this value plus one.
        int total = 0;
        if (TextUtils.isEmpty(markerJsonPath)){
            return total;
        }

        JSONObject jsonObject = readJsonFile(markerJsonPath);
        if (null != jsonObject){
            total = jsonObject.optInt("totolAddedNum", 0);
        }
        return total;
    }

    /**
     * load card mark from file
     * @param markerJsonPath
     */
    public CustomMarkers loadCustomMarkers(String markerJsonPath)
    {
        // Returns null for an empty path, an unreadable file, or a missing or empty markers array.
        // Each marker keeps only the page markers whose url names an existing file, and its
        // current count is then set to how many were kept. A marker whose pageMarkers array is
        // missing or empty is skipped entirely instead of being added empty. A JSONException on
        // one marker is logged, and the loop goes on with the next.
        if(TextUtils.isEmpty(markerJsonPath))
        {
            return null;
        }

        CustomMarkers cardMarker = null;

        JSONObject jsonObject = readJsonFile(markerJsonPath);
        if (null != jsonObject)
        {
            JSONArray arrayMarker = jsonObject.optJSONArray("markers");
            if (null == arrayMarker || arrayMarker.length() == 0)
            {
                return cardMarker;
            }

            cardMarker = new CustomMarkers();
            for (int i = 0; i < arrayMarker.length(); i++)
            {
                try
                {
                    JSONObject objMarker = arrayMarker.getJSONObject(i);
                    if (null == objMarker)
                    {
                        continue;
                    }

                    CustomMarker customMarker = new CustomMarker();
                    // optInt defaults keep a marker loadable even without totolAddedNum or
                    // pageIndex, which then become 0.
                    int nTotalAddNum = objMarker.optInt("totolAddedNum", 0);
                    customMarker.setTotalAddedNum(nTotalAddNum);
                    customMarker.setPageIndex(objMarker.optInt("pageIndex", 0));
                    JSONArray pageMarkerArray = objMarker.optJSONArray("pageMarkers");
                    if (null == pageMarkerArray || pageMarkerArray.length() == 0)
                    {
                        continue;
                    }

                    for (int j = 0; j < pageMarkerArray.length(); j ++)
                    {
                        JSONObject objPageMarker = (JSONObject) pageMarkerArray.get(j);
                        if (null == objPageMarker)
                        {
                            continue;
                        }

                        PageMarker pageMarker = new PageMarker();
                        pageMarker.setNum(objPageMarker.optInt("num"));
                        pageMarker.setURL(objPageMarker.optString("url"));
                        //检测文件是否存在
                        if(FileUtils.fileExists(objPageMarker.optString("url")))
                        {
                            customMarker.addPageMarker(pageMarker, false);
                        }
                    }

                    cardMarker.addCustomMarkerByOrder(customMarker);
                    customMarker.setCurTotalNum(customMarker.getPageMarkersSize());
                }
                catch (JSONException e)
                {
                    Log.e("DreamBook", "JSONBuild getCustomMarkers JSONException error.");
                }
            }
        }

        return cardMarker;
    }

    /**
     * 删除自定义点读-随机复读-连续点读卡片信息
     * @param customMarkerJsonFileDir
     * @param nPageIndex
     */
    public boolean removeCustomMarker(String customMarkerJsonFileDir, int nPageIndex)
    {
        // Removes the first stored marker whose pageIndex matches, rebuilding the array through
        // removeJSONArrayItem, and saves at once. Returns false for an empty path, a negative
        // index, an unreadable file or no match. A stored entry without pageIndex counts as page
        // 0.
        boolean isDeleteOK = false;
        if (TextUtils.isEmpty(customMarkerJsonFileDir) || nPageIndex < 0)
        {
            return isDeleteOK;
        }

        JSONObject objTarget = readJsonFile(customMarkerJsonFileDir);
        if (null == objTarget)
        {
            return isDeleteOK;
        }

        JSONArray arrayMarkers = objTarget.optJSONArray("markers");
        if (null != arrayMarkers && arrayMarkers.length() > 0)
        {
            for (int i = 0; i < arrayMarkers.length(); i++)
            {
                try
                {
                    JSONObject objMarker = arrayMarkers.getJSONObject(i);
                    if (null == objMarker)
                    {
                        continue;
                    }
                    int nMarkerPageIndex = objMarker.optInt("pageIndex");
                    if (nMarkerPageIndex == nPageIndex)
                    {
                        objTarget.put("markers", removeJSONArrayItem(arrayMarkers, i));
                        saveJsonFile(customMarkerJsonFileDir, objTarget.toString());
                        isDeleteOK = true;
                        // The break is needed because arrayMarkers is the old array; iterating on
                        // after the replacement would test entries that are no longer stored.
                        break;
                    }
                } catch (JSONException e)
                {
                    Log.e("DreamBook", "JSONBuild removeCustomMarker JSONException error.");
                }
            }
        }

        return isDeleteOK;
    }

    /**
     * 读取json中所有的整数值
     * @param path
     * @return
     */
    public List<Integer> getIntValues(String path){
        // Collects every top-level value that getInt accepts from the curriculum schedule file
        // that ARUtil locates for path, in the order keys() returns them. Values that are not
        // numeric are skipped after their exception is printed. getInt also converts numeric
        // strings and truncates decimals, so "7" and 7.9 both give 7. Returns null when the file
        // is missing or unreadable and an empty list when no value is numeric.
        String key;
        List<Integer> toReturn= null;
        String jsonfilePath = ARUtil.getInstance().getCurriculumSchedulePath(path);
        if(TextUtils.isEmpty(jsonfilePath) || !FileUtils.fileExists(jsonfilePath)) {
            return toReturn;
        }

        JSONObject jsonObject = readJsonFile(jsonfilePath);

        if (null != jsonObject) {
            toReturn=new ArrayList<>();
            Iterator<String> keysItr = jsonObject.keys();
            while(keysItr.hasNext()){
                key = keysItr.next();
                try {
                    int value = jsonObject.getInt(key);
                    toReturn.add(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return toReturn;

    }

    /**
     * 获取某一个值
     * @param path
     * @param key
     * @return
     */
    public int getIntValue(String path,String key){
        // This reads the book store path from ARUtil, not the curriculum schedule path used by
        // getIntValues and removeKey. It gives -1 for a missing path or file, an unreadable file,
        // or a key whose value is missing or not numeric.
        String jsonfilePath = ARUtil.getInstance().getBookstoreJsonPath(path);
        if(TextUtils.isEmpty(jsonfilePath) || !FileUtils.fileExists(jsonfilePath)){
            return -1;
        }
        JSONObject jsonObject = readJsonFile(jsonfilePath);
        return jsonObject != null ? jsonObject.optInt(key,-1) : -1;
    }

    /**
     * 移除Key
     * @param path
     * @param key
     */
    public void removeKey(String path, String key){
        // Deletes key from the curriculum schedule file and rewrites the file. When the key is
        // absent, the content stays the same but is still written back. Removing the last key
        // writes {}.
        String jsonfilePath = ARUtil.getInstance().getCurriculumSchedulePath(path);
        if(TextUtils.isEmpty(jsonfilePath) || !FileUtils.fileExists(jsonfilePath)){
            return ;
        }
        JSONObject jsonObject = readJsonFile(jsonfilePath);
        if(null != jsonObject){
            jsonObject.remove(key);
            saveJsonFile(jsonfilePath,jsonObject.toString());
        }
    }

    /**
     * 将 ugc 点击存进 json 方便之后的上传数据
     * @param bookGuid GUID
     * @param page 页
     * @param ugcType UGC类型
     * @param userId 用户id
     * @param device 设备id
     * @return
     */
    public boolean recordUgcClick(String bookGuid, String page, String ugcType, String userId, String device) {
        // Appends one UGC click record to the Para2 array of the shared data collection file under
        // the app root path. The file must already exist and hold a JSON object; otherwise false
        // is returned and nothing is created. ugcType is not checked, and a null ugcType leaves
        // the UGCTYPE key out of the record.
        boolean isSaveOK = false;
        if (TextUtils.isEmpty(bookGuid) || TextUtils.isEmpty(page) ||  TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(device)) {
            return isSaveOK;
        }
        String collectionPath = MXRConstant.APP_ROOT_PATH + "dataCollection.json";
        JSONObject objTarget = readJsonFile(collectionPath);
        if (null == objTarget) {
            return isSaveOK;
        }

        JSONArray array = objTarget.optJSONArray("Para2");
        if (null == array) {
            array = new JSONArray();
        }

        JSONObject obj = new JSONObject();
        try {
            if (null != obj) {
                obj.put("BOOKGUID", bookGuid);
                obj.put("USEID", userId);
                obj.put("DEVICE", device);
                obj.put("PAGE", page);
                obj.put("UGCTYPE", ugcType);
                // The time comes from formatTime, as local wall-clock text rather than epoch
                // millis.
                obj.put("TIME", formatTime(System.currentTimeMillis()));

                array.put(obj);
                // Putting the array back is required when it was created above because Para2 was
                // missing.
                objTarget.put("Para2", array);
            }
            saveJsonFile(collectionPath, objTarget.toString());
            isSaveOK = true;
        } catch (JSONException e) {
            Log.e("DreamBook", "JSONBuild addUGCClick JSONException error.");
        }

        return isSaveOK;
    }

    /**
     * 将热点点击事件存入 json 方便多条数据之后上传
     * @param bookGuid GUID
     * @param page 页
     * @param buttonType 按钮类型
     * @param isOnline 是否为在线书
     * @param userId 用户id
     * @param device 设备id
     * @return
     */
    public boolean recordHotPointClick(String bookGuid, String page, String buttonType,
                                       boolean isOnline, String userId, String device) {
        // Appends one hot-point click record to Para3 of the shared data collection file, under
        // the same preconditions as recordUgcClick. ISONLINE is stored as the string "1" or "0",
        // not as a JSON boolean. A null buttonType leaves the BUTTONTYPE key out.
        boolean isSaveOK = false;
        if (TextUtils.isEmpty(bookGuid) || TextUtils.isEmpty(page) ||  TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(device)) {
            return isSaveOK;
        }
        String collectionPath = MXRConstant.APP_ROOT_PATH + "dataCollection.json";
        JSONObject objTarget = readJsonFile(collectionPath);
        if (null == objTarget) {
            return isSaveOK;
        }

        JSONArray array = objTarget.optJSONArray("Para3");
        if (null == array) {
            array = new JSONArray();
        }

        JSONObject obj = new JSONObject();
        try {
            if (null != obj) {
                obj.put("BOOKGUID", bookGuid);
                obj.put("USEID", userId);
                obj.put("DEVICE", device);
                obj.put("PAGE", page);
                obj.put("BUTTONTYPE", buttonType);
                if (isOnline) {
                    obj.put("ISONLINE", "1");
                } else {
                    obj.put("ISONLINE", "0");
                }
                obj.put("TIME", formatTime(System.currentTimeMillis()));
                array.put(obj);
                objTarget.put("Para3", array);
            }
            saveJsonFile(collectionPath, objTarget.toString());
            isSaveOK = true;
        } catch (JSONException e) {
            Log.e("DreamBook", "JSONBuild addHotPointClick JSONException error.");
        }

        return isSaveOK;
    }


    /**
     * 添加下载按钮被点击次数
     * @param bookGuid GUID
     * @param userId 用户id
     * @param device 设备id
     */
    public boolean recordDownloadClick(String bookGuid, String userId, String device) {
        // Appends a download click record with guid, user, device and time to Para1. It needs the
        // same existing collection file as the other record methods.
        boolean isSaveOK = false;
        if (TextUtils.isEmpty(bookGuid) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(device)) {
            return isSaveOK;
        }
        String collectionPath = MXRConstant.APP_ROOT_PATH + "dataCollection.json";
        JSONObject objTarget = readJsonFile(collectionPath);
        if (null == objTarget) {
            return isSaveOK;
        }

        JSONArray array = objTarget.optJSONArray("Para1");
        if (null == array) {
            array = new JSONArray();
        }

        JSONObject obj = new JSONObject();
        try {
            if (null != obj) {
                obj.put("BOOKGUID", bookGuid);
                obj.put("USEID", userId);
                obj.put("DEVICE", device);
                obj.put("TIME", formatTime(System.currentTimeMillis()));
                array.put(obj);
                objTarget.put("Para1", array);
            }
            saveJsonFile(collectionPath, objTarget.toString());
            isSaveOK = true;
        } catch (JSONException e) {
            Log.e("DreamBook", "JSONBuild addDownloadClick JSONException error.");
        }

        return isSaveOK;
    }


    /**
     * 读取所有字段值
     * @return
     */
    public  Map<String, String> getDataCollection() {
        // Returns each of Para1 to Para4 as its compact JSON array text. A missing key gives the
        // two-character text made of two double quotes, a JSON empty-string literal, so the map
        // always holds all four keys. Returns null when the collection file cannot be read.
        Map<String, String> toReturn = null;
        String collectionPath = MXRConstant.APP_ROOT_PATH + "dataCollection.json";
        JSONObject objTarget = readJsonFile(collectionPath);
        if (null == objTarget) {
            return toReturn;
        }
        toReturn = new HashMap<>();
        JSONArray array;
        array = objTarget.optJSONArray("Para1");
        if (null != array) {
            toReturn.put("Para1", array.toString());
        } else {
            toReturn.put("Para1", "\"\"");
        }
        array = objTarget.optJSONArray("Para2");
        if (null != array) {
            toReturn.put("Para2", String.valueOf(array.toString()));
        } else {
            toReturn.put("Para2", "\"\"");
        }
        array = objTarget.optJSONArray("Para3");
        if (null != array) {
            toReturn.put("Para3", String.valueOf(array.toString()));
        } else {
            toReturn.put("Para3", "\"\"");
        }
        array = objTarget.optJSONArray("Para4");
        if (null != array) {
            toReturn.put("Para4", String.valueOf(array.toString()));
        } else {
            toReturn.put("Para4", "\"\"");
        }
        return toReturn;
    }

    /**
     * 记录打开图书次数
     * @param bookGuid GUID
     */
    public boolean recordOpenBook(String bookGuid) {
        // Appends an entry holding only the book guid, with no time, to Para4. Each open adds a
        // new entry, so the number of opens for a book is the number of entries carrying its guid.
        boolean isSaveOK = false;
        if (TextUtils.isEmpty(bookGuid) ) {
            return isSaveOK;
        }
        String collectionPath = MXRConstant.APP_ROOT_PATH + "dataCollection.json";
        JSONObject objTarget = readJsonFile(collectionPath);
        if (null == objTarget) {
            return isSaveOK;
        }

        JSONArray array = objTarget.optJSONArray("Para4");
        if (null == array) {
            array = new JSONArray();
        }

        JSONObject obj = new JSONObject();
        try {
            if (null != obj) {
                obj.put("BOOKGUID", bookGuid);
                array.put(obj);
                objTarget.put("Para4", array);
            }
            saveJsonFile(collectionPath, objTarget.toString());
            isSaveOK = true;
        } catch (JSONException e) {
            Log.e("DreamBook", "JSONBuild addOpenBook JSONException error.");
        }

        return isSaveOK;
    }

    /**
     * Converts the org.json object to text, and fastjson binds it to DynamicComment by field name.
     */
    public DynamicComment parseDynamicComment(JSONObject jsonObject) {
        return JSON.parseObject(jsonObject.toString(), DynamicComment.class);
    }

    /**
     * Same text round trip as parseDynamicComment, binding to BookComment.
     */
    public BookComment parseBookComment(JSONObject jsonObject) {
        return JSON.parseObject(jsonObject.toString(), BookComment.class);
    }

    /**
     * Same text round trip, binding to UserCommentContent.
     */
    public UserCommentContent parseUserCommentContent(JSONObject jsonObject) {
        return JSON.parseObject(jsonObject.toString(), UserCommentContent.class);
    }

    /**
     * 移除绘本翻页页面的点读卡片
     * @param rootDirPath
     * @param markerId
     * @param position
     */
    public void removeMarkerPage(Context context, String rootDirPath, int markerId, int position) {
        // Updates the book store file after the page marker whose num is markerId is removed at
        // list position position. The marker's url is looked up first. A preview page whose path
        // contains that url has its file deleted, the whole preview list is cleared, and
        // ARUtil.saveAlterPreviewPage is called with false. The selection fields are then
        // adjusted. The pageMarkers entry itself is not removed here.
        if (!TextUtils.isEmpty(rootDirPath)) {
            JSONObject jsonObject = readJsonFile(rootDirPath);
            String selectedIndexStr;
            String selectedPageIndexStr;
            if (null != jsonObject) {
                String imagePath = null;
                try {
                    JSONArray pageMarkersArray = jsonObject.optJSONArray("pageMarkers");
                    for (int i = 0; i < pageMarkersArray.length(); i++) {
                        JSONObject object = pageMarkersArray.getJSONObject(i);
                        int num = object.optInt("num");
                        if (markerId == num) {
                            imagePath = object.optString("url");
                            break;
                        }
                    }
                    // 删除预览中删除的点读页
                    JSONArray prePageArray = jsonObject.optJSONArray("bookPreviewPages");
                    // Only the first matching preview is handled, because clearing the whole array
                    // makes any further checks pointless.
                    if(prePageArray.length()!=0) {
                        for (int i = 0; i < prePageArray.length(); i ++) {
                            String url = (String) prePageArray.get(i);
                            if (url.contains(imagePath)) {
                                FileUtils.deleteFilePath(url);
                                jsonObject.put("bookPreviewPages",new JSONArray());
                                ARUtil.getInstance().saveAlterPreviewPage(context, false);
                                break;
                            }
                        }
                    }

                    //通过把bookstoreJsoin下的selectedIndex置为""。来处理在预览页面当中，删除预览当前页时，回到预览页面之后默认选中
                    //第一页预览页。
                    selectedIndexStr = jsonObject.optString("selectedIndex");
                    selectedPageIndexStr =  jsonObject.optString("selectedPageIndex");
                    if(!TextUtils.isEmpty(selectedIndexStr)) {
                        // Example with selectedIndex "3": removing position 3 clears it, removing
                        // position 1 shifts it to "2", and removing position 5 leaves it as it is.
                        if (position == Integer.parseInt(selectedIndexStr)) {
                            jsonObject.put("selectedIndex", "");
                        } else if (position < Integer.parseInt(selectedIndexStr)) {
                            jsonObject.put("selectedIndex", String.valueOf(Integer.parseInt(selectedIndexStr) - 1));
                        }
                    }
                    if(!TextUtils.isEmpty(selectedPageIndexStr)){
                        // selectedPageIndex holds a marker num, not a list position, so it is
                        // compared with markerId. It is only cleared, never shifted, because
                        // removing other markers does not change any num.
                        if(markerId == Integer.parseInt(selectedPageIndexStr)){
                            jsonObject.put("selectedPageIndex","");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The content is saved even after a JSONException, so any changes made before the
                // error are kept.
                saveJsonFile(rootDirPath, jsonObject.toString());
            }
        }
    }
}
