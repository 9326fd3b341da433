/*
 * Hosts the main screen: a bottom navigation bar swaps four fragments into R.id.fragmentHolder,
 * and two of its items get count badges. onCreate shows Home first, reads the stored "tamanUser"
 * and "tamanNotice" values, and adds hidden badge views to the second and third menu items. It
 * then starts two asynchronous HTTP GETs, and each badge is filled only if its JSON array reply
 * has at least one entry. The badges must be added before either reply can arrive, because the
 * enable methods find their views by id. The screen also subscribes to a Firebase Messaging topic
 * named by the stored tamanUser value.
 */
package com.teltaro.securityapp.Controller.Homepage

import android.os.Bundle
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.teltaro.securityapp.Controller.AboutFragment.About
import com.teltaro.securityapp.Controller.HomeFragment.Home
import com.teltaro.securityapp.Controller.NoticeFragment.Notice
import com.teltaro.securityapp.Controller.StatusFragment.Status
import com.teltaro.securityapp.LocalDB.LocalDB
import com.teltaro.securityapp.R
import com.teltaro.securityapp.Model.GetActivatedAlarmQuantity
import com.teltaro.securityapp.Model.NoticeInfo
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.IOException

class Homepage : AppCompatActivity() {

    /**
     * Each tap builds a new fragment instance. Returning true marks the item as selected; an id
     * not listed falls through to false, so the bar does not highlight it.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        when (item.itemId) {
            R.id.navigation_home -> {
                toFragment(Home())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_dashboard -> {
                toFragment(Status())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_about -> {
                toFragment(About())
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_notice -> {
                toFragment(Notice())
                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    /**
     * Used by every toFragment call to run its transaction.
     */
    val manager = supportFragmentManager
    /**
     * Assigned only in addBadgeView, so reading it before onCreate has called that method throws
     * UninitializedPropertyAccessException.
     */
    lateinit var notificationBadge: View
    lateinit var noticeBadge: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_homepage)
        // Home is also pushed onto the back stack, since it goes through the same toFragment path
        // as every tab.
        toFragment(Home())

        val localDB = LocalDB(this)
        val tamanUser = localDB.readUser("tamanUser")
        val tamanNotice = localDB.readUser("tamanNotice")

        // Both badges are added hidden before the requests start, so the enable calls below always
        // find them.
        addBadgeView()
        addNotticeBadge()
        // The callback runs on an OkHttp background thread, which is why the view update is posted
        // with runOnUiThread; a count of 0 leaves the badge hidden.
        getActivatedAlarmQuantity(tamanUser) { quantity ->
            if (quantity > 0){
                runOnUiThread {
                    enableBadge(quantity)
                }
            }
        }

        getAllNotice(tamanNotice) { quantity ->
            if (quantity > 0){
                runOnUiThread {
                    enableNoticeBadge(quantity)
                }
            }
        }

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // Completion only prints a message, so a failed subscription is not retried.
        FirebaseMessaging.getInstance().subscribeToTopic(tamanUser)
            .addOnCompleteListener { task ->
                var msg = "subcribed $tamanUser"
                if (!task.isSuccessful) {
                    msg = "Failed to subcribe"
                }
                println(msg)
            }
    }

    /**
     * Back is overridden without calling super, so it never pops the entries that toFragment adds
     * to the back stack.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    /**
     * replace removes whatever fragment is in the holder. commit schedules the transaction rather
     * than running it at once.
     */
    fun toFragment(fragment: Fragment) {
        val transaction = manager.beginTransaction()
        transaction.replace(R.id.fragmentHolder, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun addBadgeView(){
        // This relies on child 0 of the BottomNavigationView being its menu view, and on index 1
        // being the second menu item.
        val menuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView
        val v = menuView.getChildAt(1) as BottomNavigationItemView

        // menuView supplies the layout params, but attachToRoot is false, so the badge ends up
        // only in the item view it is added to.
        notificationBadge = LayoutInflater.from(this)
            .inflate(R.layout.view_notification_badge, menuView, false)
        v.addView(notificationBadge)

        // findViewById searches the whole activity, so the ids badge and badgeCount must not
        // appear anywhere else in the layout.
        val badgeImage = findViewById<ImageView>(R.id.badge)
        badgeImage.visibility = View.INVISIBLE
        val badgeCount = findViewById<TextView>(R.id.badgeCount)
        badgeCount.visibility = View.INVISIBLE
    }

    fun enableBadge(quantity: Int){
        val badgeImage = findViewById<ImageView>(R.id.badge)
        badgeImage.visibility = View.VISIBLE
        val badgeCount = findViewById<TextView>(R.id.badgeCount)
        badgeCount.visibility = View.VISIBLE
        // For example, 3 activated alarms show the text "3".
        badgeCount.text = quantity.toString()
    }

    fun addNotticeBadge(){
        val menuView = findViewById<BottomNavigationView>(R.id.navigation).getChildAt(0) as BottomNavigationMenuView
        // Index 2 is the third menu item, which gets the notice badge.
        val v = menuView.getChildAt(2) as BottomNavigationItemView

        noticeBadge = LayoutInflater.from(this)
            .inflate(R.layout.notice_badge, menuView, false)
        v.addView(noticeBadge)

        val badgeImage = findViewById<ImageView>(R.id.notice_badge)
        badgeImage.visibility = View.INVISIBLE
        val badgeCount = findViewById<TextView>(R.id.notice_badge_count)
        badgeCount.visibility = View.INVISIBLE
    }

    fun enableNoticeBadge(quantity: Int){
        val badgeImage = findViewById<ImageView>(R.id.notice_badge)
        badgeImage.visibility = View.VISIBLE
        val badgeCount = findViewById<TextView>(R.id.notice_badge_count)
        badgeCount.visibility = View.VISIBLE
        badgeCount.text = quantity.toString()
    }


    private fun getActivatedAlarmQuantity(tamanUser: String, activatedNotification: (Int) -> Unit) {
        val localDB = LocalDB(this)
        val url = localDB.readUser("websocketURL")
        val client = OkHttpClient()
        val requestUrl = "${url}getActivatedAlarmQuantity?tamanUser=$tamanUser"
        val request = Request.Builder()
            .url(requestUrl)
            .build()
        client.newCall(request)
            .enqueue(object : Callback{
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body()?.string()
                    val gson = GsonBuilder().create()
                    // A null body makes Gson return null, and malformed JSON throws
                    // JsonParseException. Both cases end in onFailure through the elvis. An array
                    // with two objects yields a count of 2.
                    val listActivatedNotification = try { gson.fromJson(body, Array<GetActivatedAlarmQuantity>::class.java)?.toList() } catch (e: JsonParseException) { null }
                        ?: return onFailure(call, IOException("Unreadable reply"))

                    // Both branches pass the list size, so an empty array reports 0 and the caller
                    // skips the badge.
                    if (listActivatedNotification.isNotEmpty()){
                        activatedNotification(listActivatedNotification.size)
                    } else activatedNotification(0)
                }
                // This also runs for unreadable replies, and it only prints, so the badge stays
                // hidden.
                override fun onFailure(call: Call, e: IOException) {
                    println("Failed to get tamanUserList")
                }
            })
    }

    private fun getAllNotice(tamanNotice: String, notice: (Int) -> Unit) {
        val localDB = LocalDB(this)
        val url = localDB.readUser("websocketURL")
        val client = OkHttpClient()
        // This uses the same URL rule as getActivatedAlarmQuantity, with the path getAllNotice and
        // the stored tamanNotice value.
        val requestUrl = "${url}getAllNotice?tamanNotice=$tamanNotice"
        val request = Request.Builder()
            .url(requestUrl)
            .build()
        client.newCall(request)
            .enqueue(object : Callback{
                override fun onResponse(call: Call, response: Response) {
                    val body = response.body()?.string()
                    val gson = GsonBuilder().create()
                    // Null or malformed replies go to onFailure; otherwise the number of
                    // NoticeInfo entries becomes the badge count.
                    val listNotice = try { gson.fromJson(body, Array<NoticeInfo>::class.java)?.toList() } catch (e: JsonParseException) { null }
                        ?: return onFailure(call, IOException("Unreadable reply"))

                    if (listNotice.isNotEmpty()){
                        notice(listNotice.size)
                    } else notice(0)
                }
                override fun onFailure(call: Call, e: IOException) {
                    println("Failed to get noticeInfo")
                }
            })
    }
}
