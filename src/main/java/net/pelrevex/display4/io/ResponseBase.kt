package net.pelrevex.display4.io

/**
 * Every field is nullable, so SUCCESS can be null.
 */
data class ResponseBase (
    val SUCCESS: Boolean?,
    val ECODE_HASH: String?,
    val MANAGER_HASH: String?
)
