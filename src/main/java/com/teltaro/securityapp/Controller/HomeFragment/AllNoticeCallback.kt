/*
 * OkHttp callback that parses the reply as a JSON array of notices and reports its size to count:
 * four notices give count(4), an empty array count(0).
 */
package com.teltaro.securityapp.Controller.HomeFragment

import com.teltaro.securityapp.Model.NoticeInfo
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AllNoticeCallback(private val count: (Int) -> Unit) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        println("Failed to get noticeInfo")
    }

    override fun onResponse(call: Call, response: Response) {
        // A null or malformed body goes to onFailure, which only logs, so count is skipped.
        val info = try { GsonBuilder().create().fromJson(
            response.body()?.string(),
            Array<NoticeInfo>::class.java
        ) } catch (e: JsonParseException) { null } ?: return onFailure(call, IOException("Unreadable reply"))
        if (info.isNotEmpty()) {
            count(info.size)
        } else {
            count(0)
        }
    }

}
