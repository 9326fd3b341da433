/*
 * Keeps the logged-in user's details as strings in the private SharedPreferences file LOGGED_USER.
 * saveUser stores each parameter under a key that matches its name. readUser fetches one value by
 * that key, and deleteUser clears the whole file.
 */
package com.teltaro.securityapp.LocalDB

import android.content.Context

class LocalDB(val context: Context){

    val PREF_KEY = "LOGGED_USER"
    val prefs = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)

    fun saveUser (name: String, username: String, password: String, address: String, phoneNumber: String, tamanUser: String, tamanNotice: String, tamanRecordHistory: String, websocketURL: String){

        // Each apply commits its own edit in the background, but later reads in this process
        // already see the new value.
        prefs.edit().putString("name", name).apply()
        prefs.edit().putString("username", username).apply()
        prefs.edit().putString("password", password).apply()

        prefs.edit().putString("address", address).apply()
        prefs.edit().putString("phoneNumber", phoneNumber).apply()

        prefs.edit().putString("tamanUser", tamanUser).apply()
        prefs.edit().putString("tamanNotice", tamanNotice).apply()
        prefs.edit().putString("tamanRecordHistory", tamanRecordHistory).apply()

        prefs.edit().putString("websocketURL", websocketURL).apply()
    }

    /**
     * A key that was never saved returns the empty-string default.
     */
    fun readUser (key: String): String {
        return prefs.getString(key, "")
    }

    fun deleteUser(){
        prefs.edit().clear().apply()
    }
}
