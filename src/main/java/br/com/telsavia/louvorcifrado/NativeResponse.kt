/*
 * Holds a numeric status and the raw body text of a response.
 */
package br.com.telsavia.louvorcifrado

data class NativeResponse(
    val status: Int,
    val body: String
)
