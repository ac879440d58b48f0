package flipboard.gui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.gui.board.LayoutNavigator
import search.ContentPicker

/**
 * The search screen of phones: the user searches and opens one of the sections found.
 */
class SearchPhoneActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val picker = ContentPicker(this, intent.getStringExtra(EXTRA_QUERY), true) { section ->
            LayoutNavigator.open(this, section, "search")
        }
        setContentView(picker.build())
    }

    companion object {
        private const val EXTRA_QUERY = "extra_query"

        fun start(context: Context, query: String?) {
            context.startActivity(Intent(context, SearchPhoneActivity::class.java).putExtra(EXTRA_QUERY, query))
        }
    }
}
