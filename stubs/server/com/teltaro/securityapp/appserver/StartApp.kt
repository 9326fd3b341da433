// The start: Robolectric plays the phone. Starts the app server stand-in and the app's launcher
// activity, lets the server answer, then prints what the screen shows and saves it as
// target/start-screen.png. Run it with: mvn -q test -Dtest=StartApp
package com.teltaro.securityapp.appserver

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.PicassoProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AppServer().use { server ->
            Robolectric.setupContentProvider(PicassoProvider::class.java)
            val activity = Phone.launch<Activity>()
            Phone.waitFor { "getAppVersion" in server.served }
            Phone.waitFor(1000) { false }

            val root = activity.window.decorView
            println("== ${activity.javaClass.simpleName} shows:")
            show(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== saved target/start-screen.png")
        }
    }

    private fun show(view: View) {
        if (!view.isShown) return
        when (view) {
            is EditText -> println("[${view.javaClass.simpleName}] ${view.text.ifEmpty { "(${view.hint})" }}")
            is TextView -> if (view.text.isNotEmpty()) println("[${view.javaClass.simpleName}] ${view.text}")
            is ImageView -> if (view.id != View.NO_ID) println("[${view.javaClass.simpleName}] ${view.resources.getResourceEntryName(view.id)}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
