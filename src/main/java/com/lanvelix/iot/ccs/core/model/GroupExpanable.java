package com.lanvelix.iot.ccs.core.model;

/**
 * Immutable pair of a title and an expanded flag, set only in the constructor; getExpand returns
 * the Boolean as given, so a null passed in comes back null.
 */
public class GroupExpanable {
    private String title;
    private Boolean isExpand;

    public GroupExpanable(String title, Boolean isExpand) {
        this.title = title;
        this.isExpand = isExpand;
    }

    public Boolean getExpand() {
        return isExpand;
    }
    public String getTitle() {
        return title;
    }
}
