package flipboard.service

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import app.ui.Logger
import flipboard.io.NetworkClient
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.Magazine
import flipboard.model.UserInfo
import flipboard.model.UserService
import flipboard.model.UserState
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import json.JsonSerializer
import okhttp3.Interceptor
import java.util.UUID
import kotlin.math.sqrt

/**
 * The app-wide singleton: holds the application context, the current user, the API clients,
 * the network state and the threads the app posts work to.
 */
class FlipboardManager private constructor(val context: Context) {

    enum class HomeStyle { HOME_CAROUSEL, TABLET_TOC }

    enum class ConnectionType(private val value: String) {
        WIFI("wifi"), MOBILE("mobile"), OTHER("other"), NONE("none");

        fun label() = value
    }

    @get:JvmName("appContextValue")
    val appContext: Context get() = context
    fun getAppContext(): Context = context
    val applicationContext: Context get() = context
    val appResources: Resources get() = context.resources

    val sharedPrefs: SharedPreferences get() = globalSharedPrefs
    val preferences: SharedPreferences get() = globalSharedPrefs

    private val log = Logger.create("flipboard")
    fun getLog() = log

    private val mainHandler = Handler(Looper.getMainLooper())
    private val backgroundHandler: Handler by lazy {
        val thread = HandlerThread("flipboard-background")
        thread.start()
        Handler(thread.looper)
    }

    init {
        // The preferences read below reach the app context through the instance
        current = this
        flipboard.app.flipping.ScreenshotPool.oomListener = OutOfMemoryHandler
    }

    /** Unique id of this install, made on the first launch and kept out of backups. */
    val udid: String = globalNoBackupSharedPrefs.getString("udid", null)
        ?: UUID.randomUUID().toString().also { globalNoBackupSharedPrefs.edit().putString("udid", it).apply() }

    /** Id of the install for tracking, rotated with the app data. */
    val tuuid: String = globalSharedPrefs.getString("tuuid", null)
        ?: UUID.randomUUID().toString().also { globalSharedPrefs.edit().putString("tuuid", it).apply() }

    fun getDeviceId() = udid

    /** True during the first run of the app after install, until the next start of the app. */
    private val firstLaunch: Boolean by lazy {
        !globalSharedPrefs.contains("first_launch_time").also {
            if (!it) globalSharedPrefs.edit().putLong("first_launch_time", System.currentTimeMillis()).apply()
        }
    }

    fun isFirstLaunch() = firstLaunch

    private val dynamicStringsFiles = mapOf(StaticFile.DYNAMIC_STRINGS.filename to DynamicStringsTxT(StaticFile.DYNAMIC_STRINGS))
    fun getDynamicStringsFiles(): Map<String, DynamicStringsTxT> = dynamicStringsFiles

    /** The server's strings in the reader's language, once loaded. */
    private var dynamicStrings: Map<String, Any>? = null
    fun getDynamicStrings() = dynamicStrings
    fun setDynamicStrings(strings: Map<String, Any>?) {
        dynamicStrings = strings
    }

    /** Fetches the dynamic strings file and loads the reader's language from it (or from its cache). */
    fun loadDynamicStrings() {
        StaticFileFetcher[StaticFile.DYNAMIC_STRINGS].asObservable()
            .map { (it as FileBytesRequest).fileBytes }
            .subscribe({ DynamicStringsLoader(this, StaticFile.DYNAMIC_STRINGS.filename, false, it).invoke() }, { log.w("Fetching the dynamic strings failed", it) })
    }

    /** The app was installed through the Seneca (Samsung) integration, as its install referrer says. */
    fun onSenecaInstall() = globalSharedPrefs.edit().putBoolean("installed_from_seneca", true).apply()

    private var launchSourceValue: String? = null
    val launchSource: String? get() = launchSourceValue
    /** The link the app was last opened from (a Branch deep link). */
    private var deepLinkUrlValue: String? = null
    val deepLinkUrl: String? get() = deepLinkUrlValue
    fun setDeepLinkUrl(url: String) {
        deepLinkUrlValue = url
    }

    fun setLaunchSource(source: String) {
        launchSourceValue = source
    }

    /** The users database (users-v6.db): the signed-in user's accounts, followed sections, magazines and state. */
    private val usersDb by lazy { UsersDatabaseHelper(10, "magazines(id INTEGER PRIMARY KEY, uid TEXT, descriptor BLOB)", context).writableDatabase }

    var user: User2 = storedUser()
        private set

    init {
        // the signed-in user's sections are kept in the users database as they are followed, unfollowed and moved
        User.eventBus.events().filter { (it as? SectionUserEvent)?.user === user || (it as? SectionRemovedEvent)?.user === user || (it as? SectionChangedEvent)?.user === user }.subscribe { saveUser() }
    }

    /** The user that the users database keeps (signed in when the app last ran) with its rows; else a guest. */
    private fun storedUser(): User2 = User2(udid).apply {
        usersDb.query("userstate", null, null, null, null, null, "id DESC").use { c ->
            if (!c.moveToFirst()) return@apply
            userId = c.getString(c.getColumnIndexOrThrow("uid"))
            JsonSerializer.fromJson(c.getBlob(c.getColumnIndexOrThrow("state")), UserState::class.java)?.let { updateState(it) }
        }
        userRows("accounts") { JsonSerializer.fromJson(it.getBlob("descriptor")!!, UserService::class.java) }.forEach { addAccount(it) }
        userRows("sections") { Section.fromStorage(it) }.forEach { addSection(it) }
        userRows("magazines") { JsonSerializer.fromJson(it.getBlob("descriptor")!!, Magazine::class.java) }.forEach { saveMagazine(it) }
    }

    private fun <T> User2.userRows(table: String, read: (DataHolder) -> T?): List<T> =
        usersDb.query(table, null, "uid = ?", arrayOf(uid), null, null, if (table == "sections") "pos" else "id").use { c ->
            List(c.count) { c.moveToNext(); read(DataHolder(c)) }.filterNotNull()
        }

    /** Writes the signed-in user's rows again: its accounts, followed sections in their order, magazines and state. */
    @Synchronized
    private fun saveUser() {
        val user = user.takeIf { it.isLoggedIn } ?: return
        deleteUserRows(user)
        user.accounts.values.forEach { insertRow("accounts", user, it.userService, "service" to it.service, "serviceId" to it.userService.serviceID,
            "name" to it.name, "screenName" to it.screenName, "email" to it.email, "image" to it.imageUrl) }
        user.followedSections.forEachIndexed { pos, s -> insertRow("sections", user, s.tocSection, "service" to s.service, "remoteId" to s.remoteId,
            "title" to s.title, "image" to s.imageUrl, "private" to if (s.isPrivate) 1 else 0, "pos" to pos) }
        user.magazines.forEach { insertRow("magazines", user, it) }
        insertRow("userstate", user, user.userState, "syncNeeded" to if (user.isSynced) 0 else 1)
    }

    /** A row of [user] in [table]: [descriptor] as JSON (the state row's state), and the other columns. */
    private fun insertRow(table: String, user: User2, descriptor: Any, vararg columns: Pair<String, Any?>) =
        usersDb.insert(table, null, ContentValues().apply {
            put("uid", user.uid)
            put(if (table == "userstate") "state" else "descriptor", JsonSerializer.toJson(descriptor)!!.toByteArray())
            columns.forEach { (name, value) -> put(name, value?.toString()) }
        })

    private fun deleteUserRows(user: User2) =
        listOf("accounts", "sections", "magazines", "userstate").forEach { UserRowsDeleteTask(user, this, it).run(usersDb, it) }

    val feedItemFilter = FeedItemFilter(this)
    val currentUser: User2 get() = user
    val currentUserAccount: User2 get() = user
    val currentAccount: User2 get() = user
    val sectionStore: User2 get() = user
    val accountManager: User2 get() = user
    val userService: User2 get() = user
    val userState: User2 get() = user

    /** Whether the reader is a guest; only an invite's accept reads it, to start a guest afresh (a signed-in reader stays signed in). */
    @get:JvmName("isUserLoggedIn")
    val isLoggedIn: Boolean get() = user.isGuest()
    fun isLoggedIn() = user.isLoggedIn

    val isNewUser: Boolean get() = firstLaunch && !user.isSignedIn()

    /** Show the first-launch flow to a guest who has not followed anything yet on the first run. */
    fun shouldShowFirstLaunch() = firstLaunch && !user.isSignedIn() && user.followedSections.isEmpty()

    /** Signs the user out: a new guest user takes the place of the current one. */
    fun logout() {
        user.clearAll()
        resetUser()
    }

    /** Signs the user out and closes the screen that asked for it. */
    fun signOut(activity: Activity) {
        logout()
        activity.finish()
    }

    /** Signs in the user that the server answered a login with: a user of that id takes the guest's place. */
    fun loginUser(userInfo: UserInfo) {
        user = User2(udid).apply {
            userId = userInfo.userid
            privateProfile = userInfo.privateProfile
            userInfo.myServices?.forEach { addAccount(it) }
            userInfo.magazines?.forEach { saveMagazine(it) }
        }
        saveUser()
        User2.eventBus.post(UserOnlyTask(user))
        onboarding.OnboardingUtil.userChangedBus.post(onboarding.UserChangedEvent(user))
        // the user's state (muted authors and sources...) is the server's, and so are the sections that the user follows
        val signedIn = user
        flapClient.client.getUserState(null).subscribeOn(Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ state -> if (state.success && state.state != null) { signedIn.updateState(state)
                state.state.data?.tocSections?.forEach { signedIn.followSection(Section(it), false, false, null) }; saveUser() } }, {})
    }

    /** Saves the signed-in user's name, avatar, bio and username on the server; an answer without success fails. */
    fun updateAccountProfile(name: String, avatarUrl: String?, bio: String, username: String): Observable<UserInfo> =
        flapClient.client.updateAccountProfile(name, avatarUrl, bio, username, false)
            .doOnNext { if (!it.success) throw java.io.IOException(it.errormessage) }

    fun isReadOnly() = user.isReadOnly

    /** [url] with the ids of the device and the app, which the app's web pages read. */
    fun appendUrlParameters(url: String?): String? = url?.let {
        android.net.Uri.parse(it).buildUpon().appendQueryParameter("udid", udid).appendQueryParameter("tuuid", tuuid)
            .appendQueryParameter("ver", versionName()).build().toString()
    }

    fun sharedPreferences(): SharedPreferences = globalSharedPrefs
    val sharedPreferences: SharedPreferences get() = globalSharedPrefs

    fun isSignedIn() = user.isSignedIn
    fun isGuestMode() = user.isGuest()

    /** A low-RAM device runs the app, but not smoothly: the reader is warned once in a while (FirstLaunchDialogs). */
    fun isCompatibleDevice() = !(context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager).isLowRamDevice

    fun resetUser() {
        deleteUserRows(user)
        user = User2(udid)
        User2.eventBus.post(UserOnlyTask(user))
    }

    val isTablet: Boolean
        @JvmName("isTabletLayout")
        get() = context.resources.configuration.smallestScreenWidthDp >= 600
    fun isTablet() = isTablet

    /** Phones lay out a flipping section's pages one way; tablets let the user pick a density. */
    fun hasFixedDensity() = !isTablet

    fun canRotate() = isTablet || globalSharedPrefs.getBoolean("pref_key_always_allow_rotation", false)

    val homeStyle: HomeStyle get() = if (isTablet) HomeStyle.TABLET_TOC else HomeStyle.HOME_CAROUSEL

    /** Screen diagonal in inches. */
    fun getScreenSize(): Float {
        val dm = context.resources.displayMetrics
        val w = dm.widthPixels / dm.xdpi
        val h = dm.heightPixels / dm.ydpi
        return sqrt(w * w + h * h)
    }

    @get:JvmName("isBriefingPlusApp")
    val isBriefingPlus: Boolean get() = context.packageName.contains("briefing")
    fun isBriefingPlus() = isBriefingPlus

    val isSectionializer: Boolean get() = context.packageName.contains("sectionizer")

    fun isDebugBuild() = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    fun isRestrictedMode() = AppConfig.settings().restrictedMode
    fun isDisplayModeLocked() = AppConfig.settings().displayModeLocked
    fun getPushNotificationSettingTitle(setting: String): String = AppConfig.settings().pushNotificationSettingTitles[setting] ?: setting

    /** Forgets what the reader follows and every setting on this device, then starts the app afresh. */
    fun resetDataAndSettings(activity: Activity?) {
        globalSharedPrefs.edit().clear().commit()
        globalUserSharedPrefs.edit().clear().commit()
        deleteUserRows(user)
        user.clearAll()
        app.ui.SnackbarHelper.clearCache()
        app.settings2.AppRestarter.restartApp(activity ?: context)
    }
    val isBetaBuild: Boolean get() = context.packageName.endsWith(".beta")

    /** The app version of the first launch of this install. */
    val activatedVersion: String = globalSharedPrefs.getString("activated_version", null)
        ?: (context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "").also {
            globalSharedPrefs.edit().putString("activated_version", it).apply()
        }

    val appConfig: AppConfigSetting get() = AppConfig.settings()

    /** What the About screen shows of this build. */
    class BuildInfo(val gitId: String?)

    fun versionName(): String = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    fun buildId(): String = CodeUtil.getVersionCode(context).toString()
    /** The store the app was installed from ("unknown" when installed by other means). */
    fun storeId(): String = context.packageManager.getInstallerPackageName(context.packageName) ?: "unknown"
    fun buildInfo() = BuildInfo(context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData?.getString("git_id"))

    /** Where the user is: the screen entered last and the section and item shown (see [AppManager.setCurrentSection]). */
    class NavState {
        var lastSectionId: String? = null
        var lastItemId: String? = null
        var lastItemSourceUrl: String? = null
        var lastEnteredScreen: String? = null
    }

    val navState = NavState()
    val canMockHomeCarousel: Boolean get() = isDebugBuild()

    val isSubscriber: Boolean get() = user.isSubscriber
    val isNglOptOut: Boolean get() = globalUserSharedPrefs.contains("pref_key_ngl_toggle") && !globalUserSharedPrefs.getBoolean("pref_key_ngl_toggle", false)
    val isAdsDisabled: Boolean get() = !globalSharedPrefs.getBoolean("pref_key_enable_ads", true)
    fun isBrandSafetyExempt() = ConfigSettings.configSetting.getDebugUsers().contains(user.uid)

    val isForYouAvailable: Boolean get() = user.isLoggedIn
    val isInviteEnabled: Boolean get() = user.isLoggedIn
    val isMaestraEnabled: Boolean get() = user.isLoggedIn
    /** Sections scroll (QuaraVan) unless the Display mode setting says flipping; without the setting, phones scroll. */
    val isQuaraVanEnabled: Boolean get() = app.experiments.NglExperiment.nglToggle ?: !isTablet

    /** Customizing topics and telling "less like this" are kept with the user's account on the server. */
    fun isTopicCustomizationEnabled() = user.isLoggedIn
    fun isShowLessEnabled() = user.isLoggedIn
    val isTopicMutingEnabled: Boolean get() = user.isLoggedIn
    val isFollowDisabled: Boolean get() = isBriefingPlus
    val isRtl: Boolean get() = context.resources.configuration.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL
    val isLoadingPageEnabled: Boolean get() = !globalSharedPrefs.getBoolean("pref_key_reduce_data_usage", false)
    /** Custom Tabs open and close with the app's animations unless the device's transition animations are off. */
    val isCustomTabsAnimationEnabled: Boolean get() = android.provider.Settings.Global.getFloat(context.contentResolver, android.provider.Settings.Global.TRANSITION_ANIMATION_SCALE, 1f) != 0f
    fun supportsCarouselLayouts() = !isTablet
    fun shouldHidePlaceholderSummary() = isTablet

    // Typefaces
    val typeface: Typeface get() = Typeface.DEFAULT
    val hashTypeface: Typeface get() = Typeface.DEFAULT_BOLD
    val authorLineSetting: Typeface get() = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    fun getDefaultTypeface(): Typeface = typeface
    fun getEmphasisTypeface(): Typeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
    fun getTypeface(fontStyle: String?): Typeface = when (fontStyle) {
        "bold", "medium" -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        "italic" -> Typeface.create(Typeface.DEFAULT, Typeface.ITALIC)
        "bolditalic" -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC)
        "serif" -> Typeface.SERIF
        "mono" -> Typeface.MONOSPACE
        else -> typeface
    }
    /** The typeface of [fontType] ("serif", "mono"...) in [fontWeight] ("bold"...). */
    fun getTypeface(fontWeight: String?, fontType: String?): Typeface = Typeface.create(getTypeface(fontType), getTypeface(fontWeight).style)

    // Network and API clients
    private val logInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (log.isEnabled()) Log.d(Logger.tag(), "${request.method} ${request.url}")
        chain.proceed(request)
    }
    val networkManager: NetworkClient by lazy(NetworkClientProvider(logInterceptor, this))
    val network: NetworkClient get() = networkManager

    /** Whether the app is online and on a cellular network. */
    inner class ConnectionInfo {
        val isConnected: Boolean get() = networkManager.isConnected
        val isCellular: Boolean get() = reportingConnectionType == ConnectionType.MOBILE
    }

    val connectionInfo = ConnectionInfo()
    val connectivity: ConnectionInfo get() = connectionInfo
    @JvmField
    val networkTracker: NetworkTracker = NetworkTracker()
    fun getNetworkTracker() = networkTracker

    val reportingConnectionType: ConnectionType
        get() {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return ConnectionType.NONE
            return when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.MOBILE
                else -> ConnectionType.OTHER
            }
        }

    val flapClient: FlipboardApiService by lazy { FlipboardApiService() }
    val apiClient: FlipboardApiService get() = flapClient
    val api: FlipboardApiService get() = flapClient
    val services: FlipboardApiService get() = flapClient
    val appInfo: FlipboardApiService get() = flapClient
    val flapService: FlapService by lazy { FlapService(context) }
    val flap: FlapService get() = flapService

    /** The items read but not yet marked read on the server, by id; one mark-read request is out at a time. */
    private val pendingReadItems = LinkedHashMap<String, flipboard.model.FeedItem>()
    private val markReadInProgress = java.util.concurrent.atomic.AtomicBoolean(false)
    fun getPendingReadItems() = pendingReadItems
    fun getMarkReadInProgress() = markReadInProgress

    /** Marks the pending read items of [section] read on the server; [MarkReadCallback] sends those read meanwhile. */
    fun flushReadItems(section: Section?, service: String?) {
        if (pendingReadItems.isEmpty() || !markReadInProgress.compareAndSet(false, true)) return
        val items = ArrayList(pendingReadItems.values)
        flapService.markRead(user, section?.remoteId, service ?: section?.service, items, MarkReadCallback(items, this, section))
    }
    val audioController by lazy { app.playback.AudioPlaybackController(context) }
    /** The issue tracker's client (the issue report and the internal tools). */
    val jiraClientProvider by lazy { flipboard.jira.JiraClientProvider() }
    val clients: flipboard.jira.JiraClientProvider get() = jiraClientProvider
    val jiraManager: flipboard.jira.JiraClientProvider get() = jiraClientProvider

    // The device, as an issue report describes it
    val osVersion: String get() = android.os.Build.VERSION.RELEASE
    val appVersion: String get() = versionName()
    val deviceManufacturer: String get() = android.os.Build.MANUFACTURER
    val deviceModel: String get() = android.os.Build.MODEL
    val formFactor: String get() = "${context.resources.configuration.smallestScreenWidthDp}dp"
    val isBriefing: Boolean get() = isBriefingPlus

    class DeviceInfo(val appVersion: String, val deviceModel: String)

    fun getDeviceInfo() = DeviceInfo(flapClient.version, flapClient.model)

    /** Caches social activity of items and fetches what is missing. */
    val activityStore = CommentaryCache()
    val itemCache: CommentaryCache get() = activityStore

    fun fetchSocialActivity(ids: Collection<String>, onResult: (CommentaryResult) -> Unit) =
        activityStore.fetchActivityForIds(ids, onResult)

    fun fetchCommentary(ids: Collection<String>, onResult: (CommentaryResult) -> Unit) =
        activityStore.fetchActivityForIds(ids, onResult)

    // Config services ("flipboard", "twitter", ...) by id
    fun getConfigServiceForSectionID(service: String?): ConfigService? =
        AppConfig.services.firstOrNull { it.id == service }

    /** Whether the section of [remoteId] is one of an outside service that the config lists (not Flipboard's own). */
    fun isServiceSection(remoteId: String?): Boolean {
        val service = remoteId?.substringBefore('/') ?: return false
        return service != "flipboard" && getConfigServiceForSectionID(service) != null
    }

    fun getConfigService(service: String?): ConfigService =
        getConfigServiceForSectionID(service) ?: ConfigService().also {
            it.id = service
            it.name = service
        }

    fun onSectionDetached(section: Section, item: Any?) {
        if (section.isCoverStories()) return
        postToBackground { user.updateSection(section) }
    }

    // Analytics
    val analytics: com.google.firebase.analytics.FirebaseAnalytics by lazy {
        com.google.firebase.analytics.FirebaseAnalytics.getInstance(context)
    }
    val analyticsLogger get() = analytics

    // The resumed activity
    var activity: Activity? = null
        private set
    fun getCurrentActivity() = activity

    init {
        (context as? Application)?.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) {}
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {
                activity = a
                navState.lastEnteredScreen = a.javaClass.simpleName
            }
            override fun onActivityPaused(a: Activity) {
                if (activity === a) activity = null
            }
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
    }

    // Threads
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun runOnUiThread(block: () -> Unit) = runOnMainThread(block)
    fun postOnMainThread(runnable: Runnable) = mainHandler.post(runnable)

    /** The manager is set up when it is created, so it is ready from then on. */
    fun isReady() = true
    fun runWhenReady(runnable: Runnable) = runnable.run()

    /** Whether a swipe between pages runs now; the item screens ignore back presses meanwhile. */
    @Volatile
    var isSwipeInProgress = false
    fun postOnUiThread(runnable: Runnable) = mainHandler.post(runnable)
    fun post(block: () -> Unit) = mainHandler.post(block)
    fun postDelayed(delayMillis: Long, block: () -> Unit) = mainHandler.postDelayed(block, delayMillis)
    fun postDelayed(runnable: Runnable, delayMillis: Long) = mainHandler.postDelayed(runnable, delayMillis)

    /** Stops loading the section's feed (the screen that showed it is going away). */
    fun cancelSectionLoad(section: Section?, activity: Activity?) {
        section?.let { FeedItemHandler.cancelUpdate(it) }
    }
    fun runDelayed(delayMillis: Long, block: () -> Unit) = mainHandler.postDelayed(block, delayMillis)
    fun removeCallbacks(runnable: Runnable) = mainHandler.removeCallbacks(runnable)
    fun postToBackground(block: () -> Unit) = backgroundHandler.post(block)
    fun runOnBackgroundThread(block: () -> Unit) = backgroundHandler.post(block)
    fun runInBackground(runnable: Runnable) = backgroundHandler.post(runnable)

    /** "4.2.103" -> 4002103, for comparing app versions. */
    fun versionToInt(version: String?): Int =
        (version ?: "0").split(".").take(3).map { it.filter(Char::isDigit).toIntOrNull() ?: 0 }
            .let { parts -> (parts + List(3 - parts.size) { 0 }).fold(0) { acc, part -> acc * 1000 + part } }

    companion object {
        private var current: FlipboardManager? = null

        @get:JvmName("instanceValue")
        val instance: FlipboardManager
            get() = current ?: throw IllegalStateException("FlipboardManager used before CoreInitializer.initialize")

        @JvmStatic
        fun instance() = instance

        @JvmStatic
        fun getInstance() = instance

        /** Creates the singleton once, for the given context's application. */
        @JvmStatic
        @Synchronized
        fun initialize(context: Context): FlipboardManager =
            current ?: FlipboardManager(context.applicationContext ?: context).also { current = it }
    }
}
