/*
 * Process-wide Otto event bus, created on the first getInstance call; the method is synchronized,
 * so only one instance is created across threads.
 */
package com.syviria.dreambook.bus;

import com.squareup.otto.Bus;

public class AppBus extends Bus {

    private static AppBus instance;
    private static Object lock = new Object();

    public static synchronized AppBus getInstance() {
        if (instance == null) {
            synchronized (lock){
                if(instance == null){
                    instance = new AppBus();
                }
            }
        }
        return instance;
    }
}
