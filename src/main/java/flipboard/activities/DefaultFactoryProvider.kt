/*
 * Returns the wrapped activity's default ViewModel factory whenever invoked, so a lazy view model
 * can read it late.
 */
package flipboard.activities

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryProvider(private val activity: ComponentActivity) : Function0<ViewModelProvider.Factory> {
    override operator fun invoke() = activity.defaultViewModelProviderFactory
}
