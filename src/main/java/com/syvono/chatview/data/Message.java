package com.syvono.chatview.data;

import android.net.Uri;

import java.util.List;

/**
 * One chat row: the type picks the side (Left for others, Right for the user) and the kind
 * (text, one image, several images).
 */
public class Message {
    /**
     * Types pair up by kind: even is Left, odd is Right, and type / 2 gives the kind (0 text, 1
     * one image, 2 several images). MessageAdapter relies on this numbering.
     */
    public static final int LeftSimpleMessage = 0, RightSimpleMessage = 1,
            LeftSingleImage = 2, RightSingleImage = 3,
            LeftMultipleImages = 4, RightMultipleImages = 5;

    private String body;
    private int type;
    /**
     * Read only for the image types. A single-image message shows just the first entry, so it
     * needs at least one.
     */
    private List<Uri> imageList;
    private String time;
    private String userName;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Uri> getImageList() {
        return imageList;
    }

    public void setImageList(List<Uri> imageList) {
        this.imageList = imageList;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
