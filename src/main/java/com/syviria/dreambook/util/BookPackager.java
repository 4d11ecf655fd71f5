/*
 * Builds a staging copy of a book folder under APP_ROOT_PATH and rewrites the book's config.json
 * with a list of the packed files, each with name, MD5 and size. packBookDirectory looks only at
 * the top level of the folder. Plain files are copied, the contents of the UserPicture folder are
 * copied into a matching subfolder, and any other folder is zipped into the staging folder. The
 * list collected along the way then replaces fileList through updateConfigFileList. isOwnedBook is
 * a separate check that compares a book's creator with the logged-in user and filters by source
 * and load state.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.DIYBookInfo;
import com.syviria.dreambook.util.db.DatabaseHelper;

import java.io.File;
import java.util.ArrayList;

public class BookPackager {
    /**
     * Top-level entries with these names are skipped entirely: they are neither copied, zipped nor
     * listed.
     */
    private static final ArrayList<String> ignoredFileNames;
    /**
     * Top-level files with these names are neither copied nor listed; config.json is the file that
     * receives the list at the end.
     */
    private static final ArrayList<String> manifestExcludedNames;

    static {
        ignoredFileNames = new ArrayList<>();
        ignoredFileNames.add("reading_log.json");
        manifestExcludedNames = new ArrayList<>();
        manifestExcludedNames.add("config.json");
    }

    /**
     * The name is relativePath plus the file name, so "/" and "cover.png" give "/cover.png". The
     * length is narrowed from long to int, so a file of 2^31 bytes or more gets a wrapped size.
     */
    private static DIYBookInfo.FileList createFileEntry(String relativePath, File file) {
        DIYBookInfo.FileList entry = new DIYBookInfo.FileList();
        entry.setFileName(relativePath + file.getName());
        entry.setFileMD5(FileUtils.getFileMd5(file));
        entry.setFileSize((int) file.length());
        return entry;
    }

    /**
     * Loads the book's config.json, replaces its whole fileList with the given list, and saves it
     * back to the same path.
     */
    private static void updateConfigFileList(String bookId, ArrayList<DIYBookInfo.FileList> fileList) {
        String configPath = MXRConstant.APP_ROOT_PATH + bookId + File.separator + "config.json";
        DIYBookInfo bookInfo = BookJsonStore.getInstance().loadDIYBookInfo(configPath);
        bookInfo.setFileList(fileList);
        BookJsonStore.getInstance().saveDIYBookInfo(configPath, bookInfo);
    }

    /**
     * An empty creator id counts as "0", and state 2 at exactly 100 percent counts as state 3. The
     * result is true only when the creator id equals the logged-in user id, the adjusted state is
     * not 3, and the source is 0, or is 1 with a state other than -4. Example: source 1, state 2
     * and 100 percent becomes state 3 and yields false.
     */
    public static boolean isOwnedBook(Context context, Book book) {
        String createrUserId = book.getCreaterUserID();
        int bookSource = book.getBookSource();
        int loadState = book.getLoadState();
        if (TextUtils.isEmpty(createrUserId)) {
            createrUserId = "0";
        }
        if (loadState == 2 && book.getDownloadPercent() == 100.0f) {
            loadState = 3;
        }
        // A digits-only id beyond int range, such as "3000000000", makes parseInt throw
        // NumberFormatException.
        return TextUtils.isDigitsOnly(createrUserId)
                && Integer.parseInt(createrUserId) == DatabaseHelper.getInstance(context).findLoginUserId()
                && (bookSource == 0 || (bookSource == 1 && loadState != 3 && loadState != -4))
                && loadState != 3;
    }

    /**
     * Returns false only when a copy throws. A missing or unreadable book folder returns true
     * without touching config.json.
     */
    public static boolean packBookDirectory(String bookId) {
        String bookDir = MXRConstant.APP_ROOT_PATH + bookId;
        String tempDir = bookDir + "_temp";
        File tempFile = new File(tempDir);
        // Clears any staging folder left by an earlier run, so its files are not mixed into this
        // one.
        if (tempFile.exists()) {
            FileUtils.removeDirectory(tempFile.getPath());
        }
        tempFile.mkdirs();
        ArrayList<File> allFiles = new ArrayList<>();
        ArrayList<File> userPictureFiles = new ArrayList<>();
        File bookDirFile = new File(bookDir);
        File[] bookFiles = bookDirFile.listFiles();
        ArrayList<DIYBookInfo.FileList> manifest = new ArrayList<>();
        if (bookFiles != null) {
            for (File entry : bookFiles) {
                if (ignoredFileNames.contains(entry.getName())) {
                    continue;
                }
                if (entry.isFile()) {
                    allFiles.add(entry);
                    if (!manifestExcludedNames.contains(entry.getName())) {
                        // The list entry is added before the copy; a failed copy ends packing
                        // with false before the list is written.
                        manifest.add(createFileEntry(File.separator, entry));
                        try {
                            FileUtils.copyDirectory(entry.getPath(), tempDir);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                } else if (entry.getName().equals("UserPicture")) {
                    File[] pictureFiles = entry.listFiles();
                    if (pictureFiles != null) {
                        for (File picture : pictureFiles) {
                            userPictureFiles.add(picture);
                            // Pictures are listed as "/UserPicture/" plus their name, for example
                            // "/UserPicture/p1.jpg".
                            manifest.add(createFileEntry(File.separator + "UserPicture" + File.separator, picture));
                            try {
                                FileUtils.copyDirectory(entry.getPath(), tempDir + "/UserPicture");
                            } catch (Exception e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    }
                } else {
                    // A folder named "audio" becomes "audio.zip" in the staging folder and is
                    // listed as "/audio.zip", with the MD5 and size of the zip itself.
                    String zipPath = tempDir + File.separator + entry.getName() + ".zip";
                    FileUtils.zipFiles(entry.getPath(), zipPath, true, null);
                    File zipFile = new File(zipPath);
                    allFiles.add(zipFile);
                    manifest.add(createFileEntry(File.separator, zipFile));
                }
            }
            // The list replaces the stored one whole, so entries from earlier packings that no
            // longer exist are dropped.
            updateConfigFileList(bookId, manifest);
        }
        return true;
    }
}
