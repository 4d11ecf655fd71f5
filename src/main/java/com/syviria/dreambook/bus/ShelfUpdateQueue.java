/*
 * Keeps an in-memory list of pending shelf updates, one ShelfUpdate per book GUID, each created
 * with 0 as its second argument. The single instance is created lazily and takes its context from
 * MainApplication.
 */
package com.syviria.dreambook.bus;

import android.content.Context;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.model.ShelfUpdate;

import java.util.ArrayList;
import java.util.Iterator;

public class ShelfUpdateQueue {

    private Context context;

    private static ShelfUpdateQueue instance;

    private final String updateTableName = "shelf_update";

    private final String guidsKey = "update_guids";

    private ArrayList<ShelfUpdate> updates = new ArrayList<>();

    private ShelfUpdateQueue() {
        context = MainApplication.getInstance();
    }

    public static ShelfUpdateQueue getInstance() {
        if (instance == null) {
            instance = new ShelfUpdateQueue();
        }
        return instance;
    }

    private ShelfUpdate findUpdate(String guid) {
        if (guid != null) {
            for (ShelfUpdate update : updates) {
                if (update != null && guid.equals(update.getBookGuid())) {
                    return update;
                }
            }
        }
        return null;
    }

    public void enqueue(String guid) {
        // findUpdate never matches a null GUID, so each enqueue(null) adds another entry; any
        // other GUID is added at most once.
        if (findUpdate(guid) == null) {
            updates.add(new ShelfUpdate(guid, 0));
        }
    }

    public void clear() {
        updates.clear();
    }

    public boolean remove(String guid) {
        for (Iterator<ShelfUpdate> it = updates.iterator(); it.hasNext(); ) {
            String g = it.next().getBookGuid();
            // Null-aware comparison, so remove(null) can drop an entry whose GUID is null; only
            // the first match is removed, and true reports that one was found.
            if (g == null ? guid == null : g.equals(guid)) {
                it.remove();
                return true;
            }
        }
        return false;
    }
}
