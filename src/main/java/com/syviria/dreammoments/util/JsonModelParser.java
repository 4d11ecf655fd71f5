/*
 * Turns server JSON into the app's model objects and writes lists back out as JSON files. Fields
 * are read with opt calls or JsonHelper.getString, so a missing or null field becomes 0, false or
 * "" instead of failing. parseDynamic is what DynamicImageUploader uses on the publish reply.
 * parseTopic reads a topic's bound book or zone using the same 1 and 2 content codes that the
 * uploader sends.
 */
package com.syviria.dreammoments.util;

import com.syviria.dreambook.model.BookStoreCategory;
import com.syviria.dreambook.model.BookStoreModuleInfo;
import com.syviria.dreammoments.model.BindTopicContent;
import com.syviria.dreammoments.model.Dynamic;
import com.syviria.dreammoments.model.DynamicComment;
import com.syviria.dreammoments.model.Topic;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonModelParser {
    /**
     * Copies the flat fields one to one under their JSON names, then builds the comment list.
     * topicIds and topicNames stay as the raw strings the server sends.
     */
    public static Dynamic parseDynamic(JSONObject json) {
        String content;

        Dynamic dynamic = new Dynamic();
        dynamic.setDynamicId(json.optLong("id"));
        dynamic.setContentWord(JsonHelper.getString(json, "contentWord"));
        dynamic.setContentBookId(JsonHelper.getString(json, "contentBookId"));
        dynamic.setContentBookLogo(JsonHelper.getString(json, "contentBookLogo"));
        dynamic.setContentBookName(JsonHelper.getString(json, "contentBookName"));
        // The star level and the other counts read as 0 when absent, the same as an explicit 0.
        dynamic.setContentBookStarlevel(json.optInt("contentBookStarlevel"));
        dynamic.setContentPic(JsonHelper.getString(json, "contentPic"));

        content = JsonHelper.getString(json, "topicNames");
        dynamic.setTopicNames(content);

        dynamic.setCreateTime(json.optLong("createTime"));
        dynamic.setUserId(json.optInt("userId"));
        dynamic.setUserName(JsonHelper.getString(json, "userName"));
        dynamic.setUserLogo(JsonHelper.getString(json, "userLogo"));
        dynamic.setPraiseNum(json.optInt("praiseNum"));
        dynamic.setAction(json.optInt("action"));
        dynamic.setSrcId(json.optInt("srcId"));
        dynamic.setSrcUserId(json.optInt("srcUserId"));
        dynamic.setSrcUserName(JsonHelper.getString(json, "srcUserName"));
        dynamic.setRetransmissionWord(JsonHelper.getString(json, "retransmissionWord"));
        dynamic.setCommentNum(json.optInt("commentNum"));
        dynamic.setRetransmissionNum(json.optInt("retransmissionNum"));

        content = JsonHelper.getString(json, "topicIds");
        dynamic.setTopicIds(content);

        dynamic.setPublisher(json.optInt("publisher"));
        dynamic.setHasPraised(json.optBoolean("hasPraised"));
        dynamic.setOperateType(json.optInt("operateType"));
        dynamic.setClientUuid(JsonHelper.getString(json, "clientUuid"));
        dynamic.setOrderNum(json.optInt("orderNum"));
        dynamic.setSrcStatus(json.optInt("srcStatus"));
        dynamic.setContentPicType(JsonHelper.getString(json, "contentPicType"));
        dynamic.setNotUpLoad(json.optBoolean("notUpLoad"));
        dynamic.setLoginUserId(json.optInt("loginUserId"));
        dynamic.setLoginUserLogo(JsonHelper.getString(json, "loginUserLogo"));
        dynamic.setLoginUserName(JsonHelper.getString(json, "loginUserName"));
        dynamic.setRecommend(json.optBoolean("recommend"));
        dynamic.setBookContentType(json.optInt("bookContentType"));
        dynamic.setContentZoneId(json.optInt("contentZoneId"));
        dynamic.setContentZoneName(JsonHelper.getString(json, "contentZoneName"));
        dynamic.setContentZoneCover(JsonHelper.getString(json, "contentZoneCover"));
        dynamic.setSort(json.optInt("sort"));
        dynamic.setIsSort(json.optInt("isSort"));
        dynamic.setQaId(json.optInt("qaId"));

        // comments
        JSONArray comments = json.optJSONArray("commentList");
        // The list is set even when commentList is missing or empty, so callers get an empty list
        // rather than null.
        ArrayList<DynamicComment> comment_list = new ArrayList<DynamicComment>();
        if (comments != null && comments.length() > 0) {
            for (int i = 0; i < comments.length(); i++) {
                JSONObject commentJson = comments.optJSONObject(i);
                DynamicComment comment = new DynamicComment();
                // Comment JSON names differ from the model: userLogo is the avatar, srcId is the
                // replied-to comment, and hasPraised is the praise flag.
                comment.setCommentID(commentJson.optInt("id"));
                comment.setDynamicID(commentJson.optInt("dynamicId"));
                comment.setUserID(commentJson.optInt("userId"));
                comment.setUsername(JsonHelper.getString(commentJson, "userName"));
                comment.setUserAvatar(JsonHelper.getString(commentJson, "userLogo"));
                comment.setCreateTime(commentJson.optLong("createTime"));
                comment.setContent(JsonHelper.getString(commentJson, "content"));
                comment.setPraiseNum(commentJson.optInt("praiseNum"));
                comment.setSrcUserID(commentJson.optInt("srcUserId"));
                comment.setSrcUsername(JsonHelper.getString(commentJson, "srcUserName"));
                comment.setSrcCommentID(commentJson.optInt("srcId"));
                comment.setSrcContent(JsonHelper.getString(commentJson, "srcContent"));
                comment.setIsPraise(commentJson.optBoolean("hasPraised"));
                comment_list.add(comment);
            }
        }
        dynamic.setDynamicCommentList(comment_list);
        return dynamic;
    }

    /**
     * Each element's toString() must be JSON object text such as {"id":1}. If one fails to parse,
     * the loop stops and nothing is written, so the saved file is kept.
     */
    public static void saveJsonList(List list, String filePath,String jsonArrayName){

        JSONObject object = new JSONObject();
        JSONArray listJSON = new JSONArray();
        try {
            for(int i = 0;i<list.size();i++){
                JSONObject infoJSON = new JSONObject(list.get(i).toString());
                listJSON.put(infoJSON);
            }
            object.put(jsonArrayName, listJSON);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Reached only when every element has parsed. An empty list with array name "books" writes
        // {"books":[]}.
        FileUtils.writeFile(filePath, object.toString());
    }

    /**
     * Reads the topic's own fields, then its bound content: type 1 reads book details from
     * bookSmall, and type 2 reads a recommend zone from recommendZoneSmall.
     */
    public static Topic parseTopic(JSONObject json) {
        Topic topic = new Topic();
        topic.setId(json.optInt("id"));
        topic.setPic(JsonHelper.getString(json, "pic"));
        topic.setName(JsonHelper.getString(json, "name"));
        topic.setCreateTime(json.optLong("createTime"));
        topic.setParticipateUserNum(json.optInt("participateUserNum"));
        topic.setPublishDynamicNum(json.optInt("publishDynamicNum"));
        topic.setStr(JsonHelper.getString(json, "str"));
        topic.setDescription(JsonHelper.getString(json, "description"));
        topic.setCreatorId(json.optInt("creatorId"));
        topic.setIsRecommend(json.optInt("isRecommend"));

        BindTopicContent topicContent = new BindTopicContent();
        int type = json.optInt("type");
        // The type is stored on the content object even when that object is not attached below.
        topicContent.setBookContentType(type);
        if (type == 1) {
            // Book
            JSONObject bookObj = json.optJSONObject("bookSmall");
            if (bookObj != null) {
                // Book keys are renamed into the shared content fields: bookGUID becomes the book
                // id, bookCoverURL the logo and bookStar the star level.
                topicContent.setContentBookId(JsonHelper.getString(bookObj, "bookGUID"));
                topicContent.setContentBookLogo(JsonHelper.getString(bookObj, "bookCoverURL"));
                topicContent.setContentBookName(JsonHelper.getString(bookObj, "bookName"));
                topicContent.setContentBookStarlevel(bookObj.optInt("bookStar"));
                // Content is attached only when type is 1 or 2 and the nested object is present.
                // Otherwise setBindTopicContent is never called for this topic.
                topic.setBindTopicContent(topicContent);
            }
        } else if (type == 2) {
            // Recommend Zone
            JSONObject zoneObj = json.optJSONObject("recommendZoneSmall");
            if (zoneObj != null) {
                topicContent.setContentZoneId(zoneObj.optInt("id"));
                topicContent.setContentZoneName(JsonHelper.getString(zoneObj, "name"));
                topicContent.setContentZoneCover(JsonHelper.getString(zoneObj, "cover"));
                topic.setBindTopicContent(topicContent);
            }
        }
        return topic;
    }

    /**
     * Builds one book store module: header fields first, then its items through
     * parseBookStoreModuleInfo in array order.
     */
    public static BookStoreCategory parseBookStoreCategory(JSONObject json) {
        BookStoreCategory category = new BookStoreCategory();
        category.setModuleId(json.optInt("moduleId"));
        category.setModuleName(JsonHelper.getString(json, "moduleName"));
        category.setType(json.optInt("type"));
        category.setItemsNums(json.optInt("itemsNums"));
        category.setHasMore(json.optBoolean("hasMore"));
        category.setSearch(JsonHelper.getString(json, "search"));
        category.setParam(json.optInt("param"));
        category.setTempId(json.optInt("tempId"));
        category.setUserId(json.optInt("userId"));
        category.setRecommendName(JsonHelper.getString(json, "recommendName"));
        JSONArray itemArray = json.optJSONArray("items");
        if (itemArray != null && itemArray.length() > 0) {
            // getJSONObject throws on a non-object element, and the catch sits outside the loop,
            // so one bad item leaves the category with no items set at all. A missing or empty
            // items array also leaves items unset.
            try {
                List<BookStoreModuleInfo> infos = new ArrayList<BookStoreModuleInfo>();
                BookStoreModuleInfo info;
                for (int i = 0; i < itemArray.length(); i++) {
                    info = parseBookStoreModuleInfo(itemArray.getJSONObject(i));
                    infos.add(info);
                }
                category.setItems(infos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return category;
    }

    /**
     * Every field except the three counts is kept as a string, including itemId and
     * itemUnlockType. Missing values become "" or 0.
     */
    private static BookStoreModuleInfo parseBookStoreModuleInfo(JSONObject json) {
        BookStoreModuleInfo info = new BookStoreModuleInfo();
        info.setItemKey(JsonHelper.getString(json, "itemKey"));
        info.setItemName(JsonHelper.getString(json, "itemName"));
        info.setItemId(JsonHelper.getString(json, "itemId"));
        info.setItemIcon(JsonHelper.getString(json, "itemIcon"));
        info.setItemDesc(JsonHelper.getString(json, "itemDesc"));
        info.setItemType(json.optInt("itemType"));
        info.setItemReadTimes(json.optInt("itemReadTimes"));
        info.setItemStar(json.optInt("itemStar"));
        info.setItemUnlockType(JsonHelper.getString(json, "itemUnlockType"));
        info.setItemLockedPage(JsonHelper.getString(json, "itemLockedPage"));
        return info;
    }
}
