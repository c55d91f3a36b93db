/*
 * Suspending action that closes the shared drawer, returning only after its close animation
 * settles or is cancelled.
 */
package br.com.telsavia.louvorcifrado

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope

internal class CloseDrawerOnAccessibilitySettings(private val drawerState: DrawerState) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        drawerState.close()
    }
}
