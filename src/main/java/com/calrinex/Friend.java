/*
 * Plain holder for one friend's photo, ids, name, last stage and app-use flag, with getters and
 * setters only. getDisplayName normalizes empty-looking names.
 */
package com.calrinex;

import android.graphics.Bitmap;

import java.util.Date;

public class Friend {

    public Bitmap getDisplayPhoto() {
        return displayPhoto;
    }

    public void setDisplayPhoto(Bitmap displayPhoto) {
        this.displayPhoto = displayPhoto;
    }

    public String getCalrinexId() {
        return calrinexId;
    }

    public void setCalrinexId(String calrinexId) {
        this.calrinexId = calrinexId;
    }

    public String getDisplayName() {
        // null, an empty string and the literal text "null" all become "", so this never returns
        // null.
        if (displayName == null || displayName.equals("null") || displayName.isEmpty()){
            return "";
        }
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Membership depends only on whether a calrinexId is set, whatever its value.
     */
    public boolean isMember() {
        if(calrinexId != null){
            return true;
        }else{
            return false;
        }
    }

    public Date getLastIconUpdatedAt() {
        return lastIconUpdatedAt;
    }

    public void setLastIconUpdatedAt(Date lastIconUpdatedAt) {
        this.lastIconUpdatedAt = lastIconUpdatedAt;
    }

    public String getOption() {
        return option;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public String getLastStage() {
        return lastStage;
    }

    public void setLastStage(String lastStage) {
        this.lastStage = lastStage;
    }

    public boolean isUsingApp() {
        return usingApp;
    }

    public void setUsingApp(boolean usingApp) {
        this.usingApp = usingApp;
    }

    private Bitmap displayPhoto;
    private String calrinexId;
    private String displayName;
    private Date lastIconUpdatedAt = null;
    private String option;
    /**
     * Starts as "" rather than null; lastIconUpdatedAt starts null and usingApp starts false.
     */
    private String lastStage = "";
    private boolean usingApp = false;
}
