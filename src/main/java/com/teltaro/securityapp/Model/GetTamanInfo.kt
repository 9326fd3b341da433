/*
 * Bundles the tamanID integer with seven read-only string fields, including websocketURL.
 */
package com.teltaro.securityapp.Model

class GetTamanInfo (val tamanID : Int, val tamanCode: String, val tamanName: String, val tamanUserList: String, val tamanNotice: String, val tamanRecordHistory: String, val tamanBlacklist: String, val websocketURL : String)
