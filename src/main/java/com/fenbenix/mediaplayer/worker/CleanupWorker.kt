/*
 * Runs as a WorkManager job that recovers interrupted document operations, then prunes old files
 * from two cache folders; recovery must finish first.
 */
package com.fenbenix.mediaplayer.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.fenbenix.mediaplayer.data.DocumentOperations
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Worker de manutenção.
 *
 * 1. Recupera operações interrompidas via [DocumentOperations.recoverInterrupted].
 * 2. Limpa caches de exportação e subtitles com mais de 7 dias.
 */
class CleanupWorker(
    context: Context,
    params: WorkerParameters
) : Worker(context, params) {

    override fun doWork(): Result {
        // Falhas na recuperação são ignoradas para que a limpeza de cache ainda ocorra.
        try {
            // Worker.doWork runs off the main thread and must return synchronously, so blocking
            // here is allowed.
            runBlocking {
                DocumentOperations.recoverInterrupted(applicationContext)
            }
        } catch (_: Exception) {
        }

        // Limpar arquivos mais velhos que 7 dias
        val cacheCutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000

        listOf("exports", "subtitles").forEach { subDir ->
            val dir = File(applicationContext.cacheDir, subDir)
            // A missing folder yields null and is skipped; subfolders are never touched and failed
            // deletes are ignored.
            dir.listFiles()?.filter { it.isFile && it.lastModified() < cacheCutoff }?.forEach { it.delete() }
        }

        // Always succeeds, so WorkManager never retries.
        return Result.success()
    }
}
