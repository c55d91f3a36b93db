/*
 * Exception with a message and an optional numeric status, which is null when the status is
 * omitted.
 */
package br.com.telsavia.louvorcifrado

class NativeApiException(
    message: String,
    val status: Int? = null
) : Exception(message)
