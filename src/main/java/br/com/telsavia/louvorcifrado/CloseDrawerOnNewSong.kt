/*
 * Suspend function object closing the held drawer; the caller's coroutine resumes after the
 * closing animation ends.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerOnNewSong(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
