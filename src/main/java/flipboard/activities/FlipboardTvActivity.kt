/*
 * Hosts the TV home page: a SwitchHeaderView built in onCreate becomes the whole content, and
 * pause and resume are passed on to it as page hidden and page shown. The presenter is lateinit,
 * so it must be created in onCreate before onPause or onResume use it; interceptEnabled is turned
 * off for this screen.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import home.feed.rows.SwitchHeaderView

class FlipboardTvActivity : BaseActivity() {

    private lateinit var flipboardTvPresenter: SwitchHeaderView

    override val screenName: String?
        get() = "flipboard_tv_home"

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        interceptEnabled = false
        flipboardTvPresenter = SwitchHeaderView(this, true)
        setContentView(flipboardTvPresenter.view)
    }

    override fun onPause() {
        flipboardTvPresenter.onPageHidden()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        flipboardTvPresenter.onPageShown(null, null)
    }

    companion object {
        @JvmStatic
        fun launch(context: Context) {
            context.startActivity(Intent(context, FlipboardTvActivity::class.java))
        }
    }
}
