package storage

/** Queries on `files_disposability_network`; implemented by room.FilesDisposabilityDao. */
interface FilesDisposabilityQueries {
    /** The peers known to hold nameFile of url. */
    suspend fun findByUrlAndNameFile(url: String, nameFile: String): List<FilesDisposability>

    suspend fun insert(entity: FilesDisposability)
}
