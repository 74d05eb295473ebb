/*
 * Immutable name and id pair, also the base of list_chapter.
 */
package com.obletia.list;

/**
 * One category or tag.
 */
public class list_sort {
    private String name;
    private String id;

    public list_sort(String name, String id) {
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
