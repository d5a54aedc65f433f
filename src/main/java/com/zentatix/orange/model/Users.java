package com.zentatix.orange.model;

/**
 * The signed-in agent, as a TTN__ANIMATEUR row gives it, with its group's settings. PrefApp keeps
 * it as JSON.
 */
public class Users {
    /**
     * id and nom are only ever parsed. A sign-in JSON without the group fields leaves firstcall,
     * selfi, roue and step at 0.
     */
    int id;
    String nom;
    int firstcall;
    int selfi;
    int roue;
    int step;

    public Users() {

    }

    public int getId() {
        return id;
    }

    public String getNom() {
        return nom;
    }

    public int getFirstcall() {
        return firstcall;
    }

    public void setFirstcall(int firstcall) {
        this.firstcall = firstcall;
    }

    public int getSelfi() {
        return selfi;
    }

    public void setSelfi(int selfi) {
        this.selfi = selfi;
    }

    public int getRoue() {
        return roue;
    }

    public void setRoue(int roue) {
        this.roue = roue;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
