/*
 * Produces a fresh random UUID in upper case and hands it synchronously to the callback; the
 * username, update time and channel arguments are never read.
 */
package com.syviria.dreambook.util.net;

import java.util.UUID;

public class GuidProvider {
    public GuidProvider() {
    }

    public void requestGuid(final GuidCallback callback, String username,
                            String updateTime, String cmki) {
        String myGuid = UUID.randomUUID().toString().toUpperCase();
        if (myGuid != null) {
            callback.onGuid(myGuid);
        } else {
            callback.onError2("error");
        }
    }

    public interface GuidCallback {

        void onGuid(String guid);

        void onError2(String error);
    }
}
