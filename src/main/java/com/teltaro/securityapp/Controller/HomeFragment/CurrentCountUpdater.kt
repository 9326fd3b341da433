/*
 * Picks the badge state for a count on the UI thread: any positive count shows the badge, zero or
 * a negative count hides it, and exceptions thrown while posting are printed.
 */
package com.teltaro.securityapp.Controller.HomeFragment

class CurrentCountUpdater(val home: Home) : (Int) -> Unit {

    override fun invoke(count: Int) {
        if (count > 0){
            try {
                home.activity?.runOnUiThread(CurrentCountBadgeShown(this, count))
            } catch (e: Exception) {
                println("Error for updating: $e")
            }
        } else {
            try {
                home.activity?.runOnUiThread(CurrentCountBadgeHidden(this))
            } catch (e: Exception) {
                println("Error for updating: $e")
            }
        }
    }
}
