/*
 * Suspending callback that closes the held drawer state and waits until the drawer finishes
 * moving.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerOnClose(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
