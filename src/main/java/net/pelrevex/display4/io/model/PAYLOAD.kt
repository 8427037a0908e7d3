/*
 * Holds a nullable success flag and error message text, with no key renaming.
 */
package net.pelrevex.display4.io.model

data class PAYLOAD(
    val success: Boolean?,
    val errorMessages: String?
)
