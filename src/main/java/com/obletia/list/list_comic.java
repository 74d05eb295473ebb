/*
 * Immutable value for one comic: cover, title, id and a completed flag, all set at construction.
 * Argument order is cover then title, unlike list_banner.
 */
package com.obletia.list;

/**
 * One comic in a grid. isCompleted marks a comic already read to the end.
 */
public class list_comic {
    private String cover;
    private String title;
    private String id;
    private boolean isCompleted;

    public list_comic(String cover, String title, String id) {
        // The three-argument form marks the comic as not completed.
        this(cover, title, id, false);
    }

    public list_comic(String cover, String title, String id, boolean isCompleted) {
        this.cover = cover;
        this.title = title;
        this.id = id;
        this.isCompleted = isCompleted;
    }

    public String getCover() {
        return cover;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }

    public boolean isCompleted() {
        return isCompleted;
    }
}
