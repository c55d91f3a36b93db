/*
 * Describes a user by email, with name and picture possibly absent.
 */
package br.com.telsavia.louvorcifrado

data class NativeUser(
    val email: String,
    val name: String?,
    val picture: String?
)
