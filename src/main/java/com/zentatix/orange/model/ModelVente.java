/*
 * Mutable record that holds the file_cin, file_contrat and file_facture strings, the iccd, sim,
 * cin, offre and numero strings, the int fields auto, totalItem, etat and idUser, and a long date.
 * The eight-argument constructor fills the identifying strings and auto. file_facture, totalItem,
 * etat, idUser and date stay null or 0 until their setters run.
 */
package com.zentatix.orange.model;

public class ModelVente {
    String file_cin;
    String file_contrat;
    String file_facture;
    String iccd;
    String sim;
    String cin;
    String offre;

    String numero;

    /**
     * Stored as an int. isAuto treats any nonzero value as true, so setAuto(2) and setAuto(1) both
     * read back as true, and no getter returns the raw number.
     */
    int auto;
    int totalItem;
    int etat;

    long date;

    int idUser;

    public ModelVente() {

    }

    /**
     * cin is the last argument even though its field is declared before offre and numero. All of
     * these are Strings, so arguments in the wrong positions still compile and end up in the wrong
     * fields.
     */
    public ModelVente(String file_cin, String file_contrat, String iccd, String sim, String offre, String numero, int auto, String cin) {
        this.file_cin = file_cin;
        this.file_contrat = file_contrat;
        this.iccd = iccd;
        this.sim = sim;
        this.offre = offre;
        this.numero = numero;
        this.auto = auto;
        this.cin = cin;
    }

    public String getFile_cin() {
        return file_cin;
    }

    public void setFile_cin(String file_cin) {
        this.file_cin = file_cin;
    }

    public String getFile_contrat() {
        return file_contrat;
    }

    public void setFile_contrat(String file_contrat) {
        this.file_contrat = file_contrat;
    }

    /**
     * The accessors use upper-case names for the lower-case fields iccd and cin.
     */
    public String getICCD() {
        return iccd;
    }

    public void setICCD(String iccd) {
        this.iccd = iccd;
    }

    public String getCIN() {
        return cin;
    }

    public void setCIN(String cin) {
        this.cin = cin;
    }

    public String getOffre() {
        return offre;
    }

    public void setOffre(String offre) {
        this.offre = offre;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public boolean isAuto() {
        return auto != 0;
    }

    public void setAuto(int auto) {
        this.auto = auto;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getEtat() {
        return etat;
    }

    public void setEtat(int etat) {
        this.etat = etat;
    }

    public int getTotalItem() {
        return totalItem;
    }

    public void setTotalItem(int totalItem) {
        this.totalItem = totalItem;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public String getFile_facture() {
        return file_facture;
    }

    public void setFile_facture(String file_facture) {
        this.file_facture = file_facture;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }
}
