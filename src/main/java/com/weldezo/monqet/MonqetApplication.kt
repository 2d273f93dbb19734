/*
 * Starts Koin when the process starts, binding the application context and registering appModule
 * so dependencies resolve from it.
 */
package com.weldezo.monqet

import android.app.Application
import com.weldezo.monqet.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class MonqetApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@MonqetApplication)
            modules(appModule)
        }
    }
}
