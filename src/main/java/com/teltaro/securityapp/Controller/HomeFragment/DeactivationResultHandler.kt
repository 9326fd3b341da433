/*
 * Posts the deactivation result to the UI thread as a DeactivationUiUpdate.
 */
package com.teltaro.securityapp.Controller.HomeFragment

class DeactivationResultHandler(val home: Home) :
    (Boolean) -> Unit {
    override fun invoke(deactivedAlarm: Boolean) {
        home.activity?.runOnUiThread(DeactivationUiUpdate(this, deactivedAlarm))

    }

}
