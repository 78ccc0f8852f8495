/*
 * Exception carrying a numeric status alongside its message text.
 */
package com.torlanor.player

internal class BackendError(val status: Int, message: String) : Exception(message)
