// The start: runs the app as its users start it, in Robolectric, against the onboard server
// stand-in. It does the host's part only: it resolves the manifest's launcher activity and starts
// it (with an optional bb:// link as the intent's data), puts the device on Wi-Fi (or not) and gives it an Android ID, two
// decoders and wired headphones (Device), runs
// the main looper, starts each activity that the app asks for and prints each screen it reaches.
// Run with `mvn -Pstart test` (see README); `mvn test` leaves it out.
package onboard.start

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import onboard.server.OnboardServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {

    private val seconds = System.getProperty("start.seconds", "20").toLong()

    @Test
    fun start() {
        val server = OnboardServer(File("stubs/server/content")).start()
        try {
            run(System.getProperty("start.link").orEmpty(), System.getProperty("start.offline") == "true")
        } finally {
            server.stop()
        }
    }

    private fun run(link: String, offline: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(
            if (offline) null
            else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0e12ab34cd")
        Device.decoders()
        Device.headphones(true)

        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        val intent = if (link.isEmpty()) main else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        intent.setClassName(app.packageName, launcher.name)
        println("[start] ${launcher.name}${if (link.isEmpty()) "" else " with $link"}, ${if (offline) "off" else "on"} Wi-Fi")

        val application = shadowOf(app)
        var current: ActivityController<out Activity>? = start(intent)
        var toasts = 0
        var dialog: android.app.Dialog? = null
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            application.shownToasts.drop(toasts).forEach { toast ->
                toasts++
                val shadow = Shadow.extract<ShadowToast>(toast)
                println("[toast] " + ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }.get(shadow))
            }
            ShadowDialog.getLatestDialog()?.takeIf { it != dialog && it.isShowing }?.let {
                dialog = it
                println("[dialog] ${texts(it.window!!.decorView).joinToString(" | ")}")
            }
            show(current!!.get())
            // An activity of another app is printed, never started, unlike Android, which would
            // open it.
            application.nextStartedActivity?.let { next ->
                if (next.component?.packageName != app.packageName) println("[start] outside the app: ${next.action}")
                else {
                    // The old screen is stopped here before the next one is created; Android
                    // pauses it first but stops it only after the next has resumed.
                    current!!.let { if (it.get().isFinishing) it.pause().stop().destroy() else it.pause().stop() }
                    current = start(next)
                }
            }
        }
        println("[start] ended after $seconds s")
    }

    private fun start(intent: Intent): ActivityController<out Activity> {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        // the screen is told once it has resumed, before the window's first pass of the looper,
        // in which this host's player may already play a short item to its end
        return Robolectric.buildActivity(cls, intent).create().start().postCreate(null).resume()
            .also { show(it.get()) }.visible().windowFocusChanged(true)
    }

    private var screen = ""

    private fun show(activity: Activity) {
        val now = describe(activity)
        if (now != screen) { screen = now; println(now) }
    }

    private fun describe(activity: Activity): String {
        val root = activity.window.decorView
        val web = find(root, WebView::class.java)?.let { shadowOf(it).lastLoadedUrl }
        return "[screen] ${activity.javaClass.simpleName}${if (activity.isFinishing) " (finishing)" else ""}" +
            "\n  texts: ${texts(root).joinToString(" | ")}" + (web?.let { "\n  web view: $it" } ?: "")
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun <T : View> find(view: View, cls: Class<T>): T? = when {
        cls.isInstance(view) -> cls.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), cls) }
        else -> null
    }
}
