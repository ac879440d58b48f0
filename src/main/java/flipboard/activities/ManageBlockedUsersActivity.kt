/*
 * Lets the user review the accounts they have blocked, mark some of them for unblocking, and send
 * those changes only when the screen closes. onCreate shows a progress dialog and fetches the
 * blocked list on an IO thread. It hands the result to the list adapter on the main thread, and
 * the adapter's list-changed callback shows or hides the empty view. Each row keeps a mutable
 * checked flag that starts true, meaning still blocked, and tapping the row's button flips it.
 * When the activity pauses while finishing, the user IDs of all unchecked rows go out in one
 * unblock request.
 */
package flipboard.activities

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
import flipboard.gui.ToastUtil
import flipboard.model.FeedSectionLink
import flipboard.model.flapresponse.BlockedUsersResponse
import flipboard.service.FlipboardManager
import events.EditionChangedEvent
import reactive.ObservableHelper
import util.ColorResolver
import util.getAttrColor
import util.getDrawableCompat
import util.observeOnMain
import util.subscribeOnIo

class ManageBlockedUsersActivity : FlipboardActivity() {
    /**
     * Assigned in onCreate before the fetch starts, and read again in onPause by
     * submitBlockChanges.
     */
    private lateinit var blockAdapter: BlockedUsersAdapter

    override val screenName: String?
        get() = "manage_blocked_users"


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_manage_blocked_users)
        toolbar.setTitle(getText(R.string.manage_blocked_users_title))

        val emptyView = setupEmptyView()
        // Stays hidden until the adapter reports an empty committed list, so the empty message
        // does not appear while loading.
        emptyView.visibility = View.GONE

        createProgressBuilder().show()

        // Called from onCurrentListChanged after every submitList commit, so an empty response
        // from the server shows the empty view.
        blockAdapter = BlockedUsersAdapter { isEmpty ->
            emptyView.visibility = if (isEmpty) View.VISIBLE else View.GONE
        }
        findViewById<RecyclerView>(R.id.manage_blocked_users_recyclerview).adapter = blockAdapter

        // Both the success path and the error path dismiss the progress dialog, and an error also
        // shows a toast.
        FlipboardManager.instance.flapClient.client.getBlockedUsers("flipboard")
                .compose(ObservableHelper.forActivity(this))
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { blockedUsersResponse -> onBlockedUsersLoaded(blockedUsersResponse) }
                .doOnError { e ->
                    dismissProgressDialog()
                    onBlockError(e)
                }
                .subscribe(EditionChangedEvent())
    }

    private fun onBlockedUsersLoaded(blockedUsersResponse: BlockedUsersResponse) {
        // Every row starts with checked = true, so nothing is marked for unblocking until the user
        // taps a row.
        blockAdapter.submitList(blockedUsersResponse.items.map { BlockedUserItem(it) })
        dismissProgressDialog()
    }

    private fun setupEmptyView(): View {
        findViewById<TextView>(R.id.manage_blocked_users_empty_title).setText(R.string.manage_blocked_users_empty_title)
        val drawable = ColorResolver.tint(getDrawableCompat(R.drawable.manage_blocked_users_text_drawable), getAttrColor(R.attr.textSecondary))
        val emptySubtitleTextView = findViewById<TextView>(R.id.mute_list_empty_message)
        val emptySubtitleText = getString(R.string.block_list_empty_message)
        setTextWithDrawable(emptySubtitleTextView, emptySubtitleText, drawable, '\u22EE')
        // The help button only exists inside the empty-state layout, so its popup is wired up here
        // along with the rest of that layout.
        findViewById<View>(R.id.manage_blocked_users_help_button).setOnClickListener { showHelpPopup(it) }

        return findViewById<View>(R.id.mute_list_empty_root)
    }

    private fun showHelpPopup(anchorView: View) {
        val popup = ReaderPopup(this, anchorView, ReaderPopup.Orientation.VERTICAL, messageResId = R.string.manage_blocked_users_help_popup, isCancelable = false)
        popup.setDismissOnTouchOutside(true)
        popup.show()
    }

    override fun onPause() {
        super.onPause()
        // Submitting only when finishing means a pause caused by another screen on top sends
        // nothing, and the changes go out only once, as this screen closes.
        if (this.isFinishing) {
            // Send the unblocked users when the screen is closed.
            submitBlockChanges()
        }
    }

    // Unchecked entries are the users to unblock.
    private fun submitBlockChanges() {
        // For example, with three rows where only the second was tapped, only that user's ID is
        // sent. If no row was tapped, the list is empty and no request is made.
        blockAdapter.currentList
                .filter { !it.checked }
                .map { item -> item.user.userID }
                .let { if (it.isNotEmpty()) {
                    FlipboardManager.instance.flapClient.client.unblockUsers(it, "flipboard")
                            .compose(ObservableHelper.forActivity(this))
                            .subscribeOnIo()
                            .observeOnMain()
                            .doOnError { e -> onBlockError(e) }
                            .subscribe(EditionChangedEvent())
                } }
    }

    /**
     * Used for both a failed load and a failed unblock, so the user sees the same message for
     * either.
     */
    private fun onBlockError(e: Throwable) {
        ToastUtil.showError(this, getString(R.string.manage_blocked_users_error_blocking_msg))
    }

    private inner class BlockedUsersAdapter(private val onListUpdated: (Boolean) -> Unit)
        : ListAdapter<BlockedUserItem, BlockedUserViewHolder>(
            object : DiffUtil.ItemCallback<BlockedUserItem>() {
                override fun areItemsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean {
                    // Rows count as the same entry when their users are equal. Their contents
                    // differ only when the checked flag changes.
                    return oldItem.user == newItem.user
                }

                override fun areContentsTheSame(oldItem: BlockedUserItem, newItem: BlockedUserItem): Boolean {
                    return oldItem.checked == newItem.checked
                }
            }) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlockedUserViewHolder {
            val rootView = LayoutInflater.from(parent.context).inflate(R.layout.mute_list_row, parent, false)
            return BlockedUserViewHolder(rootView)
        }

        override fun onCurrentListChanged(previousList: MutableList<BlockedUserItem>, currentList: MutableList<BlockedUserItem>) {
            super.onCurrentListChanged(previousList, currentList)
            onListUpdated(currentList.isEmpty())
        }

        override fun onBindViewHolder(holder: BlockedUserViewHolder, position: Int) {
            val item = getItem(position)
            holder.nameView.text = item.user.title
            holder.updateButton(item.checked)
            // The listener captures the item bound here, and rebinding the holder replaces the
            // listener with one for the new item.
            holder.actionButton.setOnClickListener { view -> toggleChecked(item, holder, view) }
        }

        private fun toggleChecked(item: BlockedUserItem, holder: BlockedUserViewHolder, view: View) {
            // Changes the item in place instead of submitting a new list, so currentList, which
            // submitBlockChanges reads, already holds the new state without a diff pass.
            item.checked = !item.checked
            holder.updateButton(item.checked)
        }
    }

    private inner class BlockedUserViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val nameView: TextView = itemView.findViewById(R.id.mute_list_item_name)
        val actionButton: Button = itemView.findViewById(R.id.mute_list_item_mute)

        fun updateButton(checked: Boolean) {
            // The button is selected only when the row is marked for unblocking. Its label names
            // the action the next tap performs: unblock while still blocked, block again after
            // being unchecked.
            actionButton.isSelected = !checked
            if (checked) {
                actionButton.setText(R.string.manage_blocked_user_unblock)
            } else {
                actionButton.setText(R.string.article_attribution_menu_block)
            }
        }
    }

    /**
     * checked = true means the user stays blocked, and false means the user's ID is included in
     * the unblock request sent on close.
     */
    private inner class BlockedUserItem(val user: FeedSectionLink, var checked: Boolean = true)
}
