/*
 * Describes one resource file of a book: id, name, URL, MD5, size, state, type, publisher, version
 * and download progress. Equality and hashing go by file name. Collections therefore treat two
 * ResFile objects with the same non-empty name as one file, whatever their URL or progress.
 * Objects without a non-empty name fall back to identity.
 */
package com.syviria.dreambook.model;

import com.syviria.dreambook.util.StringUtil;

import java.io.Serializable;

public class ResFile implements Serializable {
    public static String PUBLISHER_MXR = "mxr";
    public static String PUBLISHER_COMMON = "common";
    public static int FILE_TYPE_COMMON = 2;
    /**
     * A fixed serial id keeps serialized instances readable as long as it stays unchanged.
     */
    private static final long serialVersionUID = -1308501303270110179L;
    private String fileId;
    
    private String fileName = null;
    private String url      = null;
    private String md5 = null;
    private long size = 0;
    private int fileState = 0;
    
    /** 2-通用资源文件*/
    private int fileType = 1;
    private String publisher;
    private String version;
    private float progress = 0;
    
    @Override
	public boolean equals(Object o) {
		if(o!= null && o instanceof ResFile){
			ResFile other = (ResFile) o;
			// The other object's name decides. If it is non-empty, the result is whether it equals
			// this.fileName, so a null name here gives false. For example, two files both named
			// a.png with different URLs are equal.
			if(StringUtil.isNotEmpty(other.getFileName())){
				return other.getFileName().equals(this.fileName);
			}
		}
		// The fallback is Object identity.
		return super.equals(o);
	}
    
    @Override
	public int hashCode() {
		// Consistent with equals: files with a non-empty name hash by that name.
		if(StringUtil.isNotEmpty(fileName)){
			return fileName.hashCode();
		}
		return super.hashCode();
	}
    
    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public int getFileState() {
        return fileState;
    }
    
    public int getFileType() {
		return fileType;
	}

    public String getMd5() {
        return md5;
    }
    
    public float getProgress() {
		return progress;
	}

    public String getPublisher() {
		return publisher;
	}

    public long getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }
    public String getVersion() {
		return version;
	}
    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileState(int fileState) {
        this.fileState = fileState;
    }
    public void setFileType(int fileType) {
		this.fileType = fileType;
	}

    public void setMd5(String md5) {
        this.md5 = md5;
    }
    
    public void setProgress(float progress) {
		this.progress = progress;
	}
    
    public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
    public void setSize(long size) {
        this.size = size;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public void setVersion(String version) {
		this.version = version;
	}
}
