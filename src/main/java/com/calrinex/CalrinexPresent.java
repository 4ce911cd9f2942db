/*
 * Holds one received present as plain mutable properties: id, category, content text, send time
 * and the sender as a Friend. The setters perform no checks, so each reference field stays null
 * until it is set.
 */
package com.calrinex;

import java.util.Date;

/**
 * 受け取ったプレゼント. sentFrom has calrinexId "0" when the game itself sent it.
 */
public class CalrinexPresent {
    private String id;
    private String category;
    private String content;
    private Date sentAt;
    private Friend sentFrom;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public Date getSentAt() {
        return sentAt;
    }
    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }
    public Friend getSentFrom() {
        return sentFrom;
    }
    public void setSentFrom(Friend sentFrom) {
        this.sentFrom = sentFrom;
    }
}
