/*
 * Stands in for what a device sets up before the app runs: it installs the stand-ins of this
 * folder into a Robolectric process (the keystore provider, the decoders, the media index and the
 * documents provider over folders) and starts MediaPlaybackService the way Android would bind it
 * for a MediaController. Tests and the start call install once, after Robolectric has created the
 * application and before any activity starts.
 */
package com.fenbenix.mediaplayer.stubs

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.ProviderInfo
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fenbenix.mediaplayer.playback.MediaPlaybackService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowContentResolver

object Host {
    /** The running playback service, or null before install. */
    var service: ServiceController<MediaPlaybackService>? = null
        private set

    /**
     * mediaDir backs MediaStore's Video and Audio collections; docsDir backs the documents
     * provider (FolderDocumentsProvider.uriFor gives its uris). Either may be null to leave it out.
     */
    fun install(app: Application, mediaDir: File?, docsDir: File?) {
        AndroidKeyStoreProvider.install()
        MediaCodecs.install()
        if (mediaDir != null) register(app, MediaIndexProvider(mediaDir), "media")
        if (docsDir != null) {
            val documents = FolderDocumentsProvider(docsDir)
            attach(app, documents, FolderDocumentsProvider.AUTHORITY, documents = true)
            register(app, FolderDocumentsProvider.Front(documents), FolderDocumentsProvider.AUTHORITY)
        }
        // A new process has no media session left over; one whose player failed to release would
        // otherwise keep the default session id taken.
        (MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }.get(null) as Map<*, *>)
            .values.toList().forEach { runCatching { (it as MediaSession).release() } }
        // Media3's MediaController binds with exactly this intent (action + class name).
        val controller = Robolectric.buildService(MediaPlaybackService::class.java).create()
        val bind = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app.packageName, MediaPlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName(app, MediaPlaybackService::class.java), controller.get().onBind(bind),
        )
        service = controller
    }

    private fun register(app: Application, provider: ContentProvider, authority: String) {
        attach(app, provider, authority, documents = false)
        ShadowContentResolver.registerProviderInternal(authority, provider)
    }

    private fun attach(app: Application, provider: ContentProvider, authority: String, documents: Boolean) {
        val info = ProviderInfo().apply {
            this.authority = authority
            name = provider.javaClass.name
            packageName = app.packageName
            exported = true
            grantUriPermissions = true
            // DocumentsProvider refuses to attach without these, as on a device.
            if (documents) { readPermission = Manifest.permission.MANAGE_DOCUMENTS; writePermission = Manifest.permission.MANAGE_DOCUMENTS }
        }
        provider.attachInfo(app, info)
    }
}
