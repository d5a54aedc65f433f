/*
 * A mutable record with an empty constructor, filled only through setters; nothing in it reads the
 * fields back.
 */
package com.zentatix.orange.model;

/**
 * One lucky wheel play, pushed as a TTN__LUCKYWHEEL row.
 */
public class ModelLW {
    long timestamp;
    int id_user;
    String tel;
    /**
     * An int flag, set to 1 for the play pushed in DBaseTest.
     */
    int playd;
    String win;

    public ModelLW() {

    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setId_user(int id_user) {
        this.id_user = id_user;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setPlayd(int playd) {
        this.playd = playd;
    }

    public void setWin(String win) {
        this.win = win;
    }
}
