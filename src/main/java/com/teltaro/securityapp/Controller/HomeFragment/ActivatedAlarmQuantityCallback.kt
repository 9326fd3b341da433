/*
 * OkHttp callback that parses a JSON array of activated-alarm records and passes how many there
 * are to the count function.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import com.teltaro.securityapp.Model.GetActivatedAlarmQuantity
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class ActivatedAlarmQuantityCallback(private val count: (Int) -> Unit) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        println("Failed to get tamanUserList")
    }

    override fun onResponse(call: Call, response: Response) {
        // If the body is null, fromJson yields null, and malformed JSON throws; both cases go to
        // onFailure, which only logs, so count is not called.
        val activatedAlarmQuantity = try { GsonBuilder().create().fromJson(
            response.body()?.string(),
            Array<GetActivatedAlarmQuantity>::class.java
        ) } catch (e: JsonParseException) { null } ?: return onFailure(call, IOException("Unreadable reply"))
        // For example, three records give count(3) and an empty array gives count(0).
        if (activatedAlarmQuantity.isNotEmpty()) {
            count(activatedAlarmQuantity.size)
        } else {
            count(0)
        }
    }

}
