/*
 * Five leaderboard kinds: main, bonus, money, rating and reports.
 */
package ru.brilalin.audit.models

enum class LeaderboardType {
    MAIN,
    BONUS,
    MONEY,
    RATING,
    REPORTS
}
