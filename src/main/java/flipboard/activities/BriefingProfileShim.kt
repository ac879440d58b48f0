/*
 * Forwards to another screen and finishes at once. A page_type of 1 opens GenericFragmentActivity
 * with the connected accounts title. Any other value, or a missing extra read as 0, opens
 * ProfileActivity.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import resources.R

/**
 * Shim activity to select between [ProfileActivity] and the connected accounts screen.
 */
class BriefingProfileShim: Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = if (this.getIntent().getIntExtra("page_type", 0) == 1) {
            val title = getResources().getString(R.string.connected_accounts)
            GenericFragmentActivity.newIntent(this, title, 2, "briefing")
        } else {
            Intent(this, ProfileActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    companion object
}
