package com.example.okoamkenya

import android.app.Application
import com.example.okoamkenya.data.AppContainer
import com.example.okoamkenya.data.DefaultAppContainer

class OkoaMkenyaApplication : Application() {
    /**
     * DI container
     */
    lateinit var container: AppContainer

    /**
     * Runs before any activity starts; reading container before this throws.
     */
    override fun onCreate() {
        super.onCreate()
        // Initialize the container and pass in the application context.
        container = DefaultAppContainer(this)
    }
}
