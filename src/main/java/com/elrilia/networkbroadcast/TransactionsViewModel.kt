package com.elrilia.networkbroadcast

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import storage.LogTransactionQueries as TransactionDao
import storage.LogTransactions as TransactionEntry
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel responsible for managing and exposing a list of transaction data.
 * It interacts with the `TransactionDao` to load data from the database.
 *
 * @param dao The Data Access Object (DAO) used to access transaction data.
 */
class TransactionsViewModel(private val dao: TransactionDao) : ViewModel() {

    // StateFlow to hold the list of transactions in a reactive manner.
    private val _transactions = MutableStateFlow<List<TransactionEntry>>(emptyList())

    /**
     * Public StateFlow exposing the list of transactions for UI observation.
     */
    val transactions: StateFlow<List<TransactionEntry>> = _transactions

    /**
     * Loads the most recent transaction entries from the database
     * and updates the `_transactions` StateFlow.
     */
    fun loadRecentTransactions() {
        // Runs in viewModelScope, so it is cancelled if the ViewModel is cleared. With overlapping
        // calls, whichever finishes last sets the list.
        viewModelScope.launch {
            val entries = dao.getAll()
            // StateFlow ignores a value equal to the current one, so unchanged data triggers no
            // recomposition.
            _transactions.value = entries
        }
    }
}
