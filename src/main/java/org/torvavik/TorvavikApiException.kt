package org.torvavik

/**
 * Thrown when Torvavik answers that the token is not, or no longer, valid (HTTP 401), for example
 * after the same account signed in elsewhere. responseMessage is the server's message.
 */
class TorvavikApiException(val responseMessage: String) : Exception(responseMessage)
