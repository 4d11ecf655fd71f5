/*
 * Pairs a chapter name with its list of sections, and both start as null.
 */
package com.syviria.dreambook.model;

import java.util.List;

/** 
 * 章节目录数据
 */
public class ChapterInfo {
    
    private String chapterName;

    /**
     * Null until setSectionInfoList runs, and stored by reference once set; callers must check it
     * before iterating.
     */
    private List<SectionInfo> sectionInfoList;

    public String getChapterName() {
        return chapterName;
    }

    public List<SectionInfo> getSectionInfoList() {
        return sectionInfoList;
    }

    public void setChapterName(String chapterName) {
        this.chapterName = chapterName;
    }

    public void setSectionInfoList(List<SectionInfo> sectionInfoList) {
        this.sectionInfoList = sectionInfoList;
    }
}
