package com.ralvario.finosdk.models;

/**
 * One page of the transaction pager: title, numeric id, tag and icon.
 */
public class TabInfo {
    private String title, id, tag;
    private int icon;

    public TabInfo(String title, String id, String tag, int icon) {
        this.title = title;
        this.id = id;
        this.tag = tag;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getId() {
        return id;
    }
}
