/*
 * Wraps one lazily built Retrofit ContentApi and exposes Rx operations for boards, search, short
 * links, commentary, likes, user state and image upload. Each call through the client passes
 * HeaderInterceptor, which adds version, device, locale, screen and app query parameters and a
 * user agent. It then passes an interceptor that fails any response lacking the server headers,
 * and, when the config flag is on, ResetInterceptor, which peeks at bodies for a reset-user
 * signal. Most methods move the call to the IO scheduler and post-process with map, filter or
 * doOnNext, several writing results back into Section metadata, FeedItems, a Bundle or
 * preferences.
 */
package flipboard.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.collection.ArrayMap
import androidx.exifinterface.media.ExifInterface
import core.R
import dialogs.AlertDialogFragment
import app.experiments.NglExperiment
import flipboard.activities.FlipboardActivity
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.CommunityListResult
import flipboard.model.FeedItem
import flipboard.model.FeedItemStream
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.Magazine
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.UserCommsItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLMultipleLinkResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.toolbox.usage.UsageEvent
import app.ui.ImageManager
import app.ui.SnackbarHelper
import helper.UploadableImage
import util.logNonFatal
import util.logToServer
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.schedulers.Schedulers
import json.FlipmagVariables
import json.readAll
import app.settings.LocaleManager
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.FlattenIterable
import app.usage.UsageTracker2
import util.DisplayUtils
import util.HttpUtil
import util.StringFormatter
import util.asObservable
import util.hasElements
import util.observeComputation
import util.observeIo
import util.observeMain
import util.subscribeComputation
import util.subscribeIo
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class FlipboardApiService {

    /**
     * Returns a new bitmap rotated by angle degrees; for 90 or 270 the output's width and height
     * are swapped, and the true flag asks for filtered sampling.
     */
    private fun rotateBitmap(bitmap: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Computed once per instance. The startsWith test is case-sensitive: manufacturer "acme" with
     * model "acme X1" gives capitalizeString("acme X1"), while model "X1" gives "acme X1"
     * unchanged.
     */
    val device: String by lazy {
        val model = Build.MANUFACTURER
        var product = Build.MODEL
        if (product.startsWith(model)) {
            StringFormatter.capitalizeString(product)
        } else {
            product = model + " " + product
            product
        }
    }
    /**
     * The bare model, without the manufacturer prefixing that device applies.
     */
    val model: String by lazy { Build.MODEL }
    /**
     * Formats a fixed version name, a fixed build number and the installed version code read
     * through CodeUtil; FlipboardManager.instance must be ready on first read, which is the first
     * request through HeaderInterceptor.
     */
    val version: String by lazy {
        val context = FlipboardManager.instance.applicationContext
        val d = CodeUtil.getVersionCode(context)
        StringFormatter.format("%s build %s (%d)", "5.3.21", 0x13e27f, d)
    }
    /**
     * Both clients below add these same instances, so they share one header and one reset
     * behaviour.
     */
    private val headerInterceptor = HeaderInterceptor()
    private val resetInterceptor = ResetInterceptor()
    /**
     * Runs after the rest of the chain has produced a response and passes it on only if either
     * server header is present; otherwise the request fails with this exception instead of handing
     * an unrelated page to the caller.
     */
    private val userStateInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val mainResponse = chain.proceed(chain.request())
            if (mainResponse.header("X-Flipboard-Server") != null || mainResponse.header("x-amz-meta-flipboard") != null) {
                return mainResponse
            }

            throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
        }
    }
    /**
     * Derived with newBuilder from the shared network client, so it keeps that client's settings;
     * it gets the header and server-header interceptors but never the reset one.
     */
    val httpClient: OkHttpClient by lazy {
        val b = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        b.interceptors().add(headerInterceptor)
        b.interceptors().add(userStateInterceptor)
        b.build()
    }
    /**
     * The ContentApi behind every method in this class. The reset interceptor is added only if the
     * flag is true at first access, because lazy evaluates once, so later flag changes have no
     * effect.
     */
    val client: ContentApi by lazy {
        val b = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        b.interceptors().add(headerInterceptor)
        b.interceptors().add(userStateInterceptor)
        if (AppConfig.instance.enableResetUserInterceptor) {
            b.interceptors().add(resetInterceptor)
        }
        configureRetrofitBuilder(b.build()).build().create(ContentApi::class.java)
    }

    /**
     * Retrofit rejects a base URL with a path that does not end in "/", so a base such as
     * ".../api" is turned into ".../api/". The RxJava 3 adapter lets ContentApi methods return
     * Observable or Single, and the Gson converter uses the app's shared Gson.
     */
    private fun configureRetrofitBuilder(httpClient: OkHttpClient): Retrofit.Builder
    {
        val b = Retrofit.Builder()
        b.addCallAdapterFactory(RxJava3CallAdapterFactory.create())
        b.client(httpClient)
        val baseUrl = FlapBaseUrlManager.baseUrl
        b.baseUrl(if (baseUrl.endsWith("/")) baseUrl else "${baseUrl}/")
        b.addConverterFactory(GsonConverterFactory.create(FlipmagVariables.getGson()))
        return b
    }

    // Adds the common query parameters and the Flipboard user agent to every request
    private inner class HeaderInterceptor : Interceptor
    {
        // setQueryParameter replaces any existing value, so ver, device, locale_cg, screensize and
        // app always override the caller's. locale and lang are set only when the request lacks
        // them, so a caller can pass its own. screensize has one decimal, e.g. 5.47 becomes "5.5".
        override fun intercept(chain: Interceptor.Chain): Response
        {
            val url = chain.request().url
            val flipboardManager = FlipboardManager.instance
            val product = if (flipboardManager.isBriefingPlus()) "briefingplus" else "flipboard"
            val urlBuilder = url.newBuilder()
            urlBuilder.setQueryParameter("ver", version)
            urlBuilder.setQueryParameter("device", device)
            if (url.queryParameter("locale") == null)
            {
                urlBuilder.setQueryParameter("locale", LocaleManager.getCurrentLocale())
            }
            if (url.queryParameter("lang") == null)
            {
                urlBuilder.setQueryParameter("lang", Locale.getDefault().language)
            }
            urlBuilder.setQueryParameter("locale_cg", ContentGuideStore.locale)
            urlBuilder.setQueryParameter("screensize", StringFormatter.format("%.1f", flipboardManager.getScreenSize()))
            urlBuilder.setQueryParameter("app", product)
            // Without the experiment no variant parameter is sent at all.
            if (NglExperiment.isNglEnabled)
                urlBuilder.setQueryParameter("variant", "ngl")
            val newUrl = urlBuilder.build()
            val requestBuilder = chain.request().newBuilder().url(newUrl)
            val defaultUserAgentString = DisplayUtils.userAgentInfo(flipboardManager.appContext).first
            // The User-Agent header is replaced only when a default agent string is available;
            // otherwise the request keeps whatever agent the chain gives it.
            if (defaultUserAgentString != null)
                requestBuilder.header("User-Agent", SnackbarHelper.formatFlipboardAndroidUserAgent(defaultUserAgentString))
            return chain.proceed(requestBuilder.build())
        }
    }

    /**
     * peekBody copies at most 5000 bytes without consuming the body, so the caller still reads the
     * full response; a longer body yields a truncated copy whose parsing may fail.
     */
    private inner class ResetInterceptor : Interceptor
    {
        override fun intercept(chain: Interceptor.Chain): Response
        {
            val response = chain.proceed(chain.request())
            // A response without a body has nothing to check.
            if (response.body != null)
                try
                {
                    checkResetUser(response.peekBody(5000L))
                }
                // A failed check never fails the request
                catch (e: Exception) { }
            return response
        }
    }

    /**
     * Reads only the first object of the streamed JSON as a ResetUserResponse; if it reports a
     * reset, the current user is reset while the original response still goes to the caller.
     */
    private fun checkResetUser(responseBody: ResponseBody) {
        val flipIter = FlipmagVariables.fromJsonStreamingGson(responseBody.byteStream(), ResetUserResponse::class.java)
        if (flipIter.hasNext() && flipIter.next().isResetUser()) {
            FlipboardManager.instance.resetUser()
        }

        flipIter.close()
    }

    /** The same [ContentApi] under the names that its callers use. */
    val contentApi: ContentApi get() = client
    val api: ContentApi get() = client
    val boardClient: ContentApi get() = client
    val reporter: ContentApi get() = client
    val activity: ContentApi get() = client
    val accountApi: ContentApi get() = client
    val userApi: ContentApi get() = client

    /**
     * These three names all run fetchBoardInfo, so each one also rewrites the section's rootTopic
     * and saves it.
     */
    fun getBoard(section: Section): Observable<BoardsResponse> = fetchBoardInfo(section)

    fun updateBoardInfo(section: Section): Observable<BoardsResponse> = fetchBoardInfo(section)

    fun getBoardsForSection(section: Section): Observable<BoardsResponse> = fetchBoardInfo(section)

    /**
     * The forwarding methods below add nothing, so threading, errors and side effects are those of
     * the target methods.
     */
    fun getBoards(): Observable<BoardsResponse> = fetchAllBoards()

    fun getForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> = fetchForYouRecommendations(topicCount, magazineCount)

    fun searchForYou(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> = searchTopicsAndMagazines(searchQuery, resultCount)

    fun searchSections(searchQuery: String, searchType: String): Observable<SectionSearchResponse> = searchSectionsByType(searchQuery, searchType)

    fun getUserComm(userCommsId: String): Observable<UserCommsItem> = getUserCommsById(userCommsId)

    /**
     * No moreStoriesSectionLink means an empty stream and no request. Only group modules with
     * child items survive the filter. Because delayer is subscribed once per surviving item, a
     * delayer that emits twice emits each item twice, and one that never emits holds every item
     * back.
     */
    fun fetchRelatedStories(item: FeedItem, delayer: Observable<*>): Observable<FeedItem> {
        val moreStoriesLink = item.moreStoriesSectionLink
        if (moreStoriesLink == null) {
            return Observable.empty()
        } else {
            return client.fetchUpdatedFeed(moreStoriesLink.remoteid)
                .subscribeIo()
                .flatMap { body ->
                    Observable.fromIterable(FlipmagVariables.fromJsonStreaming(body.byteStream(), FeedItem::class.java).readAll())
                }
                .filter { module -> module.isGroup() && module.items.hasElements() }
                // Each related item is emitted once the delayer emits
                .flatMap { relatedStoriesItem -> delayer.map { relatedStoriesItem } }
        }
    }

    /**
     * Limits go into the feed path, e.g. topicCount 5 and magazineCount 3 give
     * "...magazineMoreFollow.limit=3:topicMoreFollow.limit=5". No scheduler is applied, so the
     * caller chooses the thread.
     */
    fun fetchForYouRecommendations(topicCount: Int, magazineCount: Int): Observable<FeedItemStream> {
        val url = "auth/flipboard/maestra/PersonalizeForYouRec:magazineMoreFollow.limit=" + magazineCount + ":topicMoreFollow.limit=" + topicCount
        return client.updateFeedFlushCache(url)
    }

    /**
     * The response passes through unchanged; the loop only has side effects, running on whatever
     * thread delivers the response, since no scheduler is set here.
     */
    fun fetchAllBoards(): Observable<BoardsResponse> {
        return client.allBoards
            .doOnNext { boardsResponse ->
                for (boardSection in boardsResponse.results) {
                    if (boardSection.remoteid.isNotEmpty()) {
                        // A board needs both a non-empty remoteid and boardId to get a local
                        // section; any other board is logged with its JSON and skipped without
                        // ending the stream.
                        if (!boardSection.boardId.isNullOrEmpty()) {
                            val section = FlipboardManager.instance.user.getSectionFor(boardSection.remoteid, boardSection.feedType, boardSection.title, boardSection.service, null, false)
                            // The same fallback is written by fetchBoardInfo when the board has no
                            // root topic.
                            section.meta.rootTopic = boardSection.rootTopic?.remoteid ?: "no_root_topic-bag_board"
                            section.saveChanges()
                        } else {
                            logNonFatal(IllegalStateException("board remoteid or boardId should not be null or empty"), FlipmagVariables.toJson(boardSection))
                        }
                    } else {
                        logNonFatal(IllegalStateException("board remoteid or boardId should not be null or empty"), FlipmagVariables.toJson(boardSection))
                    }
                }
            }
    }

    /**
     * After 10 seconds with no response the stream fails; ignoreTimeoutForLengthen only logs that
     * timeout, and the error still reaches the subscriber.
     */
    fun lengthenUrl(url: String): Observable<LengthenURLResponse> {
        return client.lengthenUrl(url).subscribeIo().timeout(10, TimeUnit.SECONDS).doOnError(::ignoreTimeoutForLengthen)
    }

    /**
     * The Call is created on the caller's thread but executed synchronously inside map on the IO
     * scheduler. The stored ETag and Last-Modified make the request conditional, and the raw
     * retrofit Response is returned, so the caller must read its status code. Throwing in doOnNext
     * turns a response without either server header into an error.
     */
    fun downloadFile(fileName: String, storedETag: String?, storedLastModified: String?): Observable<retrofit2.Response<ResponseBody>> {
        return Observable.just(client.getStaticFile(fileName, storedETag, storedLastModified, null, null))
            .subscribeIo()
            .map(::proceedCall)
            .doOnNext { response ->
                if (!response.headers().names().contains("X-Flipboard-Server") && !response.headers().names().contains("x-amz-meta-flipboard")) {
                    throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                }
            }
    }

    /**
     * Passes a null result count and keeps only categories that hold at least one item.
     */
    fun searchSections(searchQuery: String): Observable<List<SearchResultCategory>> {
        return client.searchSectionResults(searchQuery, null).subscribeIo().map { stream ->
            stream.stream?.filter { it.searchResultItems.hasElements() }
        }
    }

    /**
     * Keeps only topic and magazine categories in their original order; a stream of topic, profile
     * and magazine categories yields topic and magazine.
     */
    fun searchTopicsAndMagazines(searchQuery: String, resultCount: Int): Observable<List<SearchResultCategory>> {
        return client.searchSectionResults(searchQuery, resultCount).subscribeIo().map { searchResultStream ->
            searchResultStream.stream.filter {
                it.category == SearchResultItem.FEED_TYPE_TOPIC || it.category == SearchResultItem.FEED_TYPE_MAGAZINE
            }
        }
    }

    /**
     * One HTTP body can hold several SectionSearchResponse objects; all are read, flattened into
     * separate emissions and dropped when their item list is null or empty, so one call gives zero
     * or more emissions.
     */
    fun searchSectionsByType(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        return client.searchSectionsMedium(searchQuery, searchType)
            .subscribeIo()
            .map { body -> FlipmagVariables.fromJsonStreaming(body.byteStream(), SectionSearchResponse::class.java).readAll() }
            .flatMap(FlattenIterable())
            .filter { response -> response?.searchResultItems != null && !response.searchResultItems.isEmpty() }
    }

    /**
     * Like searchSections(query) but through the type-specific endpoint, also dropping categories
     * whose item list is null.
     */
    fun searchSectionsSeeMore(searchQuery: String, searchType: String): Observable<List<SearchResultCategory>> {
        return client.searchSections(searchQuery, searchType).subscribeIo().map { stream ->
            stream.stream?.filter { it.searchResultItems != null && it.searchResultItems.isNotEmpty() }
        }
    }

    /**
     * All streamed items are flattened, filtered by hasCategory and collected back into one list,
     * so the Single emits an empty list when nothing qualifies.
     */
    fun searchFullSections(searchQuery: String): Single<List<SearchResultItem>> {
        return client.searchSectionsByQuery(searchQuery)
            .subscribeIo()
            .map { body -> FlipmagVariables.fromJsonStreaming(body.byteStream(), SearchResultItem::class.java).readAll() }
            .flatMap(FlattenIterable())
            .filter(::hasCategory)
            .toList()
    }

    /**
     * A null item gives null for both fields, which counts as blank, so null items are rejected
     * along with items missing either value.
     */
    private fun hasCategory(item: SearchResultItem?): Boolean {
        return !item?.categoryList.isNullOrBlank() && !item?.categoryTitle.isNullOrBlank()
    }

    /**
     * The Pair is (result, permalink). An unsuccessful response becomes a RuntimeException
     * carrying the server message. The dialog appears on the main thread because doOnError sits
     * after observeMain, and the error still reaches the subscriber. Emissions stop with the
     * activity's lifecycle.
     */
    fun createSectionLink(activity: FlipboardActivity, sectionId: String, title: String?, imageUrl: String?, invite: Boolean, rootTopicId: String?): Observable<Pair<String, String>> {
        var inviteType: String? = null
        // Only an invite sends an invite type; otherwise null is passed.
        if (invite) inviteType = "inviteToContribute"
        return client.shortenSection(sectionId, title, imageUrl, inviteType, rootTopicId)
            .subscribeIo()
            .map { response ->
                if (!response.success) {
                    throw RuntimeException(response.errormessage)
                }
                Pair(response.result, response.permalink)
            }
            .observeMain()
            .doOnError {
                val dialog = AlertDialogFragment()
                dialog.setTitleRes(R.string.error_title)
                dialog.setMessageRes(R.string.error_message)
                dialog.show(activity.supportFragmentManager, "error")
            }
            .compose(activity.lifecycleProvider.bindToLifecycle<Pair<String, String>>())
    }

    /**
     * A logged-out user gets an empty list at once with no request; otherwise a null communities
     * field also becomes an empty list through extractCommunities.
     */
    fun fetchCommunities(): Observable<List<Magazine>> {
        val instance = FlipboardManager.instance
        val user = instance.user
        if (!user.isLoggedOut) {
            return client.getCommunityMembers(user.uid).subscribeIo().map(::extractCommunities)
        } else {
            return Observable.just(emptyList())
        }
    }

    /**
     * Only timeouts are logged; other errors pass through silently. On success the short link is
     * written into args on the IO thread before results move to the main thread, so args is
     * changed even if the lifecycle binding later drops the emission.
     */
    fun shortenUrl(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLResponse> {
        return client.shortenUrl(url, itemId)
            .subscribeIo()
            .timeout(10, TimeUnit.SECONDS)
            .doOnError { e ->
                if (e is TimeoutException) {
                    logToServer(e)
                }
            }
            .doOnNext { response ->
                if (response.success && args != null) {
                    args.putString("flipboard.extra.reference.link", response.result)
                }
            }
            .observeMain()
            .compose(activity.lifecycleProvider.bindToLifecycle<ShortenURLResponse>())
    }

    /**
     * Makes two requests, one without and one with itemId, and zip pairs them in that order, plain
     * link first. Both write into args, so the later response's link is the one left there. If
     * either request fails, the zipped stream fails.
     */
    fun shortenUrlBothLinks(activity: FlipboardActivity, args: Bundle?, url: String, itemId: String?): Observable<ShortenURLMultipleLinkResponse> {
        return Observable.zip(shortenUrl(activity, args, url, null), shortenUrl(activity, args, url, itemId),
            BiFunction<ShortenURLResponse, ShortenURLResponse, ShortenURLMultipleLinkResponse> { result1, result2 ->
                ShortenURLMultipleLinkResponse(result1.result, result2.result)
            })
    }

    private fun extractCommunities(communityListResult: CommunityListResult): List<Magazine> {
        return communityListResult.communities ?: emptyList()
    }

    /**
     * Empty input returns an empty list with no request. Otherwise activity ids of each item and
     * its cross-posts are gathered, mapped to their FeedItem so each result can be written back
     * with setNewCommentary on the IO thread. A duplicate id is sent twice and maps to the last
     * item seen; results with an unknown id are still returned but update nothing.
     */
    fun fetchCommentary(vararg items: FeedItem): Single<List<CommentaryResult.Item>> {
        if (items.isEmpty()) {
            return Single.just(emptyList())
        }

        val socialIdMap = ArrayMap<String, FeedItem>()
        val activityIds = ArrayList<String>()

        for (item in items) {
            val mainId = item.itemActivityId
            if (mainId != null) {
                socialIdMap[mainId] = item
                activityIds.add(mainId)
            }

            val crossItems = item.crossPosts
            if (crossItems != null) {
                for (crossItem in crossItems) {
                    val crossId = crossItem.itemActivityId
                    if (crossId != null) {
                        socialIdMap[crossId] = crossItem
                        activityIds.add(crossId)
                    }
                }
            }
        }

        return client.getCommentary(activityIds, true)
            .subscribeIo()
            .filter { result -> result != null && result.items != null && result.items.isNotEmpty() }
            .flatMap { result -> Observable.fromIterable(result.items) }
            .doOnNext { item ->
                val feedItem = socialIdMap[item.id]
                if (feedItem != null) {
                    feedItem.setNewCommentary(item, true)
                }
            }
            .toList()
    }

    /**
     * Reports under the section id the item provides and falls back to the given section's remote
     * id.
     */
    fun flagComment(section: Section, item: FeedItem, commentId: String, commentAuthorId: String, type: String): Observable<FlipboardBaseResponse> {
        return client.flagItem(item.getFeedItemSocialId(), item.getSectionIdToReportWhenFlagged() ?: section.getRemoteId(), item.getSourceURL(), type, commentId, commentAuthorId).subscribeIo()
    }

    /**
     * The like state changes optimistically when this method is called, before any subscription,
     * and doOnError restores it. An unsuccessful result or any code other than 200 becomes an
     * IOException, as does a throw anywhere in the tracking below, so each of those also reverts
     * the like.
     */
    fun updateItemLike(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, navFrom: String, isPromotedItem: Boolean, filter: UsageEvent.Filter?): Observable<FlapObjectResult<Any>> {
        itemForLikes.setLiked(shouldLike)
        val request = if (shouldLike) client.likeItem(flipboardSocialId) else client.unlikeItem(flipboardSocialId)
        return request
            .subscribeIo()
            .doOnNext { result ->
                if (!result.success || result.code != 200) {
                    throw IOException(result.errormessage)
                }
                // The promoted flag is set only when liking, and the ad metric only when liking an
                // item with ad values; unlikes record neither.
                val event = UsageTracker2.createItemEvent(UsageEvent.EventCategory.item,
                    if (shouldLike) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                    section, contentItem, itemForLikes.service)
                if (contentItem.isSection()) {
                    event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                }
                if (shouldLike && isPromotedItem) {
                    event.set(UsageEvent.CommonEventData.promoted, true)
                }
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                if (filter != null) {
                    event.set(UsageEvent.CommonEventData.filter, filter)
                }
                event.submit(true)
                val adMetricValues = contentItem.adMetricValues
                if (shouldLike && adMetricValues != null) {
                    AdTracker.trackMetric(adMetricValues.like, contentItem.flintAd, true, false)
                }
                // Adjusts the locally kept like count only after the server accepted the change.
                FlipboardManager.instance.user.onLikeChanged(shouldLike)
            }
            .doOnError { itemForLikes.setLiked(!shouldLike) }
    }

    /**
     * Builds a form body "data=<url-encoded JSON>" on the computation scheduler and sends it on
     * IO. The revision string is parsed to an Int, so "12" sends 12 while a null or non-numeric
     * revision sends null.
     */
    fun saveUserState(newState: UserState): Observable<UserState> {
        return Observable.just(newState).subscribeComputation().flatMap { state ->
            val mediaType = "application/x-www-form-urlencoded;charset=UTF-8".toMediaTypeOrNull()
            val body = "data=" + HttpUtil.urlEncode(FlipmagVariables.toJson(state.state.data))
            val requestBody = body.toByteArray().toRequestBody(mediaType)
            client.putUserState(state.userid, state.revision?.toIntOrNull(), requestBody).subscribeOn(Schedulers.io())
        }
    }

    /**
     * Only valid items are searched; when none has the requested id, first throws
     * NoSuchElementException, which is logged to the server and still reaches the subscriber.
     */
    fun getUserCommsById(userCommsId: String): Observable<UserCommsItem> {
        return client.getEduUsersById(userCommsId).subscribeIo().map { response ->
            response.results.filter { it.isValid() }.first { userComm ->
                userComm.getId() == userCommsId
            }
        }.doOnError { exception ->
            logToServer(exception)
        }
    }

    /**
     * Logs only timeouts and leaves other errors unlogged; it never suppresses the error.
     */
    private fun ignoreTimeoutForLengthen(error: Throwable) {
        if (error is TimeoutException) {
            logToServer(error)
        }
    }

    /**
     * Uses the first board in the response; an empty results list makes first throw and ends the
     * stream with an error before any metadata is written. No scheduler is applied here.
     */
    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {
        return client.getBoardInfo(section.boardId).doOnNext { boardsResponse ->
            val boardSection = boardsResponse.results.first()
            section.meta.rootTopic = boardSection.rootTopic?.remoteid ?: "no_root_topic-bag_board"
            section.saveChanges()
        }
    }

    /**
     * Blocks until the response arrives, so it must run off the main thread, as downloadFile
     * ensures; a retrofit Call can be executed only once.
     */
    @kotlin.jvm.Throws(IOException::class)
    private fun proceedCall(call: Call<ResponseBody>): retrofit2.Response<ResponseBody> {
        return call.execute()
    }

    fun uploadImage(imageToUpload: UploadableImage): Observable<FlapObjectResult<String>> {
        return Observable.just(imageToUpload).subscribeIo().flatMap { image ->
            val imageFile = File(image.filePath)
            val uploadImageFilePath = imageFile.absolutePath

            // File Check
            val options = BitmapFactory.Options()
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels; a
            // missing or undecodable file leaves them at zero or below, which the check below
            // rejects.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(uploadImageFilePath, options)
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight
            if (!imageFile.exists() || imageWidth <= 0 || imageHeight <= 0) {
                throw IllegalArgumentException("Image file was invalid: exists=" + imageFile.exists() + ", size = " + imageWidth + " x " + imageHeight)
            }

            val imageType = HttpUtil.getMimeType(imageFile)

            // Unknown MIME types fall back to JPEG; the original file bytes are sent unchanged,
            // with the decoded dimensions and the image's file name.
            val imageBody = imageFile.asRequestBody((imageType ?: "image/jpeg").toMediaTypeOrNull())
            client.getImageUrl(imageWidth, imageHeight, image.fileName, imageBody)
        }
    }

    /**
     * Returns (uploaded image URL, bitmap as uploaded). The bitmap is requested at most
     * maxDimension on each side, a URL is reserved for it, and the reserved value is passed as the
     * file name argument of getImageUrl. An unsuccessful reservation or a null upload result
     * becomes a RuntimeException with the server message.
     */
    fun loadAndCompressImage(context: Context, imageUri: Uri, imageAbsolutePath: String?, maxDimension: Int): Observable<Pair<String, Bitmap>> {
        return ImageManager.create(context)
            .asBitmap()
            .load(imageUri.toString())
            .override(maxDimension, maxDimension)
            .asObservable()
            .flatMap { bitmap ->
                client.reserveUrl().map { result ->
                    if (!result.success) {
                        throw RuntimeException(result.errormessage)
                    }
                    result.result to bitmap
                }
            }
            .observeComputation()
            .map { result ->
                var theBitmap: Bitmap = result.second
                //Rotate the image if necessary
                if (imageAbsolutePath != null) {
                    val ei = ExifInterface(imageAbsolutePath)
                    val orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        theBitmap = rotateBitmap(theBitmap, 180f)
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        theBitmap = rotateBitmap(theBitmap, 90f)
                    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        theBitmap = rotateBitmap(theBitmap, 270f)
                    }
                }

                //Compress the image data
                val byteArrayOutputStream = ByteArrayOutputStream()
                // Quality 100 keeps the most detail at the cost of size, and the upload below
                // declares the bytes as image/jpeg to match.
                theBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                val compressedImage = byteArrayOutputStream.toByteArray()

                Triple(result.first, theBitmap, compressedImage)
            }
            .observeIo()
            .flatMap { img ->
                val imageBody = img.third.toRequestBody("image/jpeg".toMediaTypeOrNull())
                client.getImageUrl(img.second.width, img.second.height, img.first, imageBody)
                    .map { result ->
                        val uploadedImage = result.result ?: throw RuntimeException(result.errormessage)
                        uploadedImage to img.second
                    }
            }
    }

}

/** Keeps the user's like count shown on the profile ("local_like_count") in step with a like or unlike. */
private fun User2.onLikeChanged(liked: Boolean) {
    val prefs = AppPreferences.global()
    // An unlike at a stored count of 0 computes -1, which maxOf clamps back to 0; apply saves the
    // value in the background.
    val count = prefs.getInt("local_like_count", 0) + if (liked) 1 else -1
    prefs.edit().putInt("local_like_count", maxOf(0, count)).apply()
}
