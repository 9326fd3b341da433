/*
 * Wraps a single tamanName string in one read-only property.
 */
package com.teltaro.securityapp.Model

class TamanName(val tamanName : String)
