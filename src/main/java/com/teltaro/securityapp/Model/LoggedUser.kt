/*
 * Holds the logged user's name, phone, address, credentials and tamanuser string.
 */
package com.teltaro.securityapp.Model

class LoggedUser(val name: String, val phone: String, val address: String, val username: String, val password: String, val tamanuser : String)
