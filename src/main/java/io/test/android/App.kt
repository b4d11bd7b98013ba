/*
 * Registers appModule with Koin when the application starts, binding this Application as the
 * Android context.
 */
package io.test.android

import android.app.Application
import io.test.android.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin is started only when no global context exists yet, so an already running one is
        // left untouched.
        if (GlobalContext.getOrNull() == null) {
            startKoin {
                androidContext(this@App)
                modules(appModule)
            }
        }
    }
}
