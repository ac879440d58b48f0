package flipboard.jira

import flipboard.jira.model.Issue
import flipboard.jira.model.IssueResponse
import flipboard.jira.model.SelectedSection
import flipboard.jira.model.User
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/** The issue tracker's REST API (Jira v2) as the issue report and the internal tools call it. */
interface JiraApi {
    @GET("rest/api/2/user/search")
    fun searchUsers(@Query("query") query: String): Observable<List<User>>

    @POST("rest/api/2/issue")
    fun createIssue(@Body issue: Issue): Observable<IssueResponse>

    /** Attaches the app's state to issue [key], a file each. */
    @Multipart
    @Headers("X-Atlassian-Token: no-check")
    @POST("rest/api/2/issue/{key}/attachments")
    fun uploadAttachments(
        @Path("key") key: String,
        @Part("file\"; filename=\"config.json") config: RequestBody?,
        @Part("file\"; filename=\"selectedSection.json") section: RequestBody?,
        @Part("file\"; filename=\"itemsOnPage.json") itemsOnPage: RequestBody?,
        @Part("file\"; filename=\"userState.json") userState: RequestBody?,
        @Part("file\"; filename=\"globalPrefs.json") globalPrefs: RequestBody?,
        @Part("file\"; filename=\"userPrefs.json") userPrefs: RequestBody?,
        @Part("file\"; filename=\"favorites.json") favorites: RequestBody?,
        @Part("file\"; filename=\"requestLog.json") requestLog: RequestBody?,
        @Part("file\"; filename=\"adRequestLog.json") adRequestLog: RequestBody?,
        @Part("file\"; filename=\"screenshot.png") screenshot: RequestBody?,
        @Part("file\"; filename=\"log.txt") log: RequestBody?,
        @Part("file\"; filename=\"network.json") network: RequestBody?,
        @Part("file\"; filename=\"appConfig.json") appConfig: RequestBody?,
        @Part("file\"; filename=\"sessionLog.txt") sessionLog: RequestBody?
    ): Completable

    /** The issue [key] with its fields and attachments. */
    @GET("rest/api/2/issue/{key}")
    suspend fun fetchIssue(@Path("key") key: String): Issue

    /** A selected-section attachment, by the url that the issue names. */
    @GET
    suspend fun getIssue(@Url url: String): SelectedSection
}
