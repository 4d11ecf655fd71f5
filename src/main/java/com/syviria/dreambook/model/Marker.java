/*
 * Holds one marker image: an id, a file path, and optional links to a Page and a Region.
 * getFolderName builds a folder name from the path, or from the id when the path is empty.
 * getPageIndex reads the page index through the linked Page.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.util.FileUtils;

/**标识图对象
 */
public class Marker {
	/**标识图id*/
	private String mID=null;
	/**路径*/
	private String mPath=null;
	private Page mPage=null;
	private Region mRegion=null;
	
	public Marker() {
		super();
	}

    /**
     * 获取标识图的文件名（不含扩展名），当mPath为空时，返回mID；
     */
	public String getFolderName() {
        String name = null;
        // TextUtils.isEmpty is true for both null and "", so either one makes the id the name.
        if (TextUtils.isEmpty(mPath)) {
            name = mID;
        } else {
            name = FileUtils.getFileNameFromPath(mPath);
            // Only the last dot is cut. If the file name is "m01.jpg", the dot is at index 3 and
            // "m01" is returned. "a.b.png" gives "a.b", and ".png" gives an empty string.
            int index = name.lastIndexOf(".");
            if (index >= 0) {
                name = name.substring(0, index);
            }
        }
        return name;
    }
	
	/**获取id
	 */
	public String getMarkerID() {
		return mID;
	}
	
	public Page getPage() {
		return mPage;
	}
	
	/**获取标记对应的page的下标
	 * @return 获取标记对应的page的下标，无page时为-1
	 */
	public int getPageIndex() {
		// Returns -1 while no page is linked, so callers can tell that case apart from a real
		// index of 0.
		return mPage!=null?mPage.getPageIndex():-1;
	}
	
	/**获取path
	 */
	public String getPath() {
		return mPath;
	}
	
	public Region getRegion() {
		return mRegion;
	}

	/**设置id
	 */
	public void setMarkerId(String markerid) {
		this.mID = markerid;
	}

	public void setPage(Page page) {
		this.mPage = page;
	}

	/**设置标识图文件路径
	 */
	public void setPath(String path) {
		this.mPath = path;
	}
	
	public void setRegion(Region region) {
		this.mRegion = region;
	}
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("mID:");
		sb.append(mID);
		sb.append("|mPath:");
		sb.append(mPath);
		// The region is never printed, and the page part is added only when a page is set.
		if(mPage!=null){
			sb.append("|mPage:");
			sb.append(mPage.toString());
		}
		return sb.toString();
	}
	
}
