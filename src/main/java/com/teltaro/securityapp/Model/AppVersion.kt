/*
 * Holds a single app version number as a read-only Float.
 */
package com.teltaro.securityapp.Model

class AppVersion(val newVersion: Float)
