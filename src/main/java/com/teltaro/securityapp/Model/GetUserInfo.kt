/*
 * Holds user details and credentials, plus blockStatus and currentAlarm as integers.
 */
package com.teltaro.securityapp.Model

class GetUserInfo(val name: String, val phoneNumber: String, val address: String, val username: String, val password: String, val blockStatus: Int,val currentAlarm: Int)
