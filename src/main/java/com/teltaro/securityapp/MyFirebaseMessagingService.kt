/*
 * Receives Firebase Cloud Messaging events: a refreshed token is only logged, and an incoming
 * message becomes a system notification that opens MainActivity. A message is skipped when its
 * data "name" and "address" both equal the values stored locally under the same keys.
 * onMessageReceived assigns notificationManager before calling sendNotification, which depends on
 * it. Every notification uses the same id, so each one replaces the last.
 */
package com.teltaro.securityapp

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.util.Log

import com.teltaro.securityapp.Controller.Login.MainActivity
import com.teltaro.securityapp.LocalDB.LocalDB
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Assigned in onMessageReceived just before sendNotification, which is its only reader.
     */
    lateinit var notificationManager: NotificationManager
    lateinit var builder: Notification.Builder
    private val channelId = "com.example.securityapp"
    private val description = "Security Notification"
    lateinit var notificationChannel: NotificationChannel

    override fun onNewToken(token: String?) {
        // A null token throws a NullPointerException here.
        val refreshedToken = token!!
        Log.d("NEW TOKEN", "Refreshed token: $refreshedToken")
        val message = "New Token: $token"
        println(message)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        // Kotlin's toString on null gives the text "null", so a message without a title shows
        // "null" as its title.
        val title = remoteMessage?.notification?.title.toString()
        val messageBody = remoteMessage?.notification?.body.toString()
        // A missing key gives the string "null", which is compared with the stored value as it is.
        val name: String = remoteMessage?.data?.get("name").toString()
        val address: String = remoteMessage?.data?.get("address").toString()
        val localDB = LocalDB(this)
        val readName = localDB.readUser("name")
        val readAddress = localDB.readUser("address")

        // Skip the notification when it originates from this device's own user
        if ((name == readName) and (address == readAddress)) {
            println("No need to activate notifiaction")
        } else {
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            sendNotification(title, messageBody)
        }
    }

    private fun sendNotification(title: String, messageBody: String) {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 together with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it
        // each time.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Creating a channel with an existing id does not change its importance, lights or
            // vibration on a device that already has it, so edits here reach only new installs.
            notificationChannel = NotificationChannel(channelId, description, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.GREEN
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)

            builder = Notification.Builder(this, channelId)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setSmallIcon(R.drawable.ic_launcher_round)
                    .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_launcher))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
        } else {

            // Before API 26 the builder takes no channel id, and the channel settings above do not
            // apply.
            builder = Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(messageBody)
                    .setSmallIcon(R.drawable.ic_launcher_round)
                    .setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_launcher))
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
        }
        // Id 1234 is fixed, so a newer alert replaces any shown earlier rather than stacking.
        notificationManager.notify(1234, builder.build())
    }
}
