/*
 * Second process-wide Otto bus, separate from AppBus; synchronized getInstance creates it once on
 * first use.
 */
package com.syviria.dreambook.bus;

import com.squareup.otto.Bus;

public class SimpleBus extends Bus {

    private static SimpleBus instance;

    public synchronized static SimpleBus getInstance() {
        if (instance == null) {
            instance = new SimpleBus();
        }
        return instance;
    }
}
