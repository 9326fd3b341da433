/*
 * Wraps a single username string in one read-only property.
 */
package com.teltaro.securityapp.Model

class CheckUsernameExist(val username: String)
