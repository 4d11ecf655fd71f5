/*
 * Reads marker files from disk and turns their JSON into JSONMarker objects holding Button3D
 * entries. loadMarker expects an object with a btns array and returns one marker. loadMarkers
 * expects an object whose keys map to such arrays and returns a map from key to marker. Both read
 * the whole file as text and build each button the same way: action type defaults to 1, non-web
 * urls get the second argument prefixed, and the position comes from btn_x and btn_y. Parse errors
 * are logged, and whatever was built so far is returned.
 */
package com.syviria.dreambook.util;

import android.text.TextUtils;
import android.util.Log;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Button3D;
import com.syviria.dreambook.model.JSONMarker;
import com.syviria.dreambook.model.Vector3D;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析Marker数据
 */
public class MarkerParser {

	/**
	 * 单例对象
	 */
	private static MarkerParser instance = null;
	
	/**
	 * 构造函数
	 */
	private MarkerParser()
	{
		
	}
	
	private JSONMarker parseMarker(final JSONTokener tokener,final String path)
	{
		if(tokener == null)
		{
			return null;
		}
		
		JSONMarker jsonMarker = null;
		
		try{
			// A top-level array or plain value makes this cast throw; the catch below logs it, and
			// null is returned because no marker exists yet.
			JSONObject jObject = (JSONObject) tokener.nextValue();
			if(jObject == null)
			{
				return null;
			}
			
			jsonMarker = new JSONMarker();
			JSONArray btns = jObject.optJSONArray("btns");
			if(btns != null)
			{
				for(int i=0;i<btns.length();i++)
				{
					// A non-object element makes the cast throw, which stops the loop; buttons
					// pushed before it stay in the marker.
					JSONObject btn = (JSONObject) btns.get(i);
					if(btn != null)
					{
						Button3D button = new Button3D();
						button.setActionType(btn.optInt("type", 1));
						// Website and comment actions keep their url as given; every other type
						// gets the second argument prepended with no separator, e.g. guid "g1" and
						// url "a.mp4" give "g1a.mp4".
						if (!((button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE) || (button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT)))
						{
							button.setUrl(path + btn.optString("url"));
						} else {
							button.setUrl(btn.optString("url"));
						}
						button.setIsCustom(true);
						String source = btn.optString("source");
						button.setSource(source);
						button.setIsDiyDefault("diy_default".equals(source) || "default".equals(source));
						button.setID(btn.optString("actionId"));
						float x = (float) btn.optDouble("btn_x",0);
						float y  = (float) btn.optDouble("btn_y",0);
						// btn_y fills both the second and the third coordinate.
						button.setPosition(new Vector3D(x, y, y));
						jsonMarker.pushButton3D(button);
					}
				}
			} 
		}catch (JSONException e) {
			Log.e("DreamBook","JSONParse parseMarker JSONException error.");
		} catch (Exception e) {
			Log.e("DreamBook", "JSONParse parseMarker Exception error.");
		}
		
		return jsonMarker;
	}
	
	/**
	 * 获得MarkerParser单例对象
	 * @return
	 */
	public static synchronized MarkerParser getInstance()
	{
		if(instance == null)
		{
			instance = new MarkerParser();
		}
		return instance;
	}
	
	/**
	 * 按JSON格式从文件内容中生成JSONMarker对象
	 * @param filepath 文件路径
	 * @return 返回解析JSONMarker对象
	 */
	public JSONMarker loadMarker(String filepath,String bookGuid)
	{
		// The guid serves only as the url prefix, yet an empty one still makes the call return
		// null.
		if (TextUtils.isEmpty(filepath) || TextUtils.isEmpty(bookGuid))
		{
			return null;
		}
		
        String arStr = readFileContent(filepath);
        if(!TextUtils.isEmpty(arStr))
        {
        	JSONTokener jtoken = new JSONTokener(arStr);
        	return parseMarker(jtoken, bookGuid);
        }
        return null;
	}
	
	/**
	 * 从文件中构建字符串
	 * @param filepath
	 * @return
	 */
	public String readFileContent(String filepath)
	{
		StringBuffer stringBuffer = new StringBuffer();
		File fp = new File(filepath);
		// A missing file yields "", which loadMarker and loadMarkers treat as no data and answer
		// with null.
		if((fp != null) && (fp.exists()))
		{
			FileInputStream fileInputStream = null;
			BufferedReader br = null;
			try {
				fileInputStream = new FileInputStream(fp);
				// No charset is given, so the platform default is used, which is UTF-8 on Android.
				InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
		        br = new BufferedReader(inputStreamReader);
		        
		        String line;
		        int indx = 0;
		        while ((line = br.readLine()) != null)
		        {
		        	// readLine strips line endings, so the lines are rejoined with CRLF between
		        	// them and any trailing newline is lost.
		        	if(indx == 0)
		        	{
		        		stringBuffer.append(line);
		        		indx++;
		        	}
		        	else
		        	{
		        		stringBuffer.append("\r\n" + line);
		        	}
		        }
		        
		        br.close();
		        fileInputStream.close();
		        
			} catch (IOException e) {
				Log.e("DreamBook","JSONParse getStringFromFilePath IOException error.");
			} finally {
				try {
					if (br != null) br.close();
					if (fileInputStream != null) fileInputStream.close();
				} catch (IOException e) {
					Log.e("DreamBook","JSONParse getStringFromFilePath IOException error.");
				}
			}
		}
		return stringBuffer.toString();
	}
	
	/**
	 * 加载多个marker
	 * 注意:filepath 表示文件路径, bookguid表示书guid
	 * @param filepath
	 * @param bookguid
	 * @return
	 */
    public HashMap<String, JSONMarker> loadMarkers(String filepath, String bookguid)
    {
    	if (TextUtils.isEmpty(filepath) || TextUtils.isEmpty(bookguid)){
    		return null;
    	}
    	String arStr = readFileContent(filepath);
    	if (!TextUtils.isEmpty(arStr)){
			try {
				JSONObject jsonObject = new JSONObject(arStr);
    			return parseMarkers(jsonObject, bookguid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    	return null;
    }
    
	private HashMap<String, JSONMarker> parseMarkers(JSONObject jObject, final String path)
	{
		if(jObject == null || jObject == null)
		{
			return null;
		}
		
		JSONMarker jsonMarker = null;
    	HashMap<String, JSONMarker> hashMap = null;
		
		try{
			Iterator<String> keys = jObject.keys();
			hashMap = new HashMap<String, JSONMarker>();
			while(keys.hasNext()){
				String key = keys.next();
				// Each key gets a fresh marker, so a key whose value is not an array still maps to
				// an empty marker.
				jsonMarker = new JSONMarker();
				JSONArray btns = jObject.optJSONArray(key);
				if(btns != null)
				{
					for(int i=0;i<btns.length();i++)
					{
						JSONObject btn = (JSONObject) btns.get(i);
						if(btn != null)
						{
							Button3D button = new Button3D();
							button.setActionType(btn.optInt("type", 1));
							if (!((button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_WEBSITE) || (button.getActionType() == MXRConstant.ACTION_TYPE.DE_ACTION_COMMENT)))
							{
								button.setUrl(path + btn.optString("url"));
							} else {
								button.setUrl(btn.optString("url"));
							}
							button.setIsCustom(true);
							String source = btn.optString("source");
							button.setSource(source);
							button.setIsDiyDefault("diy_default".equals(source) || "default".equals(source));
							button.setID(btn.optString("actionId"));
							float x = (float) btn.optDouble("btn_x",0);
							float y  = (float) btn.optDouble("btn_y",0);
							button.setPosition(new Vector3D(x, y, y));
							jsonMarker.pushButton3D(button);
						}
					}
				}
				hashMap.put(key, jsonMarker);
			}
		}catch (JSONException e) {
			Log.e("DreamBook","JSONParse parseMarker JSONException error.");
		} catch (Exception e) {
			Log.e("DreamBook", "JSONParse parseMarker Exception error.");
		}
		return hashMap;
	}
	 
	/**
	 * Only a JSON object counts; a top-level array or plain value makes the constructor throw and
	 * gives false.
	 */
	public boolean isValidJson(String jsonText){
    	try {
			new JSONObject(jsonText);
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
    }
    
}
