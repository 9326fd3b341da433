/*
 * Posts the received user info to the UI thread as a UserInfoUiUpdate, and skips it when the
 * fragment has no activity.
 */
package com.teltaro.securityapp.Controller.HomeFragment

import com.teltaro.securityapp.Model.GetUserInfo

class UserInfoHandler(private val home: Home) : (GetUserInfo) -> Unit {

    override fun invoke(getUserInfo: GetUserInfo) {
        home.activity?.runOnUiThread(UserInfoUiUpdate(home,getUserInfo))
    }

}
