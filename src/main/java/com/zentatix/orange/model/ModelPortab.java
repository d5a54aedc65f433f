/*
 * Mutable holder for one record: five file_* strings, the iccd, sim, cin and offre strings, a user
 * id and a long date. It only stores values. The no-argument constructor leaves every string null
 * and both numbers 0, and the full constructor copies its arguments into the fields.
 */
package com.zentatix.orange.model;

public class ModelPortab {
    String file_cin;
    String file_contrat;
    String file_rio;
    String file_numtel;
    String file_mondat;
    String iccd;
    String sim;
    String cin;
    String offre;
    long date;
    int idUser;

    public ModelPortab() {

    }

    /**
     * Arguments do not follow field order: idUser comes before date, and cin comes last. For
     * example, new ModelPortab(a, b, c, d, e, iccd, sim, offre, 7, 1000L, cin) sets idUser to 7
     * and date to 1000.
     */
    public ModelPortab(String file_cin, String file_contrat, String file_rio, String file_numtel, String file_mondat, String iccd, String sim, String offre, int idUser, long date, String cin) {
        this.file_cin = file_cin;
        this.file_contrat = file_contrat;
        this.file_rio = file_rio;
        this.file_numtel = file_numtel;
        this.file_mondat = file_mondat;
        this.iccd = iccd;
        this.sim = sim;
        this.offre = offre;
        this.idUser = idUser;
        this.date = date;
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

    public String getFile_rio() {
        return file_rio;
    }

    public void setFile_rio(String file_rio) {
        this.file_rio = file_rio;
    }

    public String getFile_numtel() {
        return file_numtel;
    }

    public void setFile_numtel(String file_numtel) {
        this.file_numtel = file_numtel;
    }

    public String getFile_mondat() {
        return file_mondat;
    }

    public void setFile_mondat(String file_mondat) {
        this.file_mondat = file_mondat;
    }

    /**
     * The iccd and cin accessors use upper-case names (getICCD, setCIN), so bean property names
     * taken from these getters are ICCD and CIN, not iccd and cin.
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

    public String getOffre() {
        return offre;
    }

    public void setOffre(String offre) {
        this.offre = offre;
    }

    public void setCIN(String cin) {
        this.cin = cin;
    }

    public int getIdUser() {
        return idUser;
    }

    public void setIdUser(int idUser) {
        this.idUser = idUser;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getSim() {
        return sim;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }
}
