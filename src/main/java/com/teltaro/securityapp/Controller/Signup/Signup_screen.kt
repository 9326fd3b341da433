/*
 * Runs a sign-up form in which each field is unlocked by typing in the one before, starting from
 * the taman code and going through phone, name, username, password and address. Typing the taman
 * code looks the taman up on the server and keeps its info. Its user list and blacklist names then
 * drive the live username and address checks. Each check answers on an OkHttp background thread
 * and moves to the UI thread before touching views. The three status fields hold the latest check
 * results, and registerBtnClicked reads them, normalises the inputs, looks the taman up again and
 * posts the new account.
 */
package com.teltaro.securityapp.Controller.Signup

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.teltaro.securityapp.Model.CheckUsernameExist
import com.teltaro.securityapp.Model.GetTamanInfo
import com.teltaro.securityapp.Model.getBlacklistedAddress
import com.teltaro.securityapp.R
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.io.IOException

import kotlinx.android.synthetic.main.activity_signup_screen.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class Signup_screen : AppCompatActivity() {

    /**
     * Set to true on every username edit before the server answers, so a pending or failed check
     * keeps registration blocked, since onFailure only logs. Only a reply for the text still in
     * the field sets it to the server's answer.
     */
    var usernameExitence: Boolean = false
    /**
     * Follows the same rule as usernameExitence, for the address blacklist check.
     */
    var addressBlacklistedStatus: Boolean = false
    /**
     * Written from the OkHttp thread by getTamanInfoByTamanCode: true after a non-empty lookup
     * reply, false after an empty one, and left as it was on network or parse failure. With
     * several lookups in flight, it holds the outcome of whichever reply arrived last.
     */
    var tamanCodeStatus: Boolean = false
    // the taman of the code typed, whose users and blacklist the live checks read
    var tamanCodeInfo: GetTamanInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_screen)

        // INVISIBLE keeps each error's layout space, so the form doesn't shift when an error
        // appears later.
        registerNameError.visibility = View.INVISIBLE
        registerUsernameError.visibility = View.INVISIBLE
        registerPasswordError.visibility = View.INVISIBLE
        registerAddressError.visibility = View.INVISIBLE
        registerPhoneError.visibility = View.INVISIBLE
        registerTamanCodeError.visibility = View.INVISIBLE


        // Only the taman code field starts enabled. Each later field is enabled by the watcher of
        // the field before it, so the form fills in order.
        registerPhone.isEnabled = false
        registerName.isEnabled = false
        registerUsername.isEnabled = false
        registerPassword.isEnabled = false
        registerAddress.isEnabled = false

        // Throughout this class the button shows #7f8c8d while disabled and #1abc9c while enabled.
        registerButton.isEnabled = false
        registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))


        registerTamanCode.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                registerTamanCodeError.visibility = View.INVISIBLE
                // Any edit unlocks the next field, even a code the lookup will reject. A wrong
                // code is only caught at submit through tamanCodeStatus.
                registerPhone.isEnabled = true
                // sets tamanCodeStatus for the code as typed
                getTamanInfoByTamanCode(s.toString()) {}

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        registerPhone.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                registerPhoneError.visibility = View.INVISIBLE
                registerName.isEnabled = true

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        registerName.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                registerNameError.visibility = View.INVISIBLE
                registerUsername.isEnabled = true

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        registerUsername.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                registerPassword.isEnabled = true

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Runs on every keystroke and fires one server check per change. Replies can arrive
            // out of order, which is why each callback keeps the text it was sent for.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                println("enteredText is =  $s")

                // The button stays disabled until this keystroke's reply returns, so it can't be
                // pressed on the strength of an older answer.
                registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                registerButton.isEnabled = false

                usernameExitence = true

                if(s!!.length > 0){

                    val typed = s.toString()
                    // Until a taman lookup has succeeded, tamanCodeInfo is null and the check runs
                    // against the fixed fallback list name.
                    checkUsernameExist(tamanCodeInfo?.tamanUserList ?: "SAHJAYAPARK", typed){ existence : Boolean ->

                        println("Username exist ? = $existence")


                        val userAlert = registerUsernameError

                        // The callback runs on an OkHttp thread, so the flag and views are updated
                        // on the UI thread, where s reads the field's current text.
                        runOnUiThread {
                            // the reply to a name typed over since is stale
                            if (typed != s.toString()) return@runOnUiThread
                            usernameExitence = existence

                            if(existence){
                                userAlert.visibility = View.VISIBLE
                                userAlert.text = "* Existed Username"
                                registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                                registerButton.isEnabled = false

                            } else if(s.length < 1) {
                                userAlert.visibility = View.VISIBLE
                                userAlert.text = "* Username"
                                registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                                registerButton.isEnabled = false

                            } else {
                                userAlert.visibility = View.INVISIBLE
                                // This enables the button on the username result alone.
                                // registerBtnClicked still rejects a blacklisted or unchecked
                                // address through addressBlacklistedStatus.
                                registerButton.setBackgroundColor(Color.parseColor("#1abc9c"))
                                registerButton.isEnabled = true
                            }

                        }



                    }
                }else {
                    // An empty field needs no server call. The flag was already set to true above,
                    // so an empty username can't pass at submit.
                    registerUsernameError.visibility = View.VISIBLE
                    registerUsernameError.text = "* Username"
                    registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                    registerButton.isEnabled = false
                }


            }

        })
        registerPassword.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

                registerAddress.isEnabled = true

                // The six-character minimum matches the password.length > 5 test in
                // registerBtnClicked. This error only warns and leaves the button alone.
                if (s!!.length < 6) {
                    registerPasswordError.visibility = View.VISIBLE
                    registerPasswordError.text = "* Minimum 6 Characters"
                } else {
                    registerPasswordError.visibility = View.INVISIBLE
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        registerAddress.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                registerPhone.isEnabled = true

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                println("enteredText is =  $s")

                registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                registerButton.isEnabled = false

                addressBlacklistedStatus = true

                if(s!!.length > 0){

                    val typed = s.toString()
                    // The raw text is sent here, because checkBlackListedAddress rewrites JLN to
                    // JALAN itself.
                    checkBlackListedAddress(tamanCodeInfo?.tamanBlacklist ?: "SAHJAYAPARK", typed){blacklisted : Boolean ->

                        println("Address blacklisted ? = $blacklisted")

                        val userAlert = registerAddressError

                        runOnUiThread {
                            // the reply to an address typed over since is stale
                            if (typed != s.toString()) return@runOnUiThread
                            addressBlacklistedStatus = blacklisted

                            if(blacklisted){
                                userAlert.visibility = View.VISIBLE
                                userAlert.text = "* Address Blacklisted"
                                registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                                registerButton.isEnabled = false

                            } else if(s.length < 1) {
                                userAlert.visibility = View.VISIBLE
                                userAlert.text = "* Address *Jenis Rumah Korang."
                                registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                                registerButton.isEnabled = false

                            } else {
                                userAlert.visibility = View.INVISIBLE
                                registerButton.setBackgroundColor(Color.parseColor("#1abc9c"))
                                registerButton.isEnabled = true
                            }

                        }



                    }
                }else {
                    registerAddressError.visibility = View.VISIBLE
                    registerAddressError.text = "* Address"
                    registerButton.setBackgroundColor(Color.parseColor("#7f8c8d"))
                    registerButton.isEnabled = false
                }

            }

        })

    }

    /**
     * Click handler for the register button. It shows the spinner, normalises the fields, and
     * submits only if every local test and the stored check results pass. The network steps then
     * finish asynchronously, and each outcome hides the spinner and shows a toast from the UI
     * thread.
     */
    @Throws(Throwable::class)
    fun registerBtnClicked(view: View)
    {
        enableSpinner(true)

        val nameSplit = registerName.text.toString().split(' ')
        // Each space-separated word gets its first letter upper-cased and keeps the rest, e.g.
        // "ali bin abu" becomes "Ali Bin Abu". Double spaces give empty words, which the join
        // restores unchanged.
        val name = nameSplit.joinToString(" ") {elem -> elem.capitalize()}

        // Removes every whitespace character, e.g. "ali 99" is sent as "ali99".
        val username = registerUsername.text.toString().replace("\\s".toRegex(), "")

        val password = registerPassword.text.toString()

        //convert to proper format
        val upperAddress = registerAddress.text.toString().toUpperCase()
        // The replacement is case-insensitive and hits every occurrence, e.g. "12 jln mawar"
        // becomes "12 JALAN MAWAR".
        val address = upperAddress.replace("JLN", "JALAN", true)

        // the house code is the last word of the address as typed
        val code = upperAddress.split(" ".toRegex())
        // split always returns at least one element, so the index is valid. For example, "12 JLN
        // MAWAR 3A" gives "3A", but an address ending in a space gives an empty code.
        val lastCode = code[code.count() - 1]

        println("Code is $lastCode")

        val phoneNumber = registerPhone.text.toString()

        val TamanCode = registerTamanCode.text.toString()

        // The two status flags are whatever the latest live replies left. Each stays true while
        // its check is pending or after it failed, so this test fails in those cases too.
        if(name.length > 0 && !usernameExitence && username.length > 0 && password.length > 5
            && address.length > 0 && !addressBlacklistedStatus && phoneNumber.length > 0
            && TamanCode.length > 0)
        {

            // This is tested only after the field checks pass, so when a field is empty the
            // generic failure toast is shown instead.
            if(!tamanCodeStatus) {
                // The click already runs on the UI thread, so runOnUiThread runs this block at
                // once, before the return.
                runOnUiThread {
                    enableSpinner(false)
                    Toast.makeText(this, "Taman Code Error", Toast.LENGTH_SHORT).show()
                }
                return
            }
            //succeed
            try {
                // The taman is fetched again for the code now in the field instead of reusing
                // tamanCodeInfo, and its user list decides where the account is created. An empty
                // reply shows the taman code toast and never calls this block.
                getTamanInfoByTamanCode(TamanCode) { tamanInfo : GetTamanInfo ->

                    registerAccount(tamanInfo.tamanUserList, name, username, password, address, lastCode, phoneNumber){ completed : Boolean ->

                        if(completed){
                            runOnUiThread {
                                enableSpinner(false)
                                Toast.makeText(this, "Successfully Registered", Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        } else{
                            runOnUiThread {
                                enableSpinner(false)
                                Toast.makeText(this, "Existed Username", Toast.LENGTH_SHORT).show()
                            }

                        }

                    }
                }

            } catch(e: Exception) {
                // Only errors thrown while building or enqueuing the first request land here.
                // Failures inside the callbacks happen later on another thread and go to their
                // onFailure handlers.
                runOnUiThread {
                    Toast.makeText(this, "Server Error", Toast.LENGTH_SHORT).show()
                }
            }
        }

        else
        {
            runOnUiThread{
                enableSpinner(false)
                Toast.makeText(this, "Failed To Register, Please Check!", Toast.LENGTH_SHORT).show()
            }
            return
        }
    }

    /**
     * Looks up a taman by code. A non-empty array reply stores its first entry in tamanCodeStatus
     * and tamanCodeInfo and then passes it to complete on the OkHttp thread. An empty reply sets
     * the status to false and shows a toast. A transport or parse failure hides the spinner and
     * shows a server error.
     */
    private fun getTamanInfoByTamanCode(tamanCode: String, complete: (GetTamanInfo) -> Unit){

        val client = OkHttpClient()
        val url = HttpUrl.parse("http://app-server.example:3010/getTamanInfoByTamanCode")!!.newBuilder()
            .addQueryParameter("tamanCode", tamanCode)
            .build()
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {

                val body = response.body()?.string()

                println("incorrent taman code return $body")

                val gson = GsonBuilder().create()

                // Gson returns null for a null or empty body and throws JsonParseException on
                // malformed JSON. Both go to onFailure, so the user sees the same server error as
                // for a dropped connection.
                val tamanInfo = try { gson.fromJson(body, Array<GetTamanInfo>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                // When the server returns several matches, only the first is used.
                if(tamanInfo.size != 0){
                    tamanCodeStatus = true
                    tamanCodeInfo = tamanInfo[0]
                    complete(tamanInfo[0])
                } else {
                    tamanCodeStatus = false
                    runOnUiThread {
                        Toast.makeText(applicationContext, "Check Taman Code", Toast.LENGTH_SHORT).show()
                    }


                }


            }

            override fun onFailure(call: Call, e: IOException) {
                println("Failed to get tamanUserList")
                runOnUiThread {
                    enableSpinner(false)
                    Toast.makeText(applicationContext, "Server Error", Toast.LENGTH_SHORT).show()
                }
            }

        })

    }

    /**
     * Creates the account by POSTing an empty form body, with every field sent in the query
     * string. The reply is read as a list of matching usernames: an empty list counts as success
     * and passes true, and anything else passes false, which registerBtnClicked reports as an
     * existing username.
     */
    fun registerAccount(tamanUser: String, name: String, username: String, password: String, address: String, code: String, phoneNumber: String, complete: (Boolean) -> Unit){

        val client = OkHttpClient()
        val formBody = FormBody.Builder().build()
        val url = HttpUrl.parse("http://app-server.example:3010/createUser")!!.newBuilder()
            .addQueryParameter("tamanUser", tamanUser)
            .addQueryParameter("name", name)
            .addQueryParameter("username", username)
            .addQueryParameter("password", password)
            .addQueryParameter("address", address)
            .addQueryParameter("code", code)
            .addQueryParameter("phoneNumber", phoneNumber)
            .build()
        val request = Request.Builder().url(url).post(formBody).build()

        client.newCall(request).enqueue(object : Callback{
            override fun onResponse(call: Call, response: Response) {

                val body = response.body()?.string()
                val gson = GsonBuilder().create()

                // An unreadable reply never reaches complete. It goes through onFailure instead,
                // which hides the spinner itself.
                val foundUsername = try { gson.fromJson(body, Array<CheckUsernameExist>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                if(foundUsername.size == 0){
                    complete(true)
                } else {
                    complete(false)
                }

            }

            override fun onFailure(call: Call, e: IOException) {
                println("Failed to check existed username")
                runOnUiThread {
                    enableSpinner(false)
                    Toast.makeText(applicationContext, "Server Error", Toast.LENGTH_SHORT).show()
                }
            }


        })

    }

    /**
     * Asks whether the address is on the given blacklist, and a non-empty reply array means it is.
     * Like registerBtnClicked, it rewrites JLN to JALAN in any case, but it sends the rest as
     * typed, e.g. "12 jln mawar" goes out as "12 JALAN mawar".
     */
    fun checkBlackListedAddress(tamanBlackList: String, address: String, blacklisted: (Boolean) -> Unit){

        val client = OkHttpClient()
        val url = HttpUrl.parse("http://app-server.example:3010/getBlacklistedAddress")!!.newBuilder()
            .addQueryParameter("tamanBlacklist", tamanBlackList)
            .addQueryParameter("address", address.replace("JLN", "JALAN", true))
            .build()
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback{
            override fun onResponse(call: Call, response: Response) {

                val body = response.body()?.string()
                val gson = GsonBuilder().create()

                val blacklistedAddress = try { gson.fromJson(body, Array<getBlacklistedAddress>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                if(blacklistedAddress.size == 0){
                    blacklisted(false)
                } else{
                    blacklisted(true)
                }

            }

            // Only logs and never calls blacklisted, so addressBlacklistedStatus stays true and
            // registration stays blocked until the address is edited again.
            override fun onFailure(call: Call, e: IOException) {
                println("Failed to check blacklisted address")
            }

        })
    }

    /**
     * Asks whether the username already exists in the given user list, and a non-empty reply array
     * means it does. The callback runs on the OkHttp thread, so callers must switch to the UI
     * thread before touching views.
     */
    fun checkUsernameExist(tamanUser: String, username: String, exist: (Boolean) -> Unit) {

        val client = OkHttpClient()
        val url = HttpUrl.parse("http://app-server.example:3010/checkUsernameExist")!!.newBuilder()
            .addQueryParameter("tamanUser", tamanUser)
            .addQueryParameter("username", username)
            .build()
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback{
            override fun onResponse(call: Call, response: Response) {

                val body = response.body()?.string()
                val gson = GsonBuilder().create()

                val foundUsername = try { gson.fromJson(body, Array<CheckUsernameExist>::class.java) } catch (e: JsonParseException) { null }
                    ?: return onFailure(call, IOException("Unreadable reply"))

                if(foundUsername.size == 0){
                    exist(false)
                } else{
                    exist(true)
                }

            }

            // Only logs and never calls exist, so usernameExitence stays true and registration
            // stays blocked until the username is edited again.
            override fun onFailure(call: Call, e: IOException) {
                println("Failed to check existed username")
            }

        })
    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's space in the layout. Callers on background
     * threads wrap this call in runOnUiThread.
     */
    fun enableSpinner(enable: Boolean){
        if (enable){
            registerSpinner.visibility = View.VISIBLE
        }
        else{
            registerSpinner.visibility = View.INVISIBLE
        }
    }
}
