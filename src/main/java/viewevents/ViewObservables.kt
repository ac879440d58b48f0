package viewevents

import android.view.View
import com.jakewharton.rxbinding4.view.globalLayouts
import io.reactivex.rxjava3.core.Observable

object ViewObservables {
    /** Emits on every global layout of [view]'s tree. */
    @JvmStatic
    fun globalLayouts(view: View): Observable<Unit> = view.globalLayouts()
}
