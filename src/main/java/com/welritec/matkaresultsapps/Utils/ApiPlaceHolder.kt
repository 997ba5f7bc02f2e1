/*
 * Declares two Retrofit POST calls that each send a Gson JsonObject body and return the raw,
 * unparsed ResponseBody.
 */
package com.welritec.matkaresultsapps.Utils

import com.google.gson.JsonObject
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiPlaceHolder {
    @POST("checkUserAccount")
    fun checkUserAccount(@Body body: JsonObject): Call<ResponseBody>

    @POST("addPoint")
    fun addPoint(@Body body: JsonObject): Call<ResponseBody>
}
