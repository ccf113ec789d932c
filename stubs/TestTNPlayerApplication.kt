/*
 * Stands in for Android's process start under Robolectric: a device installs the manifest's
 * content providers before Application.onCreate, and androidx.startup's InitializationProvider is
 * what makes WorkManager initialise itself. Robolectric installs none, so this subclass, which
 * Robolectric picks by its Test prefix, sets that provider up and then runs the app's own onCreate.
 */
package com.fenbenix.mediaplayer

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

class TestTNPlayerApplication : TNPlayerApplication() {
    override fun onCreate() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
