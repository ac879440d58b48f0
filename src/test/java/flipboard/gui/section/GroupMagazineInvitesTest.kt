package flipboard.gui.section

import android.content.ComponentName
import android.content.Intent
import android.content.IntentSender
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.usage.UsageTracker
import flapserver.FlapServer
import flipboard.ServerApp
import flipboard.StartHarness
import flipboard.activities.FlipboardActivity
import flipboard.gui.InviteView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.Invite
import flipboard.model.UserService
import flipboard.receivers.InviteBroadcastReceiver
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import resources.R

/** The owner shares an invite link to a group magazine; the invited reader accepts it on the server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = GroupMagazineInvitesTest.App::class)
class GroupMagazineInvitesTest {
    class App : ServerApp({ baseUrl })
    /**
     * Set by openHome before each test.
     */
    private lateinit var activity: FlipboardActivity

    @Before
    fun openHome() {
        activity = StartHarness.launch(HomeCarouselActivity.createIntentWithAction(RuntimeEnvironment.getApplication(), "startup")) as FlipboardActivity
    }

    private val api get() = FlipboardManager.instance.services.contentApi

    /**
     * Calling it again switches the acting reader: the owner "7" makes the magazine, then "42"
     * accepts.
     */
    private fun signIn(userid: String, name: String) = FlipboardManager.instance.user.run {
        userId = userid
        addAccount(UserService().apply { service = "flipboard"; this.name = name })
    }

    @Test
    fun anInviteLinkIsSharedAndItsChosenAppLogged() {
        val events = mutableListOf<UsageEvent>()
        (UsageManager.instance ?: UsageTracker(activity.application, OkHttpClient())).eventBus.subscribe { events.add(it) }
        signIn("7", "Olga")
        val magazine = api.createMagazine("Team picks", null, MagazineVisibility.privateMagazine.key).blockingFirst().magazine!!
        val section = Section(magazine.remoteid, "magazine", magazine.title, "flipboard", null, true)

        GroupMagazineInvites.showInviteDialog(activity, section)
        // Gives the link request and the chooser's start time to finish.
        StartHarness.settle(1500)

        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser carries the shared intent in EXTRA_INTENT.
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains("inviteToken="))
        // Android tells the app which app the reader picked
        val picked = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName("com.example.mail", "Compose"))
        val extras = chooser.extras!!
        // The IntentSender is found by its type, not its key; sending it with
        // EXTRA_CHOSEN_COMPONENT does what the chooser does when the reader picks an app.
        extras.keySet().firstNotNullOf { extras.get(it) as? IntentSender }.sendIntent(activity, 0, picked, null, null)
        // the receiver that the manifest declares gets the broadcast that the chooser sent
        InviteBroadcastReceiver().onReceive(activity, shadowOf(activity.application).broadcastIntents.single())
        // single() also fails if the event was logged more than once.
        val logged = events.single { it.event_action == UsageEvent.EventAction.create_invite_link }
        assertEquals("com.example.mail", logged.event_data!!["target_id"])
    }

    @Test
    fun theInvitedReaderAcceptsAndBecomesAContributor() {
        signIn("7", "Olga")
        val magazine = api.createMagazine("Team picks", null, MagazineVisibility.privateMagazine.key).blockingFirst().magazine!!
        var link = ""
        // The link arrives asynchronously; the settle below gives it time before link is read.
        FlipboardManager.instance.apiClient.createSectionLink(activity, magazine.remoteid, magazine.title, null, true, null).subscribe { link = it.first }
        StartHarness.settle(1000)
        val invite = Invite().apply {
            // The token is everything after "inviteToken=" in the link.
            inviteToken = link.substringAfter("inviteToken=")
            magazineTarget = magazine.magazineTarget
            title = magazine.title
            authorDisplayName = "Olga"
        }
        accept(magazine.remoteid, invite)

        val contributors = api.getMagazineContributors(magazine.remoteid).blockingFirst().contributors
        // Only the accepting reader is listed; the owner "7" is not among the server's
        // contributors.
        assertEquals(listOf("42"), contributors.map { it.userid })
        assertTrue(FlipboardManager.instance.user.isSignedIn)
    }

    /** The invited reader Ann accepts [invite] on the invite sheet of the private magazine. */
    private fun accept(remoteId: String, invite: Invite) {
        signIn("42", "Ann")
        val section = Section(remoteId, "magazine", invite.title, "flipboard", null, true)
        section.meta.magazineVisibility = "private" // as the magazine's feed tells
        GroupMagazineInvites.handleInvite(activity, section, invite)
        StartHarness.settle(300)
        // The invite sheet is found in the activity's tree by type; the cast fails if it isn't
        // shown.
        val inviteView = find(activity.window.decorView) { it is InviteView } as InviteView
        assertTrue(texts(inviteView).contains(activity.getString(R.string.invitation_dialog_title)))
        // The "Accept" label need not hold the listener itself; clickable() climbs to the ancestor
        // that does.
        find(inviteView) { it is TextView && it.text.toString() == activity.getString(R.string.accept) }!!.let { clickable(it).performClick() }
        StartHarness.settle()
    }

    @Test
    fun anInviteThatTheServerRefusesShowsTheError() {
        signIn("7", "Olga")
        val magazine = api.createMagazine("Hive notes", null, MagazineVisibility.privateMagazine.key).blockingFirst().magazine!!
        // The server refuses this made-up token, so the accept fails.
        accept(magazine.remoteid, Invite().apply { inviteToken = "invite-nectar"; magazineTarget = magazine.magazineTarget; title = magazine.title })
        // The error shows as the DialogFragment tagged "accept_invite".
        val error = (activity.supportFragmentManager.findFragmentByTag("accept_invite") as DialogFragment).dialog!!
        assertTrue(texts(error.window!!.decorView).contains(activity.getString(R.string.accept_invite_error_title)))
    }

    private fun texts(view: View) = StartHarness.texts(view)

    /**
     * Walks up the parents to the first with a click listener; the cast fails if it passes the
     * root without finding one.
     */
    private fun clickable(view: View): View {
        var v: View = view
        while (!v.hasOnClickListeners()) v = v.parent as View
        return v
    }

    /**
     * Depth-first, the view before its children: returns the first match, or null if none.
     */
    private fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }

    companion object {
        // one server for the class: the app's API client keeps the base URL it was first built with
        private val baseUrl by lazy { FlapServer().start() }
    }
}
