package com.obletia.list;

/**
 * One chapter of the comic being read.
 */
public class list_chapter {
    private String name;
    private String id;

    public list_chapter(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }
}
