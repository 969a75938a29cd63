/*
 * Groups a wallet's balances and bonuses as current, accrued and expected values, together with
 * its transactions.
 */
package ru.brilalin.audit.models

data class Wallet(
        val currentBalance: Int,
        val accruedBalance: Int,
        val expectedBalance: Int,
        val currentBonus: Int,
        val accruedBonus: Int,
        val expectedBonus: Int,
        val transactions: List<Transaction>
)
