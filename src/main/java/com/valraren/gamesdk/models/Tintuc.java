/*
 * A news or event entry that never changes: the constructor sets every field once, and getters
 * read them back.
 */
package com.valraren.gamesdk.models;

/**
 * A news or event entry. Java, since callers read the id both as getMId() and as .mId.
 */
public class Tintuc {
    /**
     * All fields are final and there are no setters, so an entry keeps its values for its whole
     * life.
     */
    private final int mId;
    private final String title;
    private final String publishDate;
    private final String imageUrl;
    /**
     * Kept as numbers next to the text publishDate, so callers can compare or sort times without
     * parsing text.
     */
    private final long publishDateInt;
    private final long eventEndTimeInt;

    public Tintuc(int id, String title, String publishDate, String imageUrl, long publishDateInt, long eventEndTimeInt) {
        this.mId = id;
        this.title = title;
        this.publishDate = publishDate;
        this.imageUrl = imageUrl;
        this.publishDateInt = publishDateInt;
        this.eventEndTimeInt = eventEndTimeInt;
    }

    public int getMId() {
        return mId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public long getPublishDateInt() {
        return publishDateInt;
    }

    public long getEventEndTimeInt() {
        return eventEndTimeInt;
    }
}
