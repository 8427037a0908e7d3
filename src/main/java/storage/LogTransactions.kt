package storage

import com.elrilia.networkbroadcast.CommandTCP
import com.elrilia.networkbroadcast.TypeTCP

/**
 * One row of `log_network_transactions`: a message sent (OUT) or received over the LAN, with the
 * peer's ip and port and the time it was logged. An id of 0 lets the table assign one.
 */
data class LogTransactions(
    val id: Int = 0,
    val typeTCP: TypeTCP,
    val commandTCP: CommandTCP,
    val msg: String,
    val ip: String,
    val port: Int,
    val createdAt: Long
)
