/*
 * Immutable holder for one banner: title, cover and id, set once in the constructor and read
 * through getters.
 */
package com.obletia.list;

/**
 * One banner entry on the home screen.
 */
public class list_banner {
    private String title;
    private String cover;
    private String id;

    public list_banner(String title, String cover, String id) {
        this.title = title;
        this.cover = cover;
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }

    public String getId() {
        return id;
    }
}
