/*
 * Holds the tamanUser, username and password strings together in one object.
 */
package com.teltaro.securityapp.Model

class SocketIOReturn(val tamanUser: String, val username: String, val password: String)
