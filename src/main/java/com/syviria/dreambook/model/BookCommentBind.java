/*
 * Pairs an integer comment id with a client-side string id. The two-argument constructor sets both
 * at once, while the empty constructor leaves them as 0 and null for later setters.
 */
package com.syviria.dreambook.model;

public class BookCommentBind {
    private int BCId;

    public int getBCId() {
        return BCId;
    }

    public String getBCClientId() {
        return BCClientId;
    }

    public void setBCClientId(String BCClientId) {
        this.BCClientId = BCClientId;
    }

    public void setBCId(int BCId) {
        this.BCId = BCId;
    }

    private String BCClientId;

    public BookCommentBind() {

    }

    public BookCommentBind(int id, String clientId) {
        this.BCId = id;
        this.BCClientId = clientId;
    }
}
