package com.syviria.dreambook.fragment;

/**
 * The items that PageItemFragment lays out in pages, and the listener it tells of a selection.
 */
public class PagerFragment {

    public static class PagerItem {
        public String title;
        public String imageUrl;
        public int imageRes;
    }

    public interface PagerItemListener {
        void onItemSelected(PagerItem item);
    }
}
