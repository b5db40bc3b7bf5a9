package org.torvavik

/**
 * Where and as which application the client signs in. The endpoint is the server's base URL;
 * organizationName owns the users and the lists; redirectUri goes into the sign-in URL only.
 */
data class TorvavikConfig(
    val clientId: String,
    val organizationName: String,
    val redirectUri: String,
    val endpoint: String,
    val applicationName: String
)
