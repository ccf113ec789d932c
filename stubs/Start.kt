/*
 * Stands in for the device and its user: the launcher behind ./start. It runs the app under
 * Robolectric (one JUnit run of run(), begun by main), installs the stand-ins over the given
 * folders, launches the manifest's launcher activity and then reads one command a line from
 * standard input: tap TEXT, long TEXT, type TEXT, back, pick [PATH], allow, deny, wait MS, dump,
 * shot FILE.png, set LABEL VALUE, quit. Time flows meanwhile (the main looper's clock follows the real one). After
 * each command it runs the main looper until it is quiet and prints the visible texts of the
 * current activity and of the windows above it (dialogs, popups).
 */
package com.fenbenix.mediaplayer.stubs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.AbsListView
import android.widget.AbsSeekBar
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PacedAudioTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
class Start {
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val stack = ArrayList<ActivityController<Activity>>()
    private val top get() = stack.last().get()
    private val docs = System.getProperty("start.docs")?.let(::File)
    private var picker: Pair<Activity, Intent>? = null
    private var consent: Pair<Activity, List<Uri>>? = null
    private var toasts = 0

    @Test
    fun run() {
        Host.install(app, System.getProperty("start.media")?.let(::File), docs)
        // The user grants what the app asks for at run time.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        launch(main.setClassName(app.packageName, launcher.name))
        settle(); show()
        // Time flows as on a device: while no command is pending, the main looper's clock follows
        // the real one (Media3 reads both).
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine(lines::put); lines.put("quit") }
        while (stack.isNotEmpty()) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)?.trim()
            advance()
            if (line.isNullOrEmpty()) continue
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "").trim()
            println("> $line")
            try {
                when (command) {
                    "quit" -> break
                    "tap" -> click(find(arg), long = false)
                    "long" -> click(find(arg), long = true)
                    "type" -> type(arg)
                    "back" -> back()
                    "pick" -> pick(arg)
                    "allow", "deny" -> answer(command == "allow")
                    "wait" -> { val end = System.nanoTime() + arg.toLong() * 1_000_000; while (System.nanoTime() < end) { Thread.sleep(10); advance() } }
                    "dump" -> {}
                    "shot" -> shot(here(arg))
                    "set" -> set(arg.substringBeforeLast(' '), arg.substringAfterLast(' ').toInt())
                    else -> println("! unknown command (tap, long, type, back, pick, allow, deny, wait, dump, shot, set, quit)")
                }
                settle()
            } catch (e: Throwable) {
                println("! ${e.javaClass.simpleName}: ${e.message}")
            }
            if (stack.isNotEmpty()) show()
        }
        stack.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack += Robolectric.buildActivity(type, intent).setup()
    }

    private var clock = System.nanoTime()

    /** Moves the main looper's clock on by the real time that has passed, running what falls due. */
    private fun advance() {
        val passed = (System.nanoTime() - clock) / 1_000_000
        clock += passed * 1_000_000
        looper.idleFor(Duration.ofMillis(passed))
        started()
        if (stack.isNotEmpty() && top.isFinishing) {
            stack.removeAt(stack.lastIndex).pause().stop().destroy()
            stack.lastOrNull()?.restart()?.resume()
        }
    }

    /** Lets time run until nothing has been posted to the main looper for a while (other threads post to it). */
    private fun settle() {
        var quiet = 0
        for (round in 0 until 120) {
            if (looper.isIdle) quiet++ else quiet = 0
            advance()
            if (quiet >= 6 || stack.isEmpty()) break
            Thread.sleep(25)
        }
        while (ShadowToast.shownToastCount() > toasts) { toasts++; println("[toast] ${ShadowToast.getTextOfLatestToast()}") }
    }

    /** Handles what the app started: its own activities come up, system screens wait for an answer. */
    private fun started() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            when {
                intent.component?.packageName == app.packageName -> launch(intent)
                intent.action == MediaIndexProvider.ACTION_DELETE_REQUEST -> {
                    @Suppress("DEPRECATION") val uris = intent.getParcelableArrayListExtra<Uri>(MediaIndexProvider.EXTRA_URIS).orEmpty()
                    consent = top to uris
                    println("[system] Allow the app to delete ${uris.size} item(s)? Answer: allow | deny")
                }
                intent.action in PICKERS -> {
                    picker = top to intent
                    println("[picker] ${intent.action!!.substringAfterLast('.')}: answer with pick PATH (pick alone cancels)")
                }
                else -> println("[started] $intent")
            }
        }
    }

    /** Window roots, top-most first: popups and dialogs, then the current activity. */
    private fun windows(): List<View> {
        val global = WindowManagerGlobal.getInstance()
        val hidden = stack.dropLast(1).map { it.get().window.decorView }.toSet()
        return global.viewRootNames.map { global.getRootView(it) }.filter { it !in hidden && it.isShown }.reversed()
    }

    private fun show() {
        println("== ${top.javaClass.simpleName} ==")
        windows().reversed().forEachIndexed { index, window ->
            if (index > 0) println("-- window --")
            visible(window).forEach { view ->
                val text = when {
                    view is EditText -> "[${view.text.ifEmpty { view.hint ?: "" }}]"
                    view is AbsSeekBar -> "(${view.contentDescription ?: "slider"}: ${view.progress} of ${view.min}–${view.max})"
                    view is TextView && view.text.isNotBlank() -> view.text.toString() + state(view)
                    view !is TextView && !view.contentDescription.isNullOrBlank() &&
                        visible(view).none { (it as? TextView)?.text?.toString() == view.contentDescription.toString() } -> "(${view.contentDescription})"
                    else -> null
                }
                if (text != null) println(text.lines().filter(String::isNotBlank).joinToString(" | "))
            }
        }
    }

    private fun state(view: TextView) =
        if (view is CompoundButton || (view is MaterialButton && view.isCheckable)) (if ((view as Checkable).isChecked) " [on]" else " [off]") else ""

    private fun visible(view: View): List<View> = if (view.visibility != View.VISIBLE) emptyList() else
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { visible(view.getChildAt(it)) } else emptyList()

    /** Text, description and, for an empty field, its hint. */
    private fun label(view: View) = listOfNotNull((view as? TextView)?.text?.toString(), view.contentDescription?.toString(),
        (view as? EditText)?.takeIf { it.text.isEmpty() }?.hint?.toString())

    /**
     * The view whose text or description equals TEXT, else contains it; top-most window first. "TEXT #N" takes the Nth.
     * A row that a list has not built yet is scrolled into view, as a finger would.
     */
    private fun find(arg: String, kind: (View) -> Boolean = { true }): View {
        val number = Regex("(.*) #(\\d+)").matchEntire(arg)
        val text = number?.groupValues?.get(1) ?: arg
        val nth = number?.groupValues?.get(2)?.toInt() ?: 1
        require(text.isNotEmpty()) { "say which text" }
        fun lookup(): View? {
            for (window in windows()) {
                val views = visible(window).filter(kind)
                views.filter { v -> label(v).any { it == text } }.getOrNull(nth - 1)?.let { return it }
                views.filter { v -> label(v).any { it.contains(text, ignoreCase = true) } }.getOrNull(nth - 1)?.let { return it }
            }
            return null
        }
        lookup()?.let { return it }
        for (list in windows().flatMap(::visible).filter { it is AbsListView || it is RecyclerView }) {
            val step = list.height / 2
            while (list.canScrollVertically(-1)) scroll(list, -step)
            while (true) {
                lookup()?.let { return it }
                if (!list.canScrollVertically(1)) break
                scroll(list, step)
            }
        }
        error("no visible view shows \"$arg\"")
    }

    private fun scroll(list: View, by: Int) = if (list is AbsListView) list.scrollListBy(by) else list.scrollBy(0, by)

    private fun click(view: View, long: Boolean) {
        // A finger on a text field puts the cursor there, for type.
        if (view is EditText && !long) { view.requestFocus(); return }
        var current: View? = view
        while (current != null) {
            val parent = current.parent
            // A tap on a spinner opens its choices.
            if (!long && parent is Spinner) { parent.performClick(); return }
            if (!long && parent is AdapterView<*>) {
                val position = parent.getPositionForView(current)
                parent.performItemClick(current, position, parent.getItemIdAtPosition(position)); return
            }
            if (if (long) current.isLongClickable else current.isClickable) {
                check(current.isEnabled) { "that view is disabled" }
                if (long) current.performLongClick() else current.performClick()
                return
            }
            current = parent as? View
        }
        error("nothing there reacts to a ${if (long) "long press" else "tap"}")
    }

    private fun type(text: String) {
        val fields = windows().map { w -> visible(w).filterIsInstance<EditText>() }.firstOrNull { it.isNotEmpty() } ?: error("no text field")
        val field = fields.firstOrNull { it.hasFocus() } ?: fields.first()
        field.requestFocus()
        field.setText(text)
        field.setSelection(field.text.length)
    }

    @Suppress("DEPRECATION")
    private fun back() {
        shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.let { it.dismiss(); return }
        ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)?.let { it.onBackPressed(); return }
        val activity = top
        if (activity is ComponentActivity) activity.onBackPressedDispatcher.onBackPressed() else activity.onBackPressed()
    }

    /** Drags the slider described LABEL to VALUE: the finger goes down on the thumb, moves to the value's place and lifts there. */
    private fun set(label: String, value: Int) {
        val bar = find(label) { it is AbsSeekBar } as AbsSeekBar
        require(value in bar.min..bar.max) { "$label takes ${bar.min} to ${bar.max}" }
        check(bar.isEnabled) { "that slider is disabled" }
        fun x(at: Int) = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (at - bar.min).toFloat() / (bar.max - bar.min)
        val (from, to) = x(bar.progress) to x(value)
        val time = SystemClock.uptimeMillis()
        fun touch(action: Int, at: Float) =
            MotionEvent.obtain(time, time, action, at, bar.height / 2f, 0).also { bar.dispatchTouchEvent(it) }.recycle()
        touch(MotionEvent.ACTION_DOWN, from)
        for (step in 1..10) touch(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10)
        touch(MotionEvent.ACTION_UP, to)
    }

    /** Answers the open document picker with the file or folder at PATH (empty: cancel). */
    private fun pick(path: String) {
        val (activity, request) = picker ?: error("no picker is open")
        picker = null
        if (path.isEmpty()) return shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        val file = here(path)
        val uri = when (request.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE ->
                FolderDocumentsProvider.uriFor(documentId(file) ?: error("choose a folder inside the documents folder $docs"), tree = true)
            Intent.ACTION_CREATE_DOCUMENT -> {
                val target = if (file.isDirectory) File(file, request.getStringExtra(Intent.EXTRA_TITLE) ?: "untitled") else file
                target.parentFile?.mkdirs(); target.createNewFile()
                uriOf(target)
            }
            else -> uriOf(file.also { check(it.isFile) { "no file $it" } })
        }
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri).addFlags(flags))
    }

    /** A path as the user typed it, relative to the folder ./start was run from. */
    private fun here(path: String) = File(path).let { if (it.isAbsolute) it else File(System.getProperty("start.cwd", "."), path) }.normalize()

    private fun documentId(file: File): String? {
        val root = docs?.absoluteFile ?: return null
        if (file == root) return "."
        return file.relativeTo(root).path.takeUnless { it.startsWith("..") || File(it).isAbsolute }
    }

    private fun uriOf(file: File): Uri = documentId(file)?.let { FolderDocumentsProvider.uriFor(it, tree = false) } ?: Uri.fromFile(file)

    /** Answers the system's delete prompt: allow deletes the rows' files, as the system would. */
    private fun answer(allow: Boolean) {
        val (activity, uris) = consent ?: error("no system prompt is open")
        consent = null
        if (allow) uris.forEach { app.contentResolver.delete(it, null, null) }
        val code = shadowOf(activity).lastIntentSenderRequest.requestCode
        shadowOf(activity).internalCallDispatchActivityResult(null, code, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    private fun shot(file: File) {
        val screen = top.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for ((index, window) in windows().reversed().withIndex()) {
            if (index > 0) canvas.drawColor(0x66000000) // the dim behind a dialog
            val at = IntArray(2).also(window::getLocationOnScreen)
            canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); window.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[saved] ${file.absolutePath}")
    }

    companion object {
        private val PICKERS = setOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT_TREE, Intent.ACTION_GET_CONTENT)

        /** ./start passes the media folder and the documents folder (default: the media folder). */
        @JvmStatic
        fun main(args: Array<String>) {
            args.getOrNull(0)?.let { System.setProperty("start.media", File(it).absolutePath) }
            (args.getOrNull(1) ?: args.getOrNull(0))?.let { System.setProperty("start.docs", File(it).absolutePath) }
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
