/*
 * Wraps a single notice_message string in one read-only property.
 */
package com.teltaro.securityapp.Model

class NoticeInfo(val notice_message: String)
