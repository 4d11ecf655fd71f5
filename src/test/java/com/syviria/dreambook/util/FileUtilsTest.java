package com.syviria.dreambook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.syviria.dreambook.AppRun;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.ClearCacheActivity;
import com.syviria.dreambook.constant.MXRConstant;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    /** A cached group folder whose tree holds an empty folder is removed whole when the cache is cleared. */
    @Test
    public void clearingTheDreamGroupCacheRemovesAFolderWithAnEmptySubfolder() throws Exception {
        AppRun.startToMain();
        File group = new File(MXRConstant.DREAM_COMMENT_ROOT_PATH + "10001");
        new File(group, "images").mkdirs();
        Files.write(new File(group, "dynamics.json").toPath(), new byte[3000]);
        ClearCacheActivity clear = Robolectric.buildActivity(ClearCacheActivity.class).setup().get();
        TextView size = (TextView) clear.findViewById(R.id.tv_dream_group_cache_size);
        assertTrue(AppRun.runUntil(() -> size.getText().toString().endsWith("KB"), 5000));

        clear.findViewById(R.id.rl_clear_dream_group).performClick();
        assertTrue(AppRun.runUntil(() -> size.getVisibility() == View.INVISIBLE, 10000));
        assertFalse(group.exists());
    }

    /** A zip whose nested file has no entry for its folder is extracted with the folder made. */
    @Test
    public void unzipMakesTheFoldersOfANestedFileWithoutFolderEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("book/others/config.xml"));
            zip.write("<config/>".getBytes("UTF-8"));
        }
        File dest = Files.createTempDirectory("unzip").toFile();

        FileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), dest.getPath() + File.separator);
        assertEquals("<config/>", new String(Files.readAllBytes(new File(dest, "book/others/config.xml").toPath()), "UTF-8"));
    }
}
