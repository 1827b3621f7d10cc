/*
 * Robolectric test helpers: waitUntil idles the main looper and polls up to 500 times 10 ms apart
 * before failing. record collects a flow into a list from viewModelScope. takeMessages gathers
 * snackbar events until none arrives within 50 ms.
 */
package unnamed

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met")
}

fun <T> Flow<T>.record(vm: ViewModel) = mutableListOf<T>().also { list -> vm.viewModelScope.launch { collect { list += it } } }

fun takeMessages(): List<SnackbarEvent> = runBlocking {
    buildList { while (true) add(withTimeoutOrNull(50) { SnackbarController.events.first() } ?: break) }
}
