package flipboard.gui.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import app.search.SearchDelegate

/**
 * The search screen of phones: the user searches and opens one of the results found.
 */
class SearchPhoneActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SearchDelegate(this).build(intent.getStringExtra(EXTRA_QUERY)))
    }

    companion object {
        private const val EXTRA_QUERY = "extra_query"

        fun start(context: Context, query: String?) {
            context.startActivity(Intent(context, SearchPhoneActivity::class.java).putExtra(EXTRA_QUERY, query))
        }
    }
}
