/*
 * Holds a name, a phone number and an address as read-only strings.
 */
package com.teltaro.securityapp.Model

class UserInfo(val name: String, val phoneNumber: String, val address: String)
