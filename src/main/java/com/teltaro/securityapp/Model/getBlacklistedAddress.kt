/*
 * Pairs an integer ID with an address string, both read-only.
 */
package com.teltaro.securityapp.Model

class getBlacklistedAddress(val ID: Int, val address : String)
