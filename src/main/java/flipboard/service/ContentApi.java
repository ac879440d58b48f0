/*
 * Declares the HTTP endpoints of the content service as a Retrofit interface, so a Retrofit
 * instance built elsewhere turns each method call into a request against its base URL. Most
 * methods return an RxJava Observable that sends the request when subscribed and emits one
 * converted body, failing with an error on a non-2xx status. The methods returning Call or
 * Response keep the status and headers for the caller. Query, form, header and multipart values
 * come from the annotated parameters, while fixed query keys are written into the paths. The
 * default method acceptInvite adds a success check on top of acceptContributorInvite.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AcceptInviteResponse;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import io.reactivex.rxjava3.core.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.POST;
import retrofit2.http.Body;

public interface ContentApi {

    /**
     * This overload sends only the sections key and no ngl key at all. That is a different request
     * from passing false to the overload below, which sends ngl=false.
     */
    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> fetchUpdatedFeed(@Query("sections") String sections);

    @GET("v1/users/updateFeed/{uid}")
    Observable<ResponseBody> fetchUpdatedFeed(@Query("sections") String sections, @Query("ngl") boolean ngl);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

    @GET("v1/curator/contributorMagazines/{uid}")
    Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

    @GET("v1/curator/magazines/{uid}")
    Observable<MagazineListResult> getMagazines(@Query("ownerid") String ownerId);

    @GET("v1/curator/acceptContributorInvite/{uid}")
    Observable<AcceptInviteResponse> acceptContributorInvite(@Query("target") String target, @Query("inviteToken") String inviteToken);

    /**
     * Returns a Call, so nothing is sent until the caller runs execute or enqueue. A null
     * If-None-Match or If-Modified-Since header is dropped, which makes the request unconditional.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale);

    /**
     * Because the body is wrapped in Response, a non-2xx status such as 304 Not Modified arrives
     * as a value rather than an error, and headers such as ETag stay readable. The map entries are
     * appended as extra query keys after the fixed ones. A null key or value in the map fails the
     * request.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileWithHeaders(@Path("fileName") String fileName, @Header("If-None-Match") String ifNoneMatch, @Header("If-Modified-Since") String ifModifiedSince, @Query("lang") String lang, @Query("locale") String locale, @QueryMap Map<String, Object> queryParams);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String section);

    /**
     * The fixed filter=experts stays in the query string and the annotated values are appended
     * after it. For example, limit 20 with pageKey null yields
     * ?filter=experts&target=...&limit=20, with no pageKey key.
     */
    @GET("v1/community/members/{uid}?filter=experts")
    Observable<ContributorsResponse> getExpertMembers(@Query("target") String path, @Query("limit") int limit, @Query("pageKey") String pageKey);

    @GET("v1/community/members/{uid}")
    Observable<ContributorsResponse> getCommunityMembersPage(@Query("target") String path, @Query("limit") int limit, @Query("pageKey") String pagekey);

    /**
     * These headers only declare a deflate-compressed form body, and nothing in this interface
     * compresses it, so body must already hold deflated bytes. userid is always sent, while a null
     * revision omits that key.
     */
    @Headers({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @POST("v1/social/putState/{uid}?type=user")
    Observable<UserState> putUserState(@Query("userid") long userId, @Query("revision") Integer revision, @Body RequestBody body);

    @GET("v1/social/vote/{uid}")
    Observable<FlapObjectResult> voteItem(@Query("oid") String oid, @Query("vote") String vote);

    /**
     * Returns the raw, unconverted body, which the subscriber must read and close. The two methods
     * below add nostream=true to the same path and receive a parsed SearchResultStream instead.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2")
    Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String seeMore);

    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSections(@Query("q") String query, @Query("see_more") String seeMore);

    /**
     * Sends the same fixed keys as searchSections but adds aggregate_result_count instead of
     * see_more. A null count leaves that key out.
     */
    @GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    Observable<SearchResultStream> searchSectionResults(@Query("q") String query, @Query("aggregate_result_count") Integer aggregateResultCount);

    @GET("v1/social/sectionSearch/{uid}")
    Observable<ResponseBody> searchSectionsByQuery(@Query("q") String query);

    /**
     * Every updateBoard GET below is the same request shape and differs only in which edit keys it
     * fills. version is an int and is always sent, so addSectionToBoard("b1", "s1", 3) yields
     * boardId=b1&addSection=s1&version=3.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addSectionToBoard(@Query("boardId") String boardId, @Query("addSection") String section, @Query("version") int version);

    /**
     * Each list element becomes its own addMagazines key, so [m1, m2] yields
     * addMagazines=m1&addMagazines=m2. An empty list adds no such key.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardMagazines(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazines, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardExclusion(@Query("boardId") String boardId, @Query("addExclusion") String exclusion, @Query("version") int version);

    /**
     * Both lists expand to repeated keys, so one request can add and remove sections together. A
     * null list leaves that side out entirely.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    /**
     * A null ranking is omitted, so this can change exclusions without touching ranking. The
     * updateBoard overload with the same parameter list sends an identical request.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSection(@Query("boardId") String boardId, @Query("removeSection") String section, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSectionsWithExclusion(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSections, @Query("addExclusion") List<String> addExclusions, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    @GET("v1/flipboard/checkUsername/{uid}")
    Observable<CheckUsernameResponse> checkUsername(@Query("username") String username);

    @GET("v1/flipboard/checkEmail/{uid}")
    Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

    /**
     * Sends its values in the URL of a GET. createBoard below sends title, description and
     * sections as form fields in a POST body to the same path.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoardByTopic(@Query("title") String title, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> sections);

    @GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    Observable<RecommendedBoards> getRecommendedBoards();

    @GET("v1/packages/listPackages/{uid}")
    Observable<ListStoryboardsResponse> listPackages();

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoards();

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardsByIds(@Query("boardIds") String boardIds);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> getCustomizeBoard(@Query("topicId") String topicId);

    @FormUrlEncoded
    @POST("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> createBoard(@Field("title") String title, @Field("description") String description, @Field("addSection") List<String> sections);

    /**
     * Each board id becomes its own boardId key, so several boards go in one request.
     */
    @GET("v1/flipboard/deleteBoards/{uid}")
    Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

    @GET("v1/social/flagItem/{uid}?type=reportUser")
    Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String fuid, @Query("section") String section);

    /**
     * The body is serialized by the converter registered on the Retrofit instance. needsSignedUrl
     * is primitive and always sent. reportAd below issues the identical request.
     */
    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> flagAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper body);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagSection(@Query("section") String section, @Query("type") String type);

    /**
     * Shares its path with flagSection, flagItemWithType, reportOffTopic and reportItem, which
     * send fewer keys. A null commentId or fuid is simply left out.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type, @Query("commentid") String commentId, @Query("fuid") String fuid);

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> flagItemWithType(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    /**
     * Posts the same four form fields as loginWithSso, but to the connect path instead of the
     * login path.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connectWithSSOWithToken/{uid}")
    Observable<UserInfo> connectWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    @FormUrlEncoded
    @POST("v1/curator/createMagazine/{uid}")
    Observable<CreateMagazineResponse> createMagazine(@Field("title") String title, @Field("description") String description, @Field("magazineVisibility") String magazineVisibility);

    /**
     * The four value keys are appended in argument order after the four fixed key entries, so the
     * n-th value lines up with the n-th key. For that pairing to hold, every String value must be
     * non-null, since a null one is dropped and the later values move forward.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> editMagazine(@Query("target") String path, @Query("value") String magazineVisibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithSSOWithToken/{uid}")
    Observable<UserInfo> loginWithSso(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType, @Field("api_server_url") String apiServerUrl);

    /**
     * The leading slash resolves the path from the host root and discards any path segment of the
     * base URL. The paths without a slash elsewhere resolve relative to the base URL.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsers();

    /**
     * Each id in the varargs array becomes its own edu_id key. Called with no ids, it sends the
     * same request as getEduUsers.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersById(@Query("edu_id") String... eduIds);

    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> updateFeedWithBody(@Query("sections") String sections, @Query("wasAutoRefresh") boolean wasAutoRefresh, @Query("limit") int limit, @Query("coverSections") String coverSections, @Query("ngl") boolean ngl, @QueryMap Map<String, Object> queryParams, @Body RequestBody body);

    @GET("v1/social/blocks/{uid}")
    Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

    @GET("v1/social/comments/{uid}")
    Observable<CommentaryResult> getComments(@Query("oid") String oid);

    @GET("v1/community/join/{uid}")
    Observable<CommunityListResult> joinCommunity(@Query("target") String target);

    @GET("v1/community/unjoin/{uid}")
    Observable<CommunityListResult> leaveCommunity(@Query("target") String target);

    @GET("v1/community/member/{uid}")
    Observable<CommunityListResult> getCommunityMembers(@Query("ownerid") String ownerId);

    @FormUrlEncoded
    @POST("v1/flipboard/changePassword/{uid}")
    Observable<FlipboardBaseResponse> changePassword(@Field("password") String password, @Field("newPassword") String newPassword);

    @FormUrlEncoded
    @POST("v1/flipboard/loginWithToken/{uid}")
    Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

    /**
     * The links and the force flag travel differently. Each link becomes its own link form field,
     * in the string form the registered converters give it, while force always goes in the URL
     * query.
     */
    @FormUrlEncoded
    @POST("v1/social/reply/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> postReply(@Field("oid") String oid, @Field("text") String text, @Field("link") List<MentionLink> links, @Field("parent") String parent, @Query("force") boolean force);

    @FormUrlEncoded
    @POST("v1/social/replyRemove/{uid}")
    Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid, @Field("target") String target);

    /**
     * A null revision omits that key, so the request carries only the fixed type=user.
     */
    @GET("v1/social/getState/{uid}?type=user")
    Observable<UserState> getUserState(@Query("revision") Integer revision);

    /**
     * version goes in the URL query while the section values go in the form body. A null title or
     * imageUrl is dropped from the body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselSection(@Query("version") int version, @Field("sectionId") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl);

    @FormUrlEncoded
    @POST("v1/userstate/addCarouselFavorites/{uid}")
    Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    @FormUrlEncoded
    @POST("v1/userstate/removeCarouselFavorites/{uid}")
    Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int version, @Field("sections") List<String> sections);

    /**
     * Both indices are primitive and always sent, e.g. fromIndex=0&toIndex=2 in the form body.
     */
    @FormUrlEncoded
    @POST("v1/userstate/moveCarouselFavorite/{uid}")
    Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int version, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);

    @FormUrlEncoded
    @POST("v1/curator/moveMagazineAfterMagazine/{uid}")
    Observable<FlapObjectResult> moveMagazineAfterMagazine(@Field("moveId") String moveId, @Field("anchorId") String anchorId);

    @GET("v1/userstate/getCarouselFavorites/{uid}")
    Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int version, @Query("localTime") long localTime);

    /**
     * optInCarouselFavorites posts to the same path. The server is told apart only by the field
     * name, removeSections here against addSections there, with one field per element of the
     * Iterable.
     */
    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> sections);

    @FormUrlEncoded
    @POST("v1/userstate/optoutCarouselFavorite/{uid}")
    Observable<FavoritesResponse> optInCarouselFavorites(@Field("addSections") Iterable<String> sections);

    /**
     * With encoded = true, pageKey is inserted without percent-encoding, so it must already be
     * URL-encoded. The other keys are encoded as usual, and the streamed body is left for the
     * caller to read and close.
     */
    @POST("v1/users/updateFeed/{uid}")
    @Streaming
    Observable<ResponseBody> fetchFeedPage(@Query("sections") String sections, @Query("limit") int limit, @Query(value = "pageKey", encoded = true) String pagekey, @Query("ngl") boolean ngl);

    /**
     * Each oid becomes its own oid key, and global is always sent as true or false.
     */
    @GET("v1/social/commentary/{uid}")
    Observable<CommentaryResult> getCommentary(@Query("oid") List<String> oids, @Query("global") boolean global);

    @GET("v1/social/getMyThanksLists/{uid}")
    Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

    @GET("v1/social/activity/{uid}")
    Observable<CommentaryResult> getActivity(@Query("oid") List<String> oids);

    /**
     * ts and undo are primitives and always sent. A null type, entity or context is left out.
     */
    @GET("v1/flipboard/negativePreferences/{uid}")
    Observable<FlapObjectResult> getNegativePreferences(@Query("type") String type, @Query("entity") String entity, @Query("context") String context, @Query("ts") long timestamp, @Query("undo") boolean undo);

    @GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    Observable<UserInfo> getUserInfo(@Query("revisions") int revisions);

    /**
     * The final segment is fixed here instead of a {uid} placeholder. email and token go in the
     * query string of a POST whose body Retrofit sends empty.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

    @POST("v1/flipboard/requestMagicLink")
    Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

    /**
     * Declared as Observable<Object>, so the body is converted without a specific model type.
     */
    @POST("v1/flipboard/logout/{uid}")
    Observable<Object> logout();

    @GET("v1/social/followers/{uid}?service=flipboard")
    Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

    /**
     * followUsers and unfollowUsers send the same keys to different paths. Each id becomes its own
     * serviceUserid key, and a null username is omitted.
     */
    @GET("v1/social/follow/{uid}")
    Observable<FlapObjectResult> followUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unfollow/{uid}")
    Observable<FlapObjectResult> unfollowUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service, @Query("username") String username);

    @GET("v1/social/unblock/{uid}")
    Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @GET("v1/social/block/{uid}")
    Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> serviceUserIds, @Query("service") String service);

    @FormUrlEncoded
    @POST("v1/flipboard/updateEmail/{uid}")
    Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

    @FormUrlEncoded
    @POST("v1/flipboard/updateAccount/{uid}")
    Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

    /**
     * A null SL-Token header is dropped, and the request is sent without it.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/connect/{uid}")
    Observable<UserInfo> connectAccount(@Field("email") String email, @Field("realName") String realName, @Field("password") String password, @Field("image") String image, @Field("from") String from, @Header("SL-Token") String slToken);

    /**
     * forgetCurrentAccount is a boxed Boolean, so null leaves the field out rather than sending
     * false.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/login/{uid}")
    Observable<UserInfo> login(@Field("username") String username, @Field("password") String password, @Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

    /**
     * generateUsername is primitive and always sent. The text fields that are null are left out of
     * the body.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updateAccountProfile(@Field("realName") String realName, @Field("image") String image, @Field("description") String description, @Field("username") String username, @Field("generateUsername") boolean generateUsername);

    /**
     * Posts to the same path as updateAccountProfile, but carries only the privateProfile field.
     */
    @FormUrlEncoded
    @POST("v1/flipboard/updateAccountProfile/{uid}")
    Observable<UserInfo> updatePrivateProfile(@Field("privateProfile") boolean privateProfile);

    /**
     * width and height are always sent, while a null reserved value is omitted. The image bytes go
     * as the raw body.
     */
    @POST("v1/social/imageURL/{uid}")
    Observable<FlapObjectResult<String>> getImageUrl(@Query("width") int width, @Query("height") int height, @Query("reserved") String reserved, @Body RequestBody body);

    @FormUrlEncoded
    @POST("v1/social/shortenURL/{uid}")
    Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

    @POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
    Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody body);

    @FormUrlEncoded
    @POST("v1/social/lengthenURL/{uid}")
    Observable<LengthenURLResponse> lengthenUrl(@Field("url") String url);

    @GET("v1/social/registerNotification/{uid}")
    Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

    @GET("v1/social/unregisterNotification/{uid}")
    Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userId, @Query("registrationId") String registrationId);

    /**
     * The field name event_data.rootTopic is sent literally as written, dot included.
     */
    @FormUrlEncoded
    @POST("v1/social/shortenSection/{uid}")
    Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionId, @Field("title") String title, @Field("imageURL") String imageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> composePost(@Field("message") String message, @Field("service") String service, @Field("url") String url, @Field("sectionid") String sectionId, @Field("target") List<String> targets, @Field("link") List<MentionLink> links);

    @Multipart
    @PUT
    Observable<Response<ResponseBody>> uploadMultipartFiles(@Url String url, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody screenshot, @Part("ad.json") RequestBody adJson, @Part("metadata.json") RequestBody metadata);

    @FormUrlEncoded
    @POST("v1/social/unreadCount/{uid}")
    Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

    /**
     * The fixed pageKey=local is followed by lat and lon, both always sent as decimal strings.
     */
    @GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    Observable<NearbyLocationResponse> getNearbyLists(@Query("lat") double lat, @Query("lon") double lon);

    @POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlikeItem(@Query("oid") String oid);

    @POST("v1/social/like/{uid}")
    Observable<FlapObjectResult> likeItem(@Query("oid") String oid);

    @GET("v1/static/contentGuide.json?premium=1")
    Observable<ConfigContentGuide> getContentGuide();

    /**
     * A POST without a body, for which Retrofit sends an empty one. The fixed nostream=1 and
     * flushCache=1 make this return a parsed FeedItemStream instead of the raw streamed body.
     */
    @POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    Observable<FeedItemStream> updateFeedFlushCache(@Query("sections") String sections);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> addBoardSource(@Query("boardId") String boardId, @Query("addMagazines") String magazineId, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeBoardSource(@Query("boardId") String boardId, @Query("removeMagazines") String magazineId, @Query("version") int version);

    /**
     * Sends exactly the same request as removeBoardSource.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> removeFeature(@Query("boardId") String boardId, @Query("removeMagazines") String magazineId, @Query("version") int version);

    /**
     * Same request as getBoards, and getBoardInfo below matches getBoardsByIds.
     */
    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getAllBoards();

    @GET("v1/flipboard/boards/{uid}")
    Observable<BoardsResponse> getBoardInfo(@Query("boardIds") String boardId);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoard(@Query("boardId") String boardId, @Query("title") String title, @Query("description") String description, @Query("version") int version);

    /**
     * The updateBoard overloads are chosen at compile time by their parameter lists. Each one
     * matches the key set of one of the named board methods above.
     */
    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoard(@Query("boardId") String boardId, @Query("addExclusion") List<String> addExclusions, @Query("removeExclusion") List<String> removeExclusions, @Query("ranking") String ranking, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoard(@Query("boardId") String boardId, @Query("addMagazines") List<String> magazines, @Query("version") int version);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> updateBoard(@Query("boardId") String boardId, @Query("removeSection") List<String> removeSections, @Query("addExclusion") List<String> addExclusions, @Query("version") int version);

    /**
     * Sends the createBoard GET used by createBoardByTopic, with an extra boardId key.
     */
    @GET("v1/flipboard/createBoard/{uid}")
    Observable<BoardsResponse> searchBoards(@Query("boardId") String boardId, @Query("rootTopic") String rootTopic, @Query("addSection") List<String> sections);

    /** Accepts the invite; an invite that the server refuses (success false) is an error, as its callers take it. */
    default Observable<AcceptInviteResponse> acceptInvite(String target, String inviteToken) {
        // Throwing inside doOnNext turns that item into an onError carrying an IOException with
        // the server's errormessage, so no value reaches the subscriber. A response with success
        // true passes through unchanged.
        return acceptContributorInvite(target, inviteToken).doOnNext(response -> { if (!response.success) throw new java.io.IOException(response.errormessage); });
    }

    /**
     * Same request as editMagazine, with the same positional pairing of values to the fixed keys.
     */
    @GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    Observable<FlipboardBaseResponse> updateMagazineSettings(@Query("target") String path, @Query("value") String magazineVisibility, @Query("value") String title, @Query("value") String description, @Query("value") boolean contributorsCanInviteOthers);

    @GET("v1/flipboard/updateBoard/{uid}")
    Observable<BoardsResponse> editBoard(@Query("boardId") String boardId, @Query("addSection") List<String> addSections, @Query("removeSection") List<String> removeSections, @Query("version") int version);

    @GET("v1/flipboard/customizeBoard/{uid}")
    Observable<CustomizeBoardResponse> customizeBoard(@Query("topicId") String topicId);

    @GET("v1/curator/magazineContributors/{uid}")
    Observable<ContributorsResponse> getContributors(@Query("sectionid") String sectionId);

    @GET("v1/flipboard/sectionContentGuide/{uid}")
    Observable<ContentGuideResponse> getContentGuide(@Query("section") String section);

    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEdus();

    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> reportOffTopic(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    /**
     * timestamp and undo are always sent, so an undo is the same call with undo=true.
     */
    @GET("v1/social/lessLikeThis/{uid}")
    Observable<FlipboardBaseResponse> lessLikeThis(@Query("type") String type, @Query("value") String value, @Query("section") String section, @Query("timestamp") long timestamp, @Query("undo") boolean undo);

    /** Sends an ad report's screenshot, the ad and the report to the presigned upload url of the report. */
    @Multipart
    @POST
    Observable<network.UploadResponse> uploadAdReportAttachments(@Url String url, @Header("X-Client-Info") String clientInfo, @Part("screenshot") RequestBody screenshot, @Part("ad") RequestBody ad, @Part("report") RequestBody report);

    /**
     * Identical to flagItemWithType and reportOffTopic.
     */
    @GET("v1/social/flagItem/{uid}")
    Observable<FlipboardBaseResponse> reportItem(@Query("oid") String oid, @Query("section") String section, @Query("url") String url, @Query("type") String type);

    @POST("v1/social/flagAd/{uid}")
    Observable<AdReportResponse> reportAd(@Query("queryId") String queryId, @Query("section") String section, @Query("type") String type, @Query("needsSignedUrl") boolean needsSignedUrl, @Body AdReportingBodyFlapWrapper body);
}
