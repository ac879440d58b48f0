/*
 * Returns the AccountLoginViewModel scoped to the given activity, so repeated calls with the same
 * activity share one instance.
 */
package flipboard.activities

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ViewModelLazy(private val activity: FragmentActivity): () -> ViewModel {
    override operator fun invoke(): ViewModel = ViewModelProvider(activity).get(AccountLoginActivity.AccountLoginViewModel::class.java)
}
