/*
 * Reads and writes app settings in one private SharedPreferences file named by PREFS_NAME. The key
 * constants are public, so other code, such as the tests, can seed the same entries directly.
 * Session values return null when unset, while the two deposit limits fall back to the string "0".
 * Only the deposit limits have setters here.
 */
package com.welritec.matkaresultsapps.Utils

import android.content.Context
import android.content.SharedPreferences

object SharedPrefUtils {
    const val PREFS_NAME = "matkaresults"
    const val BASE_URL = "base_url"
    const val APIKEY = "apikey"
    const val APPKEY = "appkey"
    const val MID = "mid"
    const val USERID = "userid"
    const val MIN_DEPOSITE = "min_deposit"
    const val MAX_DEPOSITE = "max_deposit"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getBaseUrl(context: Context): String? = prefs(context).getString(BASE_URL, null)

    fun getApikey(context: Context): String? = prefs(context).getString(APIKEY, null)

    fun getAppKey(context: Context): String? = prefs(context).getString(APPKEY, null)

    fun getMid(context: Context): String? = prefs(context).getString(MID, null)

    fun getUserid(context: Context): String? = prefs(context).getString(USERID, null)

    fun getMinDeposite(context: Context): String? = prefs(context).getString(MIN_DEPOSITE, "0")

    fun setMinDeposite(context: Context, value: String) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // getMinDeposite call made right after this one already sees the new value.
        prefs(context).edit().putString(MIN_DEPOSITE, value).apply()
    }

    fun getMaxDeposite(context: Context): String? = prefs(context).getString(MAX_DEPOSITE, "0")

    fun setMaxDeposite(context: Context, value: String) {
        prefs(context).edit().putString(MAX_DEPOSITE, value).apply()
    }
}
