/*
 * Defines the login server's base URL as a compile-time string constant.
 */
package com.teltaro.securityapp.Utilities

/**
 * Ends with a slash, so paths joined onto it need none.
 */
const val LOGIN_SERVER = "http://login-server.example:3010/"
