package org.landara.lite.stubs

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * Stand-in for what an Android device does around the app and Robolectric does not: the native
 * library folder with the app's lib*.so executables (linked to the host's binaries), running the
 * services that the app starts, the user's VPN consent, and a user's eyes and finger on the screen.
 */
object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What the app runs from its native library folder, and what runs here in its place. */
    private val binaries = mapOf(
        "libtor.so" to "stubs/bin/tor",
        "libobfs4proxy.so" to "/usr/bin/obfs4proxy",
        "libsnowflake.so" to "/usr/bin/snowflake-client",
        "libtun2socks.so" to "stubs/bin/tun2socks",
        "libsnowflake-proxy.so" to "stubs/bin/snowflake-proxy"
    )

    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var startId = 0

    /** Links the lib*.so names in a folder under target/ and makes it the app's nativeLibraryDir. */
    fun install(except: Set<String> = emptySet()) {
        val dir = File("target/device-lib").absoluteFile
        dir.deleteRecursively()
        dir.mkdirs()
        for ((name, target) in binaries) {
            if (name in except) continue
            Files.createSymbolicLink(File(dir, name).toPath(), File(target).absoluteFile.toPath())
        }
        app.applicationInfo.nativeLibraryDir = dir.path
        services.clear()
    }

    /** The service of [cls] that this device runs, if it was started. */
    fun <T : Service> service(cls: Class<T>): T? = cls.cast(services[cls]?.get())

    /**
     * Launches [activity] as the launcher does. Robolectric marks the launched component ENABLED;
     * on a device an untouched component reports DEFAULT, so that is restored before onCreate.
     */
    fun <T : Activity> launch(activity: Class<T>): ActivityController<T> {
        val controller = Robolectric.buildActivity(activity)
        app.packageManager.setComponentEnabledSetting(ComponentName(app, activity),
            PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP)
        return controller.setup()
    }

    /**
     * Runs each service start the app asked for, as Android would: the service is created once,
     * then gets each start command; one that stopped itself is destroyed.
     */
    fun runStartedServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            controller.get().onStartCommand(intent, 0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(cls)?.destroy()
        }
    }

    /** Answers the system's VPN consent dialog as a user tapping OK would. */
    fun grantVpnConsent(activity: Activity) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    /**
     * Lets the device run until [done] holds or [timeoutMs] passes: started services run, the main
     * looper (broadcasts, Compose frames) advances, consent is granted. Returns [done]'s last value.
     */
    fun runUntil(activity: Activity? = null, timeoutMs: Long = 20_000, done: () -> Boolean = { false }): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            runStartedServices()
            if (activity != null) grantVpnConsent(activity)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            if (done()) return true
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(50)
        }
    }

    /** Destroys every service it runs, as Android does when the app is stopped. */
    fun stopAll() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    // ── The screen ─────────────────────────────────────────────────────────────

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val root = findRoot(activity.window.decorView) ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        return all
    }

    private fun findRoot(view: View): RootForTest? =
        view as? RootForTest ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) }
        }

    private fun textsOf(node: SemanticsNode) =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    /** Every text on the screen, in order; a switch's label is followed by "(on)" or "(off)". */
    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        val state = node.config.getOrNull(SemanticsProperties.ToggleableState) ?: return@flatMap textsOf(node)
        textsOf(node).map { "$it (${if (state == ToggleableState.On) "on" else "off"})" }
    }

    /** Taps the control that shows [label]; false when there is none. */
    fun tap(activity: Activity, label: String): Boolean {
        val node = nodes(activity).firstOrNull {
            label in textsOf(it) && it.config.getOrNull(SemanticsActions.OnClick) != null
        } ?: return false
        node.config[SemanticsActions.OnClick].action?.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        return true
    }
}
