package storage

import com.elrilia.networkbroadcast.CommandTCP
import com.elrilia.networkbroadcast.TypeTCP

/** Queries on `log_network_transactions`; implemented by room.LogTransactionDao. */
interface LogTransactionQueries {
    /** Every row, newest first. */
    suspend fun getAll(): List<LogTransactions>

    /** A row with these fields logged after createdAt, or null. */
    suspend fun findMatching(type: TypeTCP, ip: String, port: Int, command: CommandTCP, msg: String, createdAt: Long): LogTransactions?

    suspend fun insert(entity: LogTransactions)
}
