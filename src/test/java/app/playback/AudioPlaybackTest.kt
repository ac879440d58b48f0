/*
 * Plays an audio item of a feed from its play control and checks the result through the playback
 * listener and the one notification posted. The app's start first seeds a local server with a
 * podcast section and an item whose audio is a generated WAV file. MediaSessionRelay is installed
 * into the platform's MediaSessionManager before the playback service is created, so the session
 * the service makes and the controllers that the app builds on it talk through the relay. The
 * service's binder is then registered with Robolectric so that a later bind to that component
 * connects to this very instance.
 */
package app.playback

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISession
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Process
import android.view.View
import android.view.ViewGroup
import androidx.media.MediaBrowserServiceCompat
import com.google.gson.JsonParser
import flapserver.FlapServer
import flipboard.StartHarness
import flipboard.activities.SectionActivity
import flipboard.media.MediaPlaybackService
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import app.di.FlipboardApplication
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path

/** An audio item of a section's feed, its play control tapped, plays in MediaPlaybackService, which AudioPlaybackController binds. */
@RunWith(RobolectricTestRunner::class)
@Config(application = AudioPlaybackTest.App::class, shadows = [AudioPlaybackTest.PlatformMediaController::class])
class AudioPlaybackTest {

    /** The app with the server replacement's address set before it starts: its first requests (the config) make the API client. */
    class App : FlipboardApplication() {
        /**
         * Everything before super.onCreate() must be ready before the app's start makes its first
         * requests.
         */
        override fun onCreate() {
            // The file holds two seconds of tone, and the item's audioURL below is its file: URI.
            val episode = Files.createTempFile("episode", ".wav").toFile().apply { writeBytes(wav(seconds = 2)); deleteOnExit() }
            // The path is relative to the working directory of the test run.
            val seed = JsonParser.parseString(Files.readString(Path.of("stubs/flapserver/seed.json"))).asJsonObject
            // The section lists "pod-1" as its only item, so the feed shows just that episode.
            seed.getAsJsonArray("sections").add(JsonParser.parseString(
                """{"remoteid":"flipboard/topic%2Fpodcasts","feedType":"topic","title":"Podcasts","service":"flipboard","items":["pod-1"]}"""))
            seed.getAsJsonArray("items").add(JsonParser.parseString(
                """{"id":"pod-1","type":"audio","service":"flipboard","title":"Episode one","artist":"Pat Host","audioURL":"${episode.toURI()}","sourceURL":"https://pod.example/1"}"""))
            // FlapServer.start() returns the address that the preference stores, and commit()
            // writes it before returning.
            getSharedPreferences("flipboard_settings", 0).edit()
                .putString("pref_key_flap_base_url_override", FlapServer(seed).start()).commit()
            super.onCreate()
        }
    }

    /** The platform's MediaController in place of Robolectric's, which answers from fields a test sets: it asks the session. */
    @Implements(MediaController::class)
    class PlatformMediaController

    @Test
    fun audioItemOfAFeedPlaysInTheBoundService() {
        val app = RuntimeEnvironment.getApplication()

        // What Android does when a MediaBrowser binds the service: the service is created and its binder handed over
        MediaSessionRelay().install(app)
        // MediaBrowserServiceCompat.onBind hands back its binder for this action, the one a
        // MediaBrowser binds with.
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setClass(app, MediaPlaybackService::class.java)
        val service = Robolectric.buildService(MediaPlaybackService::class.java, bind).create().get()
        // From here, bindService for this component connects straight to the binder of the service
        // built above.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaPlaybackService::class.java), service.onBind(bind))

        val controller = FlipboardManager.instance.audioController
        // Listener calls in the order they came, as (item id, playing) pairs.
        val seen = ArrayList<Pair<String?, Boolean>>()
        controller.addPlaybackListener { id, playing -> seen += id to playing }
        // the reader taps the play control of the episode in the Podcasts feed
        val feed = StartHarness.launch(SectionActivity.createIntent(app, "flipboard/topic%2Fpodcasts", "test", null, null, false, null))
        // Takes the first shown view, depth first, whose content description is "Play", and !!
        // fails the test if there is none.
        find(feed.window.decorView) { it.contentDescription == "Play" && it.isShown }!!.performClick()
        // Gives the bind, the preparation of the file and the start of playback time to finish.
        StartHarness.settle(2000)

        // Only the last event is checked, so a pause or other change before it does not matter.
        assertEquals("pod-1" to true, seen.last())
        // single() also checks that just one notification was posted, and its title and text come
        // from the item's title and artist.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Episode one", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Pat Host", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    /**
     * Checks the view itself before its children and returns the first match in that order, or
     * null.
     */
    private fun find(view: View, predicate: (View) -> Boolean): View? = when {
        predicate(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), predicate) }
        else -> null
    }

    companion object {
        /** A mono 16-bit PCM WAV file of a quiet tone. */
        private fun wav(seconds: Int, rate: Int = 8000): ByteArray {
            // With seconds = 2 and rate = 8000 this is 16000 samples.
            val samples = rate * seconds
            // The 44-byte header plus 2 bytes per sample gives 32044 bytes for two seconds, in the
            // little-endian order that WAV uses.
            val buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is the file length less its first 8 bytes, and the fmt chunk gives
            // PCM, one channel, the rate, rate * 2 bytes a second, 2 bytes per frame and 16 bits.
            buffer.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            // At 0.3 radians a sample and 8000 samples a second the tone is about 382 Hz, and an
            // amplitude of 2000 out of the 32767 a short can hold keeps it quiet.
            for (n in 0 until samples) buffer.putShort((Math.sin(n * 0.3) * 2000).toInt().toShort())
            // The buffer is filled to exactly its size, so the array has no unused bytes at the
            // end.
            return buffer.array()
        }
    }
}

/**
 * What Android's media session service does between a session and its controllers, which Robolectric's stand-in
 * of that service drops: a controller's command reaches the callback that the session registered with the service,
 * and the session's metadata and playback state reach the controllers.
 */
class MediaSessionRelay {
    /**
     * The callback the service registered in createSession, and null until then.
     */
    private var session: ISessionCallback? = null
    /**
     * Every controller callback that has registered, and each one gets every metadata and playback
     * state change.
     */
    private val listeners = ArrayList<ISessionControllerCallback>()
    /**
     * The last values the session set, kept so that a controller asking after the change still
     * reads them.
     */
    private var metadata: MediaMetadata? = null
    private var state: PlaybackState? = null

    /**
     * Stands for the session's controller, and a MediaController built on the session talks to it.
     */
    private val controller: ISessionController = proxy { m, args ->
        when (m.name) {
            "registerCallback" -> listeners += args[1] as ISessionControllerCallback
            "unregisterCallback" -> listeners.removeAll { it.asBinder() == (args[0] as ISessionControllerCallback).asBinder() }
            "getMetadata" -> return@proxy metadata
            "getPlaybackState" -> return@proxy state
            // play(pkg), playFromUri(pkg, uri, extras)... reach onPlay(pkg, pid, uid), onPlayFromUri(pkg, pid, uid, uri, extras)...
            else -> ISessionCallback::class.java.methods
                .firstOrNull { it.name == "on" + m.name.replaceFirstChar(Char::uppercaseChar) && it.parameterCount == m.parameterCount + 2 }
                ?.invoke(session, args[0], Process.myPid(), Process.myUid(), *args.drop(1).toTypedArray())
        }
        // Any branch that does not return answers null, which proxy turns into the default of the
        // method's return type.
        null
    }

    /**
     * Returned for every session created, so the session's setters land here and reach the
     * controllers at once, in the order they registered.
     */
    private val sessionBinder: ISession = proxy { m, args ->
        when (m.name) {
            "getController" -> return@proxy controller
            "setMetadata" -> (args[0] as MediaMetadata?).let { metadata = it; listeners.forEach { l -> l.onMetadataChanged(it) } }
            "setPlaybackState" -> (args[0] as PlaybackState?).let { state = it; listeners.forEach { l -> l.onPlaybackStateChanged(it) } }
        }
        // Branches without a return answer null, which proxy maps like the controller's.
        null
    }

    /**
     * Must run before any session is created, since sessions get their binder from the manager set
     * here.
     */
    fun install(context: Context) {
        val manager: ISessionManager = proxy { m, args ->
            if (m.name == "createSession") {
                // A later createSession would replace this callback, so only the newest session
                // gets commands.
                session = args[1] as ISessionCallback
                // Every createSession gets this same binder.
                sessionBinder
            } else null
        }
        // Replaces the private service field of the context's MediaSessionManager, so its calls go
        // to this proxy from then on.
        ReflectionHelpers.setField(context.getSystemService(MediaSessionManager::class.java), "mService", manager)
    }

    /**
     * Each proxy owns its own Binder from asBinder, so binder comparisons such as the one in
     * unregisterCallback can tell proxies apart, and equals and hashCode go by identity.
     */
    private inline fun <reified T> proxy(crossinline answer: (Method, Array<Any?>) -> Any?): T {
        val binder = Binder()
        return Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { self, m, args ->
            when (m.name) {
                "asBinder" -> binder
                "equals" -> self === args[0]
                "hashCode" -> System.identityHashCode(self)
                "toString" -> "relay ${T::class.java.simpleName}"
                else -> answer(m, args ?: emptyArray()) ?: when (m.returnType) {
                    // A handler that answers null for a primitive return type makes the proxy
                    // throw a NullPointerException, so each primitive type listed here gets its
                    // zero.
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        } as T
    }
}
