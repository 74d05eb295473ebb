/*
 * Holds one comic's saved reading progress for a history row. Every field is set once in the
 * constructor and only read back through getters.
 */
package com.obletia.list;

public class list_history {
    private String comicID;
    private String comicTitle;
    private String comicCover;
    /**
     * Numeric chapter index, kept alongside chapterID and chapterName; none of the three is
     * derived from the others here.
     */
    private int chapterIndex;
    private String chapterID;
    private String chapterName;
    /**
     * Page index within the chapter; historyadapter displays it plus one.
     */
    private int imagePosition;
    private long lastReadTime;
    /**
     * Display text shown verbatim by historyadapter. It is not computed from lastReadTime here, so
     * the caller must keep the two consistent.
     */
    private String lastReadTimeStr;

    public list_history(String comicID, String comicTitle, String comicCover,
            int chapterIndex, String chapterID, String chapterName,
            int imagePosition, long lastReadTime, String lastReadTimeStr) {
        this.comicID = comicID;
        this.comicTitle = comicTitle;
        this.comicCover = comicCover;
        this.chapterIndex = chapterIndex;
        this.chapterID = chapterID;
        this.chapterName = chapterName;
        this.imagePosition = imagePosition;
        this.lastReadTime = lastReadTime;
        this.lastReadTimeStr = lastReadTimeStr;
    }

    public String getComicID() {
        return comicID;
    }

    public String getComicTitle() {
        return comicTitle;
    }

    public String getComicCover() {
        return comicCover;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getChapterID() {
        return chapterID;
    }

    public String getChapterName() {
        return chapterName;
    }

    public int getImagePosition() {
        return imagePosition;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public String getLastReadTimeStr() {
        return lastReadTimeStr;
    }
}
