/*
 * Holds a name, an address and a phone number as read-only strings.
 */
package com.teltaro.securityapp.Model

class GetActivatedAlarmQuantity(val name: String, val address: String, val phoneNumber: String)
