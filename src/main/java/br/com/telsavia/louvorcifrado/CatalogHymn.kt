/*
 * Immutable catalog entry whose generated equality and hashing compare all five constructor
 * fields.
 */
package br.com.telsavia.louvorcifrado

data class CatalogHymn(
    val id: String,
    val hymnal: String,
    val number: Int,
    val title: String,
    val body: String,
)
