package com.syviria.dreambook.fragment;

/**
 * 资讯评论被赞列表（PraiseActivity的第三个标签），与书评列表相同，只是类型不同。
 */
public class PraiseArticleFragment extends PraiseBookFragment {

    public PraiseArticleFragment() {
    }

    /**
     * Article comments are type 1, as in the comment lists.
     */
    @Override
    protected String getPraiseType() {
        return "1";
    }

    @Override
    protected void saveNewestTime(String time) {
        activity.thirdTimestamp = time;
    }
}
