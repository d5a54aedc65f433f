/*
 * A mutable bean with a no-argument constructor and a getter and setter for each field, so a
 * reflective mapper can create it empty and then fill or read it.
 */
package com.zentatix.orange.model;

import java.util.List;

/**
 * One chat message under "ttn/tchat/<id>": a text, or the paths of uploaded images.
 */
public class ModelMessage {
    long date;
    int iduser;
    String message;
    String nom;
    /**
     * Stays null until it is set; getImageList hands back the same list object it holds, so
     * callers that change it change this message's list.
     */
    List<String> imageList;

    public ModelMessage() {

    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getIduser() {
        return iduser;
    }

    public void setIduser(int iduser) {
        this.iduser = iduser;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getNom() {
        return nom;
    }

    public void setNom(String nom) {
        this.nom = nom;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }
}
