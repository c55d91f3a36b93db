package br.com.telsavia.louvorcifrado

import LouvorStub
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.nio.file.Paths
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * A fresh stand-in server per test, and MainActivity started as the host starts it; both are
 * stopped afterwards so that no view model of one test runs on in the next.
 */
abstract class AppTestBase {
    @get:Rule
    val compose = createEmptyComposeRule()
    val copy = labels("pt-BR")
    val stub: LouvorStub = LouvorStub(0, Paths.get("stubs")).start().also(::pointAt)
    private val started = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> {
        // The view model factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }
    }

    /** The view model that the activity holds. */
    val ActivityController<MainActivity>.viewModel: LouvorViewModel
        get() = ViewModelProvider(get())[LouvorViewModel::class.java]

    @After
    fun stopAll() {
        started.forEach { it.pause().stop().destroy() }
        stub.stop()
    }
}
