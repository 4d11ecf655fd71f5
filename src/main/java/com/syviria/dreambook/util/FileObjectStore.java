/*
 * Reads, writes and deletes Java-serialized objects in the app's private internal files directory,
 * each addressed by a bare file name. writeObjectFile stores one object per file and
 * readObjectFile reads it back. Read failures give null, write failures give false, and deleteFile
 * removes only regular files.
 */
package com.syviria.dreambook.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileObjectStore {
    /**
     * Returns the first object in the file, which the caller must cast. Null comes back for a
     * missing file, a stream that is not serialized data, or a class that cannot be loaded, and
     * also when null was stored, so callers cannot tell these cases apart.
     */
    public static Object readObjectFile(Context context, String fileName) {
        Object result = null;
        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;
        try {
            fileIn = context.openFileInput(fileName);
            objectIn = new ObjectInputStream(fileIn);
            result = objectIn.readObject();
        } catch (Exception e) {
            // a missing or unreadable file yields null
        } finally {
            try {
                // Closing the object stream also closes the file stream beneath it, so the second
                // close has no effect.
                if (objectIn != null) {
                    objectIn.close();
                }
                if (fileIn != null) {
                    fileIn.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * The object and everything it references must be Serializable. Otherwise writeObject throws,
     * the exception is printed and false is returned. A name containing a path separator makes
     * openFileOutput throw, which also gives false.
     */
    public static boolean writeObjectFile(Context context, Object obj, String fileName) {
        boolean success = false;
        ObjectOutputStream objectOut = null;
        FileOutputStream fileOut = null;
        try {
            // MODE_PRIVATE overwrites an existing file.
            fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(obj);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (objectOut != null) {
                    objectOut.close();
                }
                if (fileOut != null) {
                    fileOut.close();
                }
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Returns false for a null context or name, a missing file, or a directory with that name;
     * otherwise it returns the result of File.delete.
     */
    public static boolean deleteFile(Context context, String fileName) {
        boolean deleted = false;
        if (context != null && fileName != null) {
            // Unlike the read and write methods, a name containing a path separator makes this
            // throw IllegalArgumentException, which is not caught.
            File file = context.getFileStreamPath(fileName);
            if (file != null && file.exists() && file.isFile()) {
                deleted = file.delete();
            }
        }
        return deleted;
    }
}
