package com.syviria.dreambook.bus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookStoreManagerTest {

    /** The manager is a process-wide singleton; each test starts it as a fresh process would. */
    @Before
    public void freshProcess() throws Exception {
        Field instance = BookStoreManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void startFetchesTagListAndNextStartReadsSavedCopy() throws Exception {
        MainManageActivity main = AppRun.startToMain().get();
        final BookStoreManager tags = BookStoreManager.getInstance(main);
        assertTrue(AppRun.runUntil(() -> tags.getTag(100) != null && "Recommended".equals(tags.getTag(100).getTagName()), 8000));
        assertEquals(R.drawable.bookstore_icon_tuijian, tags.getTag(100).getIconRes());
        assertArrayEquals(new String[] {"5F2A9C31D7E84B06A1C3E5F7092B4D6E", "8B4E1D2C6A9F47E3B5D0C8A7F6E5D4C3"},
                tags.getBookGuids(100));
        assertEquals(4, tags.getTags().size());

        freshProcess();
        BookStoreManager next = BookStoreManager.getInstance(main);
        assertEquals("Read along", next.getTag(3).getTagName());
    }

    @Test
    public void unreadableSavedCopyFallsBackToBundledList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BookStoreData", Context.MODE_PRIVATE).edit()
                .putString("BookStoreDataTagList", "{\"Top\":[{\"tagId\":").commit();
        BookStoreManager tags = BookStoreManager.getInstance(app);
        assertEquals(R.drawable.bookstore_icon_diy, tags.getTag(10000).getIconRes());
        assertNull(tags.getTag(3));
    }

    @Test
    public void savedCopyWithoutBottomListIsRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("BookStoreData", Context.MODE_PRIVATE).edit()
                .putString("BookStoreDataTagList", "{\"Top\":[{\"tagId\":2,\"tagName\":\"Reading\"}]}").commit();
        BookStoreManager tags = BookStoreManager.getInstance(app);
        assertEquals("Reading", tags.getTag(2).getTagName());
        assertEquals(1, tags.getTags().size());
    }
}
