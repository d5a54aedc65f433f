/*
 * Mutable entry that holds a Date, a type, a data string, an int state and a loader flag. Both
 * full constructors also build a Calendar from the date.
 */
package com.zentatix.orange.model;

import java.util.Calendar;
import java.util.Date;

public class ModelStat {
    /**
     * State codes for etats. CANCEL has no initializer, so it is 0, which is also the state of a
     * new object. These fields are not final and can be reassigned.
     */
    public static int CANCEL, CONFIRM = 1, REPLACED = 2, WAITING = 3, PRESELECT = 4, PORTAOK = 5;

    Date date;
    String type;
    String data;
    String etat;

    Calendar calendar;

    /**
     * The status that getEtat returns and setEtat sets.
     */
    int etats = 0;

    boolean loader;

    /**
     * Leaves date, calendar and the strings null, etats at 0 and loader false.
     */
    public ModelStat() {

    }

    /**
     * Calendar.setTime reads the date, so a null date makes this constructor throw a
     * NullPointerException. The Calendar uses the default time zone and locale.
     */
    public ModelStat(Date date, String type, String data, int etats) {
        this.date = date;
        this.type = type;
        this.etats = etats;
        this.data = data;
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    public ModelStat(Date date, String type, String data, int etats, boolean loader) {
        this.date = date;
        this.type = type;
        this.etats = etats;
        this.data = data;
        this.loader = loader;
        calendar = Calendar.getInstance();
        calendar.setTime(date);
    }

    public Date getDate() {
        return date;
    }

    /**
     * Only the constructors and setCalendar assign calendar, so after setDate, getCalendar still
     * reflects the earlier date.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getEtat() {
        return etats;
    }

    public void setEtat(int etat) {
        this.etats = etat;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public boolean isLoader() {
        return loader;
    }

    public void setLoader(boolean loader) {
        this.loader = loader;
    }
}
