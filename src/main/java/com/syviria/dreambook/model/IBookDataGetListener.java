/*
 * Callbacks for getting books from SD card or server, and for registering.
 */
package com.syviria.dreambook.model;

public interface IBookDataGetListener {
    void getBooksFromSDCard();

    void getBooksFromServer();

    void registerListener();

}
