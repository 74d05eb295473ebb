package com.obletia.list;

/**
 * One chapter of the comic being read: a name and an id, as a category.
 */
public class list_chapter extends list_sort {

    public list_chapter(String name, String id) {
        super(name, id);
    }
}
