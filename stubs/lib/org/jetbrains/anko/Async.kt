// Stand-in for Anko's doAsync (org.jetbrains.anko, anko-commons), which no registry serves: only the members this app calls.
package org.jetbrains.anko

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val backgroundExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "anko-async").apply { isDaemon = true }
}

/** Runs [task] on a background thread; a throw is printed and swallowed. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    // No Future is returned, unlike Anko's doAsync.
    val context = AnkoAsyncContext(WeakReference(this))
    backgroundExecutor.execute {
        try {
            context.task()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}
