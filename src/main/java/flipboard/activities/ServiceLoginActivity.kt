package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import app.R
import flipboard.model.UserInfo
import flipboard.service.FlapService
import flipboard.service.FlipboardManager

/**
 * Signs the user in to an outside service (extra "service": its id in the config, e.g. "twitter") with a name and
 * password, through the server's login of that service; the service's account joins the user's accounts. The screen
 * closes with RESULT_OK once signed in.
 */
class ServiceLoginActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.service_login)
        val configService = FlipboardManager.instance.getConfigService(intent.getStringExtra("service"))
        val username = findViewById<EditText>(R.id.service_login_username)
        val password = findViewById<EditText>(R.id.service_login_password)
        findViewById<android.view.View>(R.id.service_login_button).setOnClickListener {
            val manager = FlipboardManager.instance
            manager.flapService.loginXAuth(manager.user, configService, username.text.toString().trim(), password.text.toString(), object : FlapService.LoginListener() {
                override fun onSuccess(result: UserInfo) {
                    runOnUiThread {
                        manager.user.updateServices(result.myServices)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun onError(statusCode: Int, error: Int, errorMessage: String?) {
                    runOnUiThread { messenger.showError(if (errorMessage.isNullOrBlank()) getString(R.string.login_failed) else errorMessage) }
                }
            })
        }
    }
}
