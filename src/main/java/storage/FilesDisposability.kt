package storage

/**
 * One row of `files_disposability_network`: a peer (ip, port) that advised it holds the file
 * nameFile of url. An id of 0 lets the table assign one.
 */
data class FilesDisposability(
    val id: Int = 0,
    val url: String,
    val nameFile: String,
    val ip: String,
    val port: Int,
    val createdAt: Long
)
