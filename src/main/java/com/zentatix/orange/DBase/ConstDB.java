/*
 * Mutable static strings naming a database and remote read, save and delete endpoints; insert and
 * update share one save endpoint.
 */
package com.zentatix.orange.DBase;

public class ConstDB {
    public static  String Dbname = "orange";
    public static  String api_read="http://api.sample-host.example/web/?api=getData";
    public static  String api_insert="http://api.sample-host.example/web/?api=saveData";
    public static  String api_update="http://api.sample-host.example/web/?api=saveData";
    public static  String api_delet="http://api.sample-host.example/web/?api=deleteData";
}
