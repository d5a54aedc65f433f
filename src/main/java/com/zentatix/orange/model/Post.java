package com.zentatix.orange.model;

/**
 * One push entry under "ttn/socket/<user id>": a notice (TTN__NOTIF) or a chat message
 * (TTN__MESSAGE).
 */
public class Post {
    /**
     * The type tells a TTN__NOTIF entry from a TTN__MESSAGE one. There are no setters, so the
     * field names must match the entry's keys.
     */
    String type;
    String title;
    String body;
    String tel;
    int mon;
    int etx;
    int id;

    public Post() {

    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getTel() {
        return tel;
    }

    public int getMon() {
        return mon;
    }

    public int getEtx() {
        return etx;
    }

    public int getId() {
        return id;
    }
}
