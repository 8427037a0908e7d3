/*
 * Service reply with a nullable status text, a nullable HTTP code and an untyped response payload.
 */
package net.pelrevex.display4.io

data class ResponseBaseService (
    val status: String?,
    val http_code: Int?,
    val response: Any
)
