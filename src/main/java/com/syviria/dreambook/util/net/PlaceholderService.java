/*
 * Empty service with only a no-argument constructor; ServiceHub creates one when it is built.
 */
package com.syviria.dreambook.util.net;

public class PlaceholderService {

    public PlaceholderService() {
    }
}
