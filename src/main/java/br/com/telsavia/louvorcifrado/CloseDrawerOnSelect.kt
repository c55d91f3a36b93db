/*
 * Shuts the held navigation drawer, suspending the invoking coroutine until the close animation
 * finishes or cancels.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerOnSelect(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
