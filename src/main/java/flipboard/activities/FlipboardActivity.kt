package flipboard.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.flipboard.bottomsheet.BottomSheetLayout
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.internal.GeneratedComponentManager
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.util.IntentFactory
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.subjects.PublishSubject
import lifecycle.ActivityLifecycle
import java.lang.ref.WeakReference

/**
 * Base of the app's activities: holds the Hilt activity component, tracks the live instances and the
 * lifecycle, and gives the screens their shared helpers (back press listeners, messages, progress,
 * the bottom sheet and results delivered to callbacks).
 */
abstract class FlipboardActivity : AppCompatActivity(), GeneratedComponentManager<Any> {

    /** Handles a back press; returns true when it consumed it. */
    fun interface BackPressListener {
        fun onBackPressed(): Boolean
    }

    fun interface OnBackPressedListener : BackPressListener

    /** Goes back through the screens shown inside this activity. */
    inner class Navigator {
        fun canGoBack(): Boolean = supportFragmentManager.backStackEntryCount > 0
        fun goBack() = supportFragmentManager.popBackStack()
    }

    /** Binds observables to this activity's life: they complete when it is destroyed. */
    inner class LifecycleProvider {
        fun <T : Any> bindToLifecycle(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
            upstream.takeUntil(lifecycleEvents().filter { it == ActivityLifecycle.DESTROY })
        }
    }

    /**
     * The component is built the first time it is asked for, which happens during injection.
     */
    private val componentManager by lazy { ActivityComponentManager(this) }
    private val backPressListeners = mutableListOf<BackPressListener>()
    /**
     * This is true only while onBackPressedCompat calls onBackPressed. It stops the listeners from
     * being asked a second time for the same press.
     */
    private var backPressListenersAsked = false
    /**
     * There is one callback per request code. Starting again with the same code replaces the
     * earlier callback.
     */
    private val resultCallbacks = mutableMapOf<Int, (Int, Int, Intent?) -> Unit>()
    /**
     * This is a PublishSubject, so a subscriber only gets the events that come after it
     * subscribes.
     */
    private val lifecycleSubject = PublishSubject.create<ActivityLifecycle>()
    private val permissionResults = PublishSubject.create<Pair<String, Boolean>>()

    val mgr: FlipboardManager get() = FlipboardManager.instance
    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance
    val mainHandler = Handler(Looper.getMainLooper())
    val navigator = Navigator()
    val lifecycleProvider = LifecycleProvider()
    val messenger by lazy { ActivityMessenger(this) }
    val progressDialog by lazy { ActivityProgressDialog(this) }
    val loadingIndicator: ActivityProgressDialog get() = progressDialog

    /** The name the screen is tracked under. */
    open val screenName: String? get() = null

    var isActivityResumed = false
        private set

    /** The time this screen was on screen before its last resume, and when that resume was (0 while paused). */
    @JvmField
    var activeTime = 0L
    @JvmField
    var resumedAt = 0L

    /** Whether touches may be intercepted by the screen's flip gesture handling. */
    @JvmField
    var interceptEnabled = true
    var hasNavigationDrawer = false
    var hasActionBar = true
        set(value) {
            field = value
            if (value) supportActionBar?.show() else supportActionBar?.hide()
        }
    private var hasHomeTabs = false
    private var flipView: View? = null

    val contentView2: View
        get() = sheetLayout?.getChildAt(0) ?: findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    open val toolbar: Toolbar get() = findViewById<Toolbar>(R.id.toolbar)!!

    /** Whether the content is put in a bottom sheet layout as soon as the screen is created. */
    var isBottomSheetEnabled = false

    /** Whether the screen sits over the one that opened it (a dialog-like screen) rather than in its place. */
    var isModal = true

    /** Whether the screen uses the default layout around its content; screens that draw their own whole layout turn it off. */
    var defaultLayoutEnabled = true
    private var sheetLayout: BottomSheetLayout? = null

    /** The sheet the content sits in; the content is moved into one the first time it is asked for. */
    val bottomSheetLayout: BottomSheetLayout get() = sheetLayout ?: wrapContentInBottomSheet()
    val bottomSheet: BottomSheetLayout get() = bottomSheetLayout

    /**
     * This runs when the context becomes available, inside super.onCreate. So injected members are
     * set before a subclass's onCreate code after super runs.
     */
    init {
        addOnContextAvailableListener { injectOnce() }
    }

    override fun generatedComponent(): Any = componentManager.generatedComponent()

    fun setToolbar(toolbar: Toolbar) = setSupportActionBar(toolbar)

    /** Injects this activity's members from its Hilt component; subclasses with injected members override it. */
    protected open fun injectOnce() {
    }

    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory =
        DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Instances are held weakly, so this list never keeps a finished activity in memory.
        instances.add(WeakReference(this))
        lifecycleSubject.onNext(ActivityLifecycle.CREATE)
        applyOrientation()
        applyFullscreen()
    }

    /** Sets the orientation the screen may take; screens that turn freely override it. */
    protected open fun applyOrientation() {
    }

    /** Hides the status bar while the reader's full screen setting is on. */
    fun applyFullscreen() {
        if (AppPreferences.getGlobalPrefs().getBoolean("fullscreen", false)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // This runs after onCreate, so whatever the subclass set as its content there is moved
        // into the sheet.
        if (isBottomSheetEnabled && sheetLayout == null) wrapContentInBottomSheet()
    }

    private fun wrapContentInBottomSheet(): BottomSheetLayout {
        val root = findViewById<ViewGroup>(android.R.id.content)!!
        // There may be no content yet. The sheet is then added empty.
        val content: View? = root.getChildAt(0)
        val sheet = BottomSheetLayout(this)
        if (content != null) {
            root.removeView(content)
            sheet.addView(content)
        }
        root.addView(sheet)
        sheetLayout = sheet
        return sheet
    }

    override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(ActivityLifecycle.START)
    }

    override fun onResume() {
        super.onResume()
        isActivityResumed = true
        // activeTime adds up the resumed spans: resumed at 1000 ms and paused at 4000 ms adds 3000
        // ms.
        resumedAt = System.currentTimeMillis()
        lifecycleSubject.onNext(ActivityLifecycle.RESUME)
    }

    override fun onPause() {
        isActivityResumed = false
        // A pause with no recorded resume (resumedAt is 0) adds nothing.
        if (resumedAt > 0) activeTime += System.currentTimeMillis() - resumedAt
        resumedAt = 0
        lifecycleSubject.onNext(ActivityLifecycle.PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityLifecycle.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityLifecycle.DESTROY)
        // Cleared references are pruned at the same time as this instance is removed.
        instances.removeAll { it.get() == null || it.get() === this }
        super.onDestroy()
    }

    fun lifecycleEvents(): Observable<ActivityLifecycle> = lifecycleSubject

    fun lifecycle(): Observable<ActivityLifecycle> = lifecycleSubject

    fun isRunning(): Boolean = !isFinishing && !isDestroyed

    /** The intent to the app's main screen, for leaving this screen towards home. */
    fun createMainIntent(navFrom: String): Intent = IntentFactory.createMainIntent(this, navFrom)

    fun launchIntent(intent: Intent) = startActivity(intent)

    /** The toolbar's navigation button: back, as the back key goes. */
    fun handleNavigateUp() = onBackPressedCompat()

    /** The toolbar's launch action: the app's main screen. */
    open fun handleToolbarAction(section: flipboard.service.Section?, navFrom: String?) = launchIntent(createMainIntent(navFrom ?: "toolbar"))

    fun setHasHomeTabs(hasHomeTabs: Boolean) {
        this.hasHomeTabs = hasHomeTabs
    }

    /** The view that flips pages for this screen, or null when the screen has none. */
    fun setFlipView(view: View?) {
        flipView = view
    }

    fun toaster(): ActivityMessenger = messenger

    fun progressDialogBuilder(): ActivityProgressDialog = progressDialog

    fun dismissProgressDialog() = progressDialog.dismiss()
    fun createProgressBuilder() = progressDialog

    fun dismissLoadingIndicator() = loadingIndicator.dismiss()

    /** Shows [dialog] unless the screen is going away. */
    fun showDialogSafely(dialog: android.app.Dialog) {
        if (isRunning()) dialog.show()
    }

    /** Dismisses [dialog] unless the screen is already gone (its window with it). */
    fun dismissDialogSafely(dialog: android.content.DialogInterface) {
        if (!isDestroyed) dialog.dismiss()
    }

    /** Called once the screen has been closed (by going back or when its task is done): sets its exit animation, none here. */
    protected open fun onAfterBack() {}

    fun addOnBackPressedListener(listener: BackPressListener) {
        backPressListeners.add(listener)
    }

    fun removeOnBackPressedListener(listener: BackPressListener) {
        backPressListeners.remove(listener)
    }

    fun addBackPressHandler(handler: () -> Boolean) = addOnBackPressedListener(BackPressListener(handler))

    /** Asks the back press listeners, the one added last first; returns true when one consumed it. */
    private fun dispatchToBackPressListeners(): Boolean = backPressListeners.asReversed().any { it.onBackPressed() }

    /**
     * The back key is handled on key up and consumed here. A canceled press goes the normal way.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The back key goes to the listeners first, also on screens that override onBackPressed
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !event.isCanceled) {
            onBackPressedCompat()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        // When called from onBackPressedCompat the listeners were already asked; direct calls ask
        // them here.
        if (backPressListenersAsked || !dispatchToBackPressListeners()) {
            super.onBackPressed()
            onAfterBack()
        }
    }

    /** The view that holds this screen's content. */
    open fun getRootView(): View? = contentView2

    /** Opens the issue report for what this screen shows. */
    open fun captureBugReport(section: flipboard.service.Section?, items: MutableList<flipboard.model.FeedItem>?) {
        flipboard.jira.ReportIssueActivity.launch(this, section, items, null, null)
    }

    /** Goes back as the back key does: a shown progress dialog is closed first, then the listeners, then the screen's own back handling. */
    fun onBackPressedCompat() {
        // While the progress dialog shows, back only closes it.
        if (progressDialog.isShowing) return progressDialog.dismiss()
        if (!dispatchToBackPressListeners()) {
            backPressListenersAsked = true
            try {
                onBackPressed()
            } finally {
                // The flag is reset even if onBackPressed throws, so later presses still ask the
                // listeners.
                backPressListenersAsked = false
            }
        }
    }

    /** Starts [intent] for a result that is handed to [callback] (requestCode, resultCode, data). */
    fun startActivityForResultWithCallback(intent: Intent, requestCode: Int, callback: (Int, Int, Intent?) -> Unit) {
        resultCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode)
    }

    /** Marks each screen that this one starts as opened from inside the app, as [BaseFragment] does. */
    override fun startActivity(intent: Intent, options: Bundle?) {
        // A value the caller already set for this extra is kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) intent.putExtra("launched_by_flipboard_activity", true)
        super.startActivity(intent, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The callback is removed before it runs, so it fires at most once. A result for an
        // unknown code is ignored.
        resultCallbacks.remove(requestCode)?.invoke(requestCode, resultCode, data)
    }

    /** Asks the user for [permission] unless already granted; emits once whether it is granted. */
    fun requestPermission(permission: String): Observable<Boolean> {
        // When the permission is already granted, this emits true at once and the user is not
        // asked.
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        // The request is made on subscribe, so each subscription asks again. take(1) completes
        // after the first result for this permission.
        return permissionResults.filter { it.first == permission }.map { it.second }.take(1)
            .doOnSubscribe { ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A permission with no matching grant entry counts as denied.
        if (requestCode == PERMISSION_REQUEST_CODE) permissions.forEachIndexed { i, permission ->
            permissionResults.onNext(permission to (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED))
        }
    }

    companion object {
        /**
         * All permission requests share this code; their results are told apart by permission
         * name.
         */
        private const val PERMISSION_REQUEST_CODE = 4242
        private val instances = mutableListOf<WeakReference<FlipboardActivity>>()

        /** Runs [action] on each live activity of class [type]. */
        @JvmStatic
        fun <T : FlipboardActivity> forEachInstance(type: Class<T>, action: (T) -> Unit) {
            // The live activities are copied out first, so the actions run over a fixed list.
            instances.mapNotNull { it.get() }.filter { type.isInstance(it) }.forEach { action(type.cast(it)!!) }
        }
    }
}
