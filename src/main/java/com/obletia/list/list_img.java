package com.obletia.list;

/**
 * One page image of a chapter.
 */
public class list_img {
    private String img;

    public list_img(String img) {
        this.img = img;
    }

    public String getImg() {
        return img;
    }
}
