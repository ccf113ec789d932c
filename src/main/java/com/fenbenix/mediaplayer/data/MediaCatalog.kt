/*
 * Lists one page of the device's video or audio library by querying Android's MediaStore, newest
 * row id first. Each row becomes a CatalogEntry merged with the caller's playback history, and
 * each entry goes to a CatalogCollector. The collector is built from the display, folder, query,
 * hidden and offset arguments with a limit of 200, and its finish() result is the returned page.
 * Which columns are read depends on the API level and on whether video or audio is asked for.
 * Columns a row lacks read as empty or zero rather than failing.
 */
package com.fenbenix.mediaplayer.data

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import com.fenbenix.mediaplayer.playback.PlaybackPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class MediaCatalog(private val context: Context) {
    /**
     * Runs on the IO dispatcher. The history list is matched against each row's content URI
     * string.
     */
    suspend fun page(video:Boolean,display:LibraryDisplay,folder:IndexedFolder?,query:String,hidden:Boolean,history:List<History>,offset:Int=0):CatalogPage=withContext(Dispatchers.IO){
        val collector=CatalogCollector(display,folder,query,hidden,offset,pageSize=200)
        val collection=if(video)MediaStore.Video.Media.EXTERNAL_CONTENT_URI else @Suppress("DEPRECATION") MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val columns=buildList{add(MediaStore.MediaColumns._ID);add(MediaStore.MediaColumns.DISPLAY_NAME);add(MediaStore.MediaColumns.DURATION);add(MediaStore.MediaColumns.SIZE);add(MediaStore.MediaColumns.MIME_TYPE);add(MediaStore.MediaColumns.DATE_MODIFIED)
            // From Q on, the folder comes from RELATIVE_PATH and VOLUME_NAME; on older versions it
            // is cut from the absolute DATA path.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){add(MediaStore.MediaColumns.RELATIVE_PATH);add(MediaStore.MediaColumns.VOLUME_NAME)} else {@Suppress("DEPRECATION") add(MediaStore.MediaColumns.DATA)}
            // Video rows read width, height and, from R on, capture frame rate; audio rows read
            // only the album id, so their width and height come back as zero.
            if(video){add(MediaStore.MediaColumns.WIDTH);add(MediaStore.MediaColumns.HEIGHT);if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)add(MediaStore.Video.VideoColumns.CAPTURE_FRAMERATE)} else add(MediaStore.Audio.AudioColumns.ALBUM_ID)
        }
        val historyByUri=history.associateBy{it.uri}
        val resolver=context.contentResolver
        // A null cursor means the media index could not be queried, and the call then throws
        // instead of returning an empty page.
        resolver.query(collection,columns.toTypedArray(),null,null,"${MediaStore.MediaColumns._ID} DESC")?.use{cursor->
            while(cursor.moveToNext()){
                // Checks for cancellation on every row so a long scan stops promptly when the
                // caller's coroutine is cancelled.
                ensureActive()
                // A blank volume name falls back to the primary external volume.
                val volume=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)cursor.readString(MediaStore.MediaColumns.VOLUME_NAME).ifBlank{MediaStore.VOLUME_EXTERNAL_PRIMARY}else @Suppress("DEPRECATION") MediaStore.VOLUME_EXTERNAL
                // On older versions the file name and the leading slash are stripped, so
                // "/storage/emulated/0/Movies/a.mp4" gives "storage/emulated/0/Movies".
                val relative=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)cursor.readString(MediaStore.MediaColumns.RELATIVE_PATH)else @Suppress("DEPRECATION") cursor.readString(MediaStore.MediaColumns.DATA).substringBeforeLast('/',"").trimStart('/')
                // Folder paths are stored with exactly one trailing slash, or as "" for the volume
                // root, so equal folders compare equal.
                val folderPath=relative.trim('/');val indexedFolder=IndexedFolder(volume,if(folderPath=="")"" else "$folderPath/")
                val itemUri=ContentUris.withAppendedId(collection,cursor.readLong(MediaStore.MediaColumns._ID)).toString()
                // A negative duration is clamped to zero.
                val mark=historyByUri[itemUri];val cursorDuration=cursor.readLong(MediaStore.MediaColumns.DURATION).coerceAtLeast(0L)
                // 0 = never opened, 1 = started, 2 = watched to (nearly) the end
                val mergedProgress=if(mark==null)0 else if(mark.duration<=0||mark.position<=0)1 else if(mark.position>=mark.duration-minOf(5_000L,mark.duration/20))2 else 1
                // A frame rate that is non-numeric, infinite, NaN or not positive becomes 0.
                val rate=if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R)cursor.readString(MediaStore.Video.VideoColumns.CAPTURE_FRAMERATE).toFloatOrNull()?.takeIf{it.isFinite()&&it>0}?:0f else 0f
                // DATE_MODIFIED is in seconds and is scaled to milliseconds. Album art URIs are
                // built only for audio rows with a positive album id.
                collector.add(CatalogEntry(
                    uri=itemUri,title=cursor.readString(MediaStore.MediaColumns.DISPLAY_NAME).ifBlank{"Untitled"},folder=indexedFolder,mime=cursor.readString(MediaStore.MediaColumns.MIME_TYPE),bytes=cursor.readLong(MediaStore.MediaColumns.SIZE).coerceAtLeast(0),duration=cursorDuration,date=cursor.readLong(MediaStore.MediaColumns.DATE_MODIFIED)*1_000,width=cursor.readLong(MediaStore.MediaColumns.WIDTH).toInt(),height=cursor.readLong(MediaStore.MediaColumns.HEIGHT).toInt(),frameRate=rate,lastPlayed=mark?.updatedAt?:0,state=mergedProgress,artwork=if(!video&&cursor.readLong(MediaStore.Audio.AudioColumns.ALBUM_ID)>0)"content://media/$volume/audio/albumart/${cursor.readLong(MediaStore.Audio.AudioColumns.ALBUM_ID)}"else null,resumeAt=mark?.let{PlaybackPolicy.resumePosition(it.position,it.duration)}?:0))
            }
            collector.finish()
        } ?: throw IllegalStateException("Android's media index is unavailable.")
    }
    /**
     * Returns "" when the column is absent from the projection or null in this row.
     */
    private fun Cursor.readString(name:String):String{val index=getColumnIndex(name);return if(index<0||isNull(index))"" else getString(index)}
    /**
     * Returns 0 when the column is absent or null.
     */
    private fun Cursor.readLong(name:String):Long{val index=getColumnIndex(name);return if(index<0||isNull(index))0L else getLong(index)}
}
