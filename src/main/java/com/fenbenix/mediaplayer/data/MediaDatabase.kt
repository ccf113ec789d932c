/*
 * A Room database kept as one process-wide instance and paired with a SecretCodec. media() cannot
 * be used until a codec is attached, and get() attaches it as soon as it builds the database. The
 * migration from version 1 to 2 adds a uri_secrets table and mimeType columns. It then removes
 * network URLs from stored titles and replaces http, https and rtsp URIs with codec-derived ids
 * whose encrypted source goes into uri_secrets.
 */
package com.fenbenix.mediaplayer.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.fenbenix.mediaplayer.security.AndroidSecretCodec
import com.fenbenix.mediaplayer.security.SecretCodec

@Database(entities=[Favorite::class,History::class,Bookmark::class,SavedStream::class,Playlist::class,PlaylistItem::class,UriSecret::class],version=2,exportSchema=false)
abstract class MediaDatabase: RoomDatabase(){
    abstract fun raw():RawMediaDao
    @Volatile private var codec:SecretCodec?=null
    /**
     * Throws IllegalStateException if useCodec was never called.
     */
    fun media():MediaDao=MediaDao(this,checkNotNull(codec){"Secure storage was not initialized."})
    fun useCodec(value:SecretCodec):MediaDatabase=apply{codec=value}
    companion object{@Volatile private var instance:MediaDatabase?=null
        /**
         * Double-checked locking with the volatile field ensures only one database is built, using
         * the application context.
         */
        fun get(context:Context):MediaDatabase=instance?:synchronized(this){
            instance?:run{
                val codec=AndroidSecretCodec(context.applicationContext)
                Room.databaseBuilder(context.applicationContext,MediaDatabase::class.java,"media.db")
                    .addMigrations(migration(codec))
                    .build().useCodec(codec).also{instance=it}
            }
        }
        fun migration(codec:SecretCodec)=object:Migration(1,2){override fun migrate(db:SupportSQLiteDatabase){
            db.query("PRAGMA secure_delete=ON").use{it.moveToFirst()}
            db.execSQL("CREATE TABLE IF NOT EXISTS uri_secrets (id TEXT NOT NULL, ciphertext TEXT NOT NULL, PRIMARY KEY(id))")
            listOf("stream_sources","history","favorites","playlist_items").forEach{db.execSQL("ALTER TABLE $it ADD COLUMN mimeType TEXT NOT NULL DEFAULT ''")}
            listOf("history","favorites","stream_sources","playlist_items","bookmarks").forEach{table->
                val titles=mutableListOf<Pair<Long,String>>()
                // All rows are read before any update, so no row is changed while the cursor is
                // still open.
                db.query("SELECT rowid,title FROM $table").use{cursor->while(cursor.moveToNext())titles+=cursor.getLong(0) to cursor.getString(1)}
                titles.forEach{(rowid,title)->val safeTitle=Regex("(?i)(?:https?|rtsp)://\\S+").replace(title,"[network source]").take(1_024);if(safeTitle!=title)db.execSQL("UPDATE $table SET title=? WHERE rowid=?",arrayOf(safeTitle,rowid))}
                val urls=mutableListOf<String>()
                db.query("SELECT DISTINCT uri FROM $table WHERE uri LIKE 'https:%' OR uri LIKE 'http:%' OR uri LIKE 'rtsp:%'").use{cursor->while(cursor.moveToNext())urls+=cursor.getString(0)}
                // INSERT OR REPLACE keeps a single secret row for an id even when several tables
                // hold the same source. Every row that held the source then points to the id.
                urls.forEach{source->val id="tpuri:v1:"+codec.identifier(source);db.execSQL("INSERT OR REPLACE INTO uri_secrets(id,ciphertext) VALUES(?,?)",arrayOf(id,codec.encrypt(source,id)));db.execSQL("UPDATE $table SET uri=? WHERE uri=?",arrayOf(id,source))}
            }
        }}
    }
}
