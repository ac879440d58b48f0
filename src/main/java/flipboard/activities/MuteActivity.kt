/*
 * Lists the muted source domains and muted authors found in the user's state and lets the person
 * mark entries to unmute, applying them only when the screen finishes. onCreate reads the state
 * before building MuteAdapter, whose init turns it into MutedSourceItem and MutedAuthorItem rows,
 * each with checked starting true. The adapter keeps its own author and source lists holding the
 * same item objects it displays, so the in-place toggles from the row buttons show up in them.
 * When the finishing activity pauses, saveChanges passes the unchecked authors and source names to
 * mgr.user, syncs, and sets RESULT_OK.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.R
import util.setTextWithDrawable
import flipboard.gui.ReaderPopup
import flipboard.model.UserState
import util.ColorResolver
import util.getAttrColor
import util.getDrawableCompat

class MuteActivity : FlipboardActivity() {
    private lateinit var muteAdapter: MuteAdapter
    /**
     * Must be set before MuteAdapter is built, because the adapter's init reads it.
     */
    private lateinit var state: UserState.State

    override val screenName: String?
        get() = "mute"


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops setup when the activity is already finishing after super.onCreate.
        if (isFinishing) {
            return
        }


        // Read once; later changes to the user's state are not reflected in the list.
        state = mgr.user.stateCopy.state

        setContentView(R.layout.activity_mute)
        toolbar.setTitle(getText(R.string.mute))


        val emptyView = setupEmptyView()
        // Stays hidden until the adapter reports an empty list.
        emptyView.visibility = View.GONE

        // Gets true when the committed list is empty, which shows the empty view.
        muteAdapter = MuteAdapter { isEmpty ->
            emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
        findViewById<RecyclerView>(R.id.activity_mute_recyclerview).adapter = muteAdapter
    }

    /**
     * Fills the empty view's title and subtitle with mute-specific strings, wires the help button,
     * and returns the view's root.
     */
    private fun setupEmptyView(): View {
        findViewById<TextView>(R.id.manage_blocked_users_empty_title).setText(R.string.activity_mute_empty_view_title)
        val drawable = ColorResolver.tint(getDrawableCompat(R.drawable.manage_blocked_users_text_drawable), getAttrColor(R.attr.textSecondary))
        val emptySubtitleTextView = findViewById<TextView>(R.id.mute_list_empty_message)
        val emptySubtitleText = getString(R.string.mute_list_empty_message)
        setTextWithDrawable(emptySubtitleTextView, emptySubtitleText, drawable, '\u22EE')
        findViewById<View>(R.id.manage_blocked_users_help_button).setOnClickListener { showHelpPopup(it) }

        return findViewById<View>(R.id.mute_list_empty_root)
    }

    private fun showHelpPopup(anchorView: View) {
        // Not cancelable, but a touch outside closes it.
        val popup = ReaderPopup(this, anchorView, ReaderPopup.Orientation.VERTICAL, messageResId = R.string.activity_mute_help_popup, isCancelable = false)
        popup.setDismissOnTouchOutside(true)
        popup.show()
    }

    override fun onPause() {
        super.onPause()
        if (this.isFinishing) {
            // Apply the unmuted entries when the screen is closed.
            saveChanges()
        }
    }

    // Unchecked entries are the authors and sources to unmute.
    private fun saveChanges() {
        // The adapter's own list, so the checked flags reflect the row taps.
        muteAdapter.getMutedAuthorItems()
                .filter { !it.checked }
                .map { it.author }.let { if (it.isNotEmpty()) {
                    mgr.user.unmuteAuthors(it)
                } }

        muteAdapter.getMutedSourceItems()
                .filter { !it.checked }
                .map { it.name }.let { if (it.isNotEmpty()) {
                    mgr.user.unmuteSourceDomains(it)
                } }
        // Runs even when nothing was unmuted.
        mgr.user.sync("mute", 0L)

        // Set on every finishing pause, whether or not anything changed.
        setResult(Activity.RESULT_OK)
    }

    /**
     * name is the row text and diff identity; checked true means the entry stays muted.
     */
    private abstract inner class MuteItem(val name: String, var checked: Boolean = true)

    /**
     * The name falls back from authorDisplayName to authorUsername to an empty string; with a null
     * display name the username is shown.
     */
    private inner class MutedAuthorItem(val author: UserState.MutedAuthor) : MuteItem(author.authorDisplayName ?: author.authorUsername ?: "")

    private inner class MutedSourceItem(name: String) : MuteItem(name)

    private inner class MuteViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val nameView: TextView = itemView.findViewById(R.id.mute_list_item_name)
        val actionButton: Button = itemView.findViewById(R.id.mute_list_item_mute)

        /**
         * Unchecked selects the button and shows activity_mute_mute_button_title; checked clears
         * the selection and shows the unmute text.
         */
        fun updateButton(checked: Boolean) {
            actionButton.isSelected = !checked
            if (!checked) {
                actionButton.setText(R.string.activity_mute_mute_button_title)
            } else {
                actionButton.setText(R.string.unmute)
            }
        }
    }

    private inner class MuteAdapter(private val onListUpdated: (Boolean) -> Unit)
        : ListAdapter<MuteItem, MuteViewHolder>(
            object : DiffUtil.ItemCallback<MuteItem>() {
                /**
                 * Both kinds are matched by name alone.
                 */
                override fun areItemsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
                    return oldItem.name == newItem.name
                }

                override fun areContentsTheSame(oldItem: MuteItem, newItem: MuteItem): Boolean {
                    return oldItem.checked == newItem.checked
                }
            }) {

        // Kept apart from the displayed list so saveChanges can handle each kind without type
        // checks.
        private val mutedAuthorItems= mutableListOf<MutedAuthorItem>()

        fun getMutedAuthorItems() = mutedAuthorItems

        private val mutedSourceItems= mutableListOf<MutedSourceItem>()

        fun getMutedSourceItems() = mutedSourceItems


        // Null data or null lists add nothing, so an empty list is submitted. Sources come first:
        // two domains and one author give rows 0 and 1 as sources and row 2 as the author.
        init {
            mutedSourceItems.addAll(state.data?.mutedSourceDomains?.map { MutedSourceItem(it) } ?: emptyList())
            mutedAuthorItems.addAll(state.data?.mutedAuthors?.map { MutedAuthorItem(it) } ?: emptyList())

            this.submitList(mutedSourceItems + mutedAuthorItems)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MuteViewHolder {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row, parent, false)
            return MuteViewHolder(rootView)
        }

        // Also runs for the list submitted from init, so the empty view is set right after
        // onCreate.
        override fun onCurrentListChanged(previousList: MutableList<MuteItem>, currentList: MutableList<MuteItem>) {
            super.onCurrentListChanged(previousList, currentList)
            onListUpdated(currentList.isEmpty())
        }

        override fun onBindViewHolder(holder: MuteViewHolder, position: Int) {
            // Both branches bind the same way; the listener is reset per bind because holders are
            // recycled.
            when (val muteItem = getItem(position)) {
                is MutedAuthorItem -> {
                    holder.nameView.text = muteItem.name
                    holder.updateButton(muteItem.checked)
                    holder.actionButton.setOnClickListener { view -> toggleMutedAuthor(muteItem, holder, view) }
                }
                is MutedSourceItem -> {
                    holder.nameView.text = muteItem.name
                    holder.updateButton(muteItem.checked)
                    holder.actionButton.setOnClickListener { view -> toggleMutedSource(muteItem, holder, view) }
                }
            }
        }

        private fun toggleMutedAuthor(item: MuteItem, holder: MuteViewHolder, view: View) {
            // Flips the flag in place without submitting a new list, so only this row is redrawn.
            item.checked = !item.checked
            holder.updateButton(item.checked)
        }

        private fun toggleMutedSource(item: MuteItem, holder: MuteViewHolder, view: View) {
            // Same in-place flip as for authors.
            item.checked = !item.checked
            holder.updateButton(item.checked)
        }
    }
}
