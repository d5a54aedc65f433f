// Stand-in for the Firebase Realtime Database SDK's DatabaseError. The in-memory tree never fails,
// so none is ever made: listeners receive null where the server would report success.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }
}
