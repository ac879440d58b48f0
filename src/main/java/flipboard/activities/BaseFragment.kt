/*
 * Base fragment that republishes each of its lifecycle callbacks as a FragmentEvent, exposed
 * read-only through lifecycle() so other code can tie work to the fragment's stages. Creation-side
 * events are emitted after the super call, and teardown-side events before it. When the fragment
 * has an options menu, onViewCreated routes a toolbar's menu clicks into onOptionsItemSelected.
 * startActivity tags every outgoing intent with a launch flag.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import app.resources.IdR
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import flipboard.gui.actionbar.FLToolbar
import lifecycle.FragmentEvent
import reactive.LifecycleProvider

open class BaseFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    /**
     * Holds the latest event, so a subscriber that joins late still receives the current stage
     * first.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()
    private var detached = false

    private fun handleOptionsItem(menuItem: MenuItem): Boolean {
        return this.onOptionsItemSelected(menuItem)
    }

    fun getHostActivity(): FlipboardActivity? {
        // Null when not attached; a host of any other type makes the cast throw.
        return activity as FlipboardActivity?
    }

    override fun lifecycle(): Observable<FragmentEvent> {
        return lifecycleSubject.hide()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        if (this.hasOptionsMenu()) {
            // Prefers a toolbar inside this fragment's own view and falls back to the host
            // activity's toolbar only when that is an FLToolbar; with neither, no listener is
            // added.
            val toolbar = view.findViewById<FLToolbar>(IdR.toolbar) ?: this.getHostActivity()?.toolbar as? FLToolbar

            toolbar?.addMenuItemListener { this.handleOptionsItem(it) }
        }
    }

    override fun startActivity(intent: Intent) {
        // An existing value for the flag is left as it is; only a missing one is set to true.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    fun getParentActivity(): FlipboardActivity? {
        return this.getHostActivity()
    }
}
