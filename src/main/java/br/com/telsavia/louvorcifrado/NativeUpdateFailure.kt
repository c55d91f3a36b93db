/*
 * Lists the two ways an update can fail: permission or download.
 */
package br.com.telsavia.louvorcifrado

enum class NativeUpdateFailure {
    PERMISSION_REQUIRED,
    DOWNLOAD_FAILED
}
