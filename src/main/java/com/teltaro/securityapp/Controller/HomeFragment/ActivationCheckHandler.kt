/*
 * Posts the account info to the UI thread as an ActivationCheckUiUpdate, and skips it when the
 * fragment has no activity.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import com.teltaro.securityapp.Model.GetUserInfo

class ActivationCheckHandler(private val home: Home) : (GetUserInfo) -> Unit {
    override fun invoke(getUserInfo: GetUserInfo) {
        home.activity?.runOnUiThread(ActivationCheckUiUpdate(home, getUserInfo))
    }

}
