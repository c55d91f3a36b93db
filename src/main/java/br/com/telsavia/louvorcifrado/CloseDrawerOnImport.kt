/*
 * Invoked as a suspend function, it animates the held drawer shut and resumes once it settles.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerOnImport(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
