package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import app.resources.IdR
import flipboard.gui.actionbar.FLToolbar
import lifecycle.FragmentEvent
import reactive.LifecycleProvider

open class BaseFragment : Fragment(), LifecycleProvider<FragmentEvent> {
    private val lifecycleSubject = sk.a_2.U0<FragmentEvent>()
    private var detached = false

    private fun handleOptionsItem(menuItem: MenuItem): Boolean {
        return this.onOptionsItemSelected(menuItem)
    }

    fun getHostActivity(): FlipboardActivity? {
        return activity as FlipboardActivity?
    }

    override fun lifecycle(): vj.m_2<FragmentEvent> {
        return lifecycleSubject.X()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.c(FragmentEvent.ATTACH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.c(FragmentEvent.CREATE)
    }

    override fun onDestroy() {
        lifecycleSubject.c(FragmentEvent.DESTROY)
        super.onDestroy()
    }

    override fun onDestroyView() {
        lifecycleSubject.c(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    override fun onDetach() {
        detached = true
        lifecycleSubject.c(FragmentEvent.DETACH)
        super.onDetach()
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.c(FragmentEvent.START)
    }

    override fun onStop() {
        lifecycleSubject.c(FragmentEvent.STOP)
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.c(FragmentEvent.CREATE_VIEW)
        if (this.hasOptionsMenu()) {
            val toolbar = view.findViewById<FLToolbar>(IdR.toolbar) ?: this.getHostActivity()?.toolbar

            toolbar?.addMenuItemListener { this.handleOptionsItem(it) }
        }
    }

    override fun startActivity(intent: Intent) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    fun getParentActivity(): FlipboardActivity? {
        return this.getHostActivity()
    }
}
