/*
 * Runs calls described in the file named by the "call" system property against the activity, then
 * reports what came of them. The file holds blocks separated by blank lines, and each block is
 * key=value lines with a "method" key plus arguments. Unless -Dserver=down is given, an AiServer
 * is started on the port of the api_url string. After the calls, the test waits up to 20 s for one
 * event and saves any image or stream data from it under the "out" folder, named after the last
 * method.
 */
package app

import android.app.Activity
import android.net.Uri
import android.widget.EditText
import com.tapuniverse.aiphotoeditor.R
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.AiServer
import java.io.File

/** The start (see the README): does the other side's part for the calls in a file. */
class Start : JobTest() {
    @Test
    fun start() {
        // -Dserver=down leaves the AI server's stand-in off.
        val server = if (System.getProperty("server") == "down") null else AiServer(Uri.parse(activity.getString(R.string.api_url)).port).start()
        // After the loop this holds the last block's method and names the output files; it stays
        // empty when the file has no blocks.
        var method = ""
        for (text in File(System.getProperty("call")).readText().split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }) {
            // Only lines containing '=' count, and they are split at the first '=', so "a=b=c"
            // gives key a and value "b=c"; a repeated key keeps its last value.
            val lines = text.lines().filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
            method = lines["method"].orEmpty()
            // value turns "12" into Int 12, "1.5" into Double 1.5, "[1, 2]" into a DoubleArray
            // [1.0, 2.0], and "@p" into the bytes of file p.
            val args = (lines - "method").map { (key, value) -> key to value(value) }.toTypedArray()
            if (method == "showPopupFeedback") {
                val dialog = feedback(System.getProperty("text"), *args)
                // return ends the whole test here, so later blocks and the event wait are skipped.
                if (dialog.isShowing) return println("refused: ${dialog.findViewById<EditText>(android.R.id.edit)!!.error}")
                shadowOf(activity.application).nextStartedActivity?.run { println("mail: $this ${extras?.keySet()?.associateWith { extras!!.getString(it) }}") }
                continue
            }
            call(method, *args)
            if (method == "openAppSettings") {
                val started = shadowOf(activity).nextStartedActivityForResult.intent
                println("started: ${started.action} ${started.data}")
                // Answers the started settings screen with RESULT_CANCELED and no data.
                shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null)
            }
        }
        val event = awaitEvent(20_000)
        val out = File(System.getProperty("out", "out")).apply { mkdirs() }
        // A ByteArray is saved as method.png and a list as method-0.png, method-1.png, and so on.
        // A String is read as a content Uri and copied to a file named method; any other value is
        // printed as it is.
        val data = when (val data = event?.data) {
            is ByteArray -> File(out, "$method.png").apply { writeBytes(data) }
            is List<*> -> data.mapIndexed { i, png -> File(out, "$method-$i.png").apply { writeBytes(png as ByteArray) } }
            is String -> "$data, read into " + File(out, method).apply { writeBytes(activity.contentResolver.openInputStream(Uri.parse(data))!!.readBytes()) }
            else -> data
        }
        println("replies: $replies")
        println(if (event == null) "no event in 20 s" else "event: error=${event.error} data=$data")
        // server is null when -Dserver=down was given, so nothing is stopped.
        server?.stop()
    }

    /**
     * The checks run in order: "7" is an Int, while "7." matches the second pattern because \d*
     * allows no digits, giving Double 7.0. A value that starts with '[' but holds a non-number
     * throws NumberFormatException.
     */
    private fun value(text: String): Any = when {
        text.startsWith("@") -> File(text.drop(1)).readBytes()
        text.matches(Regex("-?\\d+")) -> text.toInt()
        text.matches(Regex("-?\\d+\\.\\d*")) -> text.toDouble()
        text.startsWith("[") -> text.trim('[', ']').split(',').map { it.trim().toDouble() }.toDoubleArray()
        else -> text
    }
}
