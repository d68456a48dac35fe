// The start command's host, not a test: Robolectric stands in for the shop's Android tablet. It
// boots MainActivity against the HR stand-in on loopback, pairs with the code the stand-in issues,
// prints the texts on each screen and the state of the background scanner sync's work, and writes
// PNG screenshots (target/start-*.png).
// Run it with: mvn -q -B test -Dtest=StartKiosk [-Dkiosk.store=http://<host>:<port>]
package host

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.dorvitro.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.hr.HrServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartKiosk {
    @Test
    fun start() {
        val server = HrServer().start(0)
        val demo = server.seedDemo()
        // The store URL setting: this machine's stand-in unless another server is named.
        val store = System.getProperty("kiosk.store")?.takeIf { it.isNotBlank() } ?: server.baseUrl()
        RuntimeEnvironment.getApplication().getSharedPreferences("dorvitro_kiosk", Context.MODE_PRIVATE).edit()
            .putString("server_url", store).putString("central_url", store).apply()
        println("HR stand-in: ${server.baseUrl()}  store setting: $store")
        demo.forEach { (key, value) -> println("  $key = $value") }

        // A device creates the manifest's providers when the process starts; Robolectric does not.
        // This one starts WorkManager, which schedules ZkWorker.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.dorvitro.kiosk.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity, "pairing")
        if (store == server.baseUrl()) {
            activity.pairingCode.setText(demo["pairing_code"])
            activity.pairingButton.performClick()
            settle { activity.kioskController?.pinScreen?.mobileQrImage?.drawable != null }
            show(activity, "kiosk")
            val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("zk-sync").get()
            println("background scanner sync, work zk-sync: ${work.map { it.state }.ifEmpty { "not scheduled" }}")
        }
        server.stop()
    }

    private fun show(activity: MainActivity, name: String) {
        val root = activity.window.decorView
        println("--- screen: $name ---")
        texts(root).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.absolutePath}")
    }

    private fun settle(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(10)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
