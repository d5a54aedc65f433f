/*
 * Reads and writes user-related values in the app's default SharedPreferences: a recharge code,
 * three values stored under utype, uid and uetx, and a Users object saved as Gson JSON. Each call
 * fetches the default preferences from the given Context, so all methods share one store and see
 * each other's writes. Setters use commit, which writes synchronously on the calling thread, while
 * the delete methods use apply, which updates memory at once and writes to disk in the background.
 */
package com.zentatix.orange.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zentatix.orange.model.Users;
import com.google.gson.Gson;

public class PrefApp {
    /**
     * Keys for the recharge code and the user JSON; the matching setter, getter and delete method
     * all read the same field.
     */
    public static String CODE = "code";
    public static String USER = "user" ;
    /**
     * Fonction qui permet d'enregistrer la réference de recharge
     * @param con
     * @param code
     */
    public static void setCoderecharge(Context con,String code){
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        editor = sharedPreferences.edit();
        editor.putString(CODE,code);
        editor.commit();
    }

    /**
     * Stores the three values in one commit, so they are applied together; deletIntentx removes
     * exactly these three keys.
     */
    public static void setIntentx(Context con,String utype,int uid, int etx){
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        editor = sharedPreferences.edit();
        editor.putString("utype",utype);
        editor.putInt("uid",uid);
        editor.putInt("uetx",etx);
        editor.commit();
    }

    /**
     * Fonction qui renvoie le type d'utilisateur enregistré
     * @param con
     * @return
     */
    public static String getUtype(Context con){
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return sharedPreferences.getString("utype","");
    }

    /**
     * Returns -2 when no uid has been stored, boxed as an Integer.
     */
    public static Integer getUid(Context con){
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return sharedPreferences.getInt("uid",-2);
    }

    /**
     * Falls back to 3 when uetx has not been stored.
     */
    public static Integer getUetx(Context con){
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return sharedPreferences.getInt("uetx",3);
    }

    /**
     * Fonction qui permet de supprimer l'intentx de l'utilisateur
     * @param con
     */
    public static void deletIntentx(Context con){
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        editor = sharedPreferences.edit();
        editor.remove("utype");
        editor.remove("uid");
        editor.remove("uetx");
        editor.apply();
    }



    public static String getCoderecharge(Context con){
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        return sharedPreferences.getString(CODE,"");
    }

    /**
     * Serializes the whole Users object to one JSON string under USER, replacing any user stored
     * before.
     */
    public static void setUser(Context con,Users users){
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(con);
        editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(users);
        editor.putString(USER,json);
        editor.commit();
    }

    /**
     * With no stored user the read falls back to an empty string, for which Gson returns null, so
     * callers get null before any setUser and after deletUser.
     */
    public static Users getUser(Context con){
        SharedPreferences sharedPreferences;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(con);
        Gson gson = new Gson();
        String json = sharedPreferences.getString(USER,"");
        Users users = gson.fromJson(json, Users.class);
        return users;
    }

    /**
     * Removes only the user JSON; the recharge code and the utype, uid and uetx values stay in
     * place.
     */
    public static void deletUser(Context con){
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;
        sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(con);
        editor = sharedPreferences.edit();
        editor.remove(USER);
        editor.apply();
    }
}
