/*
 * Holds one notification record: an id, a millisecond date, the iccid, cin and numero strings, an
 * int state (etat), a change kind and a knock flag. The Parcel constructor and writeToParcel move
 * the same eight fields in the same order, which lets CREATOR rebuild the object on the receiving
 * side; dat is not among them. equals and hashCode both use only id, iccid, date and etat.
 */
package com.zentatix.orange.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.Objects;

public class ModelNotif implements Parcelable {
    String iccid, cin, numero;
    int id;
    int etat = 0;
    int typeChange;

    boolean knock = false;

    long date;
    Date dat;

    /**
     * State codes for etat. CANCEL has no initializer, so it holds 0, the same as the etat of a
     * new object. These fields are not final, so any code can reassign them.
     */
    public static int CANCEL, CONFIRM = 1, REPLACED = 2, WAITTING = 3;
    /**
     * Codes for typeChange, from 0 to 3. A new object starts at CHANGE_NONE because an int field
     * defaults to 0.
     */
    public static int CHANGE_NONE = 0, CHANGE_ADDED = 1, CHANGE_REMOVED = 2, CHANGE_UPDATED = 3;

    public ModelNotif() {

    }

    public ModelNotif(long date, String iccid, int etat) {
        this.date = date;
        this.iccid = iccid;
        this.etat = etat;
    }

    public ModelNotif(long date, String iccid, String cin, String numero, int etat) {
        this.date = date;
        this.iccid = iccid;
        this.cin = cin;
        this.numero = numero;
        this.etat = etat;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing the order on either
     * side shifts every later value. knock comes back from one byte, where any nonzero value means
     * true.
     */
    protected ModelNotif(Parcel in) {
        id = in.readInt();
        date = in.readLong();
        iccid = in.readString();
        cin = in.readString();
        numero = in.readString();
        etat = in.readInt();
        knock = in.readByte() != 0;
        typeChange = in.readInt();
    }

    public static final Creator<ModelNotif> CREATOR = new Creator<ModelNotif>() {
        @Override
        public ModelNotif createFromParcel(Parcel in) {
            return new ModelNotif(in);
        }

        @Override
        public ModelNotif[] newArray(int size) {
            return new ModelNotif[size];
        }
    };

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getCin() {
        return cin;
    }

    public void setCin(String cin) {
        this.cin = cin;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public int getEtats() {
        return etat;
    }

    public void setEtats(int etat) {
        this.etat = etat;
    }

    /**
     * Builds a new Date from the millisecond date on each call, so changing the returned Date
     * leaves this object unchanged.
     */
    public Date getDat() {
        return new Date(date);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDat(Date dat) {
        this.dat = dat;
    }

    public boolean isKnock() {
        return knock;
    }

    public void setKnock(boolean knock) {
        this.knock = knock;
    }

    public int getTypeChange() {
        return typeChange;
    }

    public void setTypeChange(int typeChange) {
        this.typeChange = typeChange;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ModelNotif))
            return false;
        // A null iccid equals only a null iccid. cin, numero, knock and typeChange are not
        // compared, nor hashed below.
        return id == ((ModelNotif)obj).getId() && Objects.equals(iccid, ((ModelNotif) obj).getIccid()) && date == ((ModelNotif) obj).getDate() && etat == ((ModelNotif) obj).getEtats();
    }

    /**
     * Hashes the same four fields that equals compares, so equal objects give equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, iccid, date, etat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(date);
        dest.writeString(iccid);
        dest.writeString(cin);
        dest.writeString(numero);
        dest.writeInt(etat);
        // knock travels as a single byte, 1 for true and 0 for false, to match the read in the
        // Parcel constructor.
        dest.writeByte((byte) (knock ? 1 : 0));
        dest.writeInt(typeChange);
    }
}
