/*
 * Holds a name, address, phone, Double coordinates and imageUrl, which StatusAdapter shows.
 */
package com.teltaro.securityapp.Model

class GetUserAllInfo(val name: String, val address : String, val phoneNumber: String, val latitude : Double, val longitude : Double, val imageUrl : String)
