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

import jp.c_2;
import jp.e_2;
import jp.f_2;
import jp.i_2;
import jp.k_2;
import jp.l_2;
import jp.p_2;
import jp.q_2;
import jp.s_2;
import jp.t_2;
import jp.u_2;
import jp.w_2;
import jp.y_2;

import vj.m_2;

public interface ContentApi {

    @f_2("v1/users/updateFeed/{uid}")
    m_2<oo.e0_2> fetchUpdatedFeed(@t_2("sections") String sections);

    @f_2("v1/curator/magazineContributors/{uid}")
    m_2<ContributorsResponse> getMagazineContributors(@t_2("sectionid") String sectionId);

    @f_2("v1/curator/contributorMagazines/{uid}")
    m_2<MagazineListResult> getContributorMagazines(@t_2("contributorid") String contributorId);

    @f_2("v1/curator/magazines/{uid}")
    m_2<MagazineListResult> getMagazines(@t_2("ownerid") String ownerId);

    @f_2("v1/curator/acceptContributorInvite/{uid}")
    m_2<AcceptInviteResponse> acceptContributorInvite(@t_2("target") String target, @t_2("inviteToken") String inviteToken);

    @f_2("v1/static/{fileName}")
    gp.b_2<oo.e0_2> getStaticFile(@s_2("fileName") String fileName, @i_2("If-None-Match") String ifNoneMatch, @i_2("If-Modified-Since") String ifModifiedSince, @t_2("lang") String lang, @t_2("locale") String locale);

    @f_2("v1/static/{fileName}")
    m_2<gp.t_2<oo.e0_2>> getStaticFileWithHeaders(@s_2("fileName") String fileName, @i_2("If-None-Match") String ifNoneMatch, @i_2("If-Modified-Since") String ifModifiedSince, @t_2("lang") String lang, @t_2("locale") String locale, @u_2 Map<String, Object> queryParams);

    @f_2("v1/flipboard/sectionContentGuide/{uid}")
    m_2<ContentGuideResponse> getSectionContentGuide(@t_2("section") String section);

    @f_2("v1/community/members/{uid}?filter=experts")
    m_2<ContributorsResponse> getExpertMembers(@t_2("target") String path, @t_2("limit") int limit, @t_2("pageKey") String pageKey);

    @f_2("v1/community/members/{uid}")
    m_2<ContributorsResponse> getCommunityMembersPage(@t_2("target") String path, @t_2("limit") int limit, @t_2("pageKey") String pagekey);

    @k_2({"Content-Encoding: deflate", "Content-Type: application/x-www-form-urlencoded;charset=UTF-8"})
    @jp.o_2("v1/social/putState/{uid}?type=user")
    m_2<UserState> putUserState(@t_2("userid") long userId, @t_2("revision") Integer revision, @jp.a_2 oo.c0_2 body);

    @f_2("v1/social/vote/{uid}")
    m_2<FlapObjectResult> voteItem(@t_2("oid") String oid, @t_2("vote") String vote);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2")
    m_2<oo.e0_2> searchSectionsMedium(@t_2("q") String query, @t_2("see_more") String seeMore);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSections(@t_2("q") String query, @t_2("see_more") String seeMore);

    @f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
    m_2<SearchResultStream> searchSectionResults(@t_2("q") String query, @t_2("aggregate_result_count") Integer aggregateResultCount);

    @f_2("v1/social/sectionSearch/{uid}")
    m_2<oo.e0_2> searchSectionsByQuery(@t_2("q") String query);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addSectionToBoard(@t_2("boardId") String boardId, @t_2("addSection") String section, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addBoardMagazines(@t_2("boardId") String boardId, @t_2("addMagazines") List<String> magazines, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> addBoardExclusion(@t_2("boardId") String boardId, @t_2("addExclusion") String exclusion, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardSections(@t_2("boardId") String boardId, @t_2("addSection") List<String> addSections, @t_2("removeSection") List<String> removeSections, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardExclusions(@t_2("boardId") String boardId, @t_2("addExclusion") List<String> addExclusions, @t_2("removeExclusion") List<String> removeExclusions, @t_2("ranking") String ranking, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> removeBoardSection(@t_2("boardId") String boardId, @t_2("removeSection") String section, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> removeBoardSectionsWithExclusion(@t_2("boardId") String boardId, @t_2("removeSection") List<String> removeSections, @t_2("addExclusion") List<String> addExclusions, @t_2("version") int version);

    @f_2("v1/flipboard/updateBoard/{uid}")
    m_2<BoardsResponse> updateBoardDetails(@t_2("boardId") String boardId, @t_2("title") String title, @t_2("description") String description, @t_2("version") int version);

    @f_2("v1/flipboard/checkUsername/{uid}")
    m_2<CheckUsernameResponse> checkUsername(@t_2("username") String username);

    @f_2("v1/flipboard/checkEmail/{uid}")
    m_2<CheckEmailResponse> checkEmail(@t_2("email") String email);

    @f_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoardByTopic(@t_2("title") String title, @t_2("rootTopic") String rootTopic, @t_2("addSection") List<String> sections);

    @f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
    m_2<RecommendedBoards> getRecommendedBoards();

    @f_2("v1/packages/listPackages/{uid}")
    m_2<ListStoryboardsResponse> listPackages();

    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getBoards();

    @f_2("v1/flipboard/boards/{uid}")
    m_2<BoardsResponse> getBoardsByIds(@t_2("boardIds") String boardIds);

    @f_2("v1/flipboard/customizeBoard/{uid}")
    m_2<CustomizeBoardResponse> getCustomizeBoard(@t_2("topicId") String topicId);

    @e_2
    @jp.o_2("v1/flipboard/createBoard/{uid}")
    m_2<BoardsResponse> createBoard(@c_2("title") String title, @c_2("description") String description, @c_2("addSection") List<String> sections);

    @f_2("v1/flipboard/deleteBoards/{uid}")
    m_2<FlipboardBaseResponse> deleteBoards(@t_2("boardId") List<String> boardIds);

    @f_2("v1/social/flagItem/{uid}?type=reportUser")
    m_2<FlipboardBaseResponse> reportUser(@t_2("fuid") String fuid, @t_2("section") String section);

    @jp.o_2("v1/social/flagAd/{uid}")
    m_2<AdReportResponse> flagAd(@t_2("queryId") String queryId, @t_2("section") String section, @t_2("type") String type, @t_2("needsSignedUrl") boolean needsSignedUrl, @jp.a_2 AdReportingBodyFlapWrapper body);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagSection(@t_2("section") String section, @t_2("type") String type);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItem(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String url, @t_2("type") String type, @t_2("commentid") String commentId, @t_2("fuid") String fuid);

    @f_2("v1/social/flagItem/{uid}")
    m_2<FlipboardBaseResponse> flagItemWithType(@t_2("oid") String oid, @t_2("section") String section, @t_2("url") String url, @t_2("type") String type);

    @e_2
    @jp.o_2("v1/flipboard/connectWithSSOWithToken/{uid}")
    m_2<UserInfo> connectWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServerUrl);

    @e_2
    @jp.o_2("v1/curator/createMagazine/{uid}")
    m_2<CreateMagazineResponse> createMagazine(@c_2("title") String title, @c_2("description") String description, @c_2("magazineVisibility") String magazineVisibility);

    @f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
    m_2<FlipboardBaseResponse> editMagazine(@t_2("target") String path, @t_2("value") String magazineVisibility, @t_2("value") String title, @t_2("value") String description, @t_2("value") boolean contributorsCanInviteOthers);

    @e_2
    @jp.o_2("v1/flipboard/loginWithSSOWithToken/{uid}")
    m_2<UserInfo> loginWithSso(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType, @c_2("api_server_url") String apiServerUrl);

    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduUsers();

    @f_2("/v1/users/edu")
    m_2<UserCommsResponse> getEduUsersById(@t_2("edu_id") String... eduIds);

    @jp.o_2("v1/users/updateFeed/{uid}")
    @w_2
    m_2<oo.e0_2> updateFeedWithBody(@t_2("sections") String sections, @t_2("wasAutoRefresh") boolean wasAutoRefresh, @t_2("limit") int limit, @t_2("coverSections") String coverSections, @t_2("ngl") boolean ngl, @u_2 Map<String, Object> queryParams, @jp.a_2 oo.c0_2 body);

    @f_2("v1/social/blocks/{uid}")
    m_2<BlockedUsersResponse> getBlockedUsers(@t_2("service") String service);

    @f_2("v1/social/comments/{uid}")
    m_2<CommentaryResult> getComments(@t_2("oid") String oid);

    @f_2("v1/community/join/{uid}")
    m_2<CommunityListResult> joinCommunity(@t_2("target") String target);

    @f_2("v1/community/unjoin/{uid}")
    m_2<CommunityListResult> leaveCommunity(@t_2("target") String target);

    @f_2("v1/community/member/{uid}")
    m_2<CommunityListResult> getCommunityMembers(@t_2("ownerid") String ownerId);

    @e_2
    @jp.o_2("v1/flipboard/changePassword/{uid}")
    m_2<FlipboardBaseResponse> changePassword(@c_2("password") String password, @c_2("newPassword") String newPassword);

    @e_2
    @jp.o_2("v1/flipboard/loginWithToken/{uid}")
    m_2<UserInfo> loginWithToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType);

    @e_2
    @jp.o_2("v1/social/reply/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> postReply(@c_2("oid") String oid, @c_2("text") String text, @c_2("link") List<MentionLink> links, @c_2("parent") String parent, @t_2("force") boolean force);

    @e_2
    @jp.o_2("v1/social/replyRemove/{uid}")
    m_2<FlapObjectResult<Map<String, Object>>> removeReply(@c_2("oid") String oid, @c_2("target") String target);

    @f_2("v1/social/getState/{uid}?type=user")
    m_2<UserState> getUserState(@t_2("revision") Integer revision);

    @e_2
    @jp.o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addCarouselSection(@t_2("version") int version, @c_2("sectionId") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageUrl);

    @e_2
    @jp.o_2("v1/userstate/addCarouselFavorites/{uid}")
    m_2<AddFavoritesResponse> addCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sections);

    @e_2
    @jp.o_2("v1/userstate/removeCarouselFavorites/{uid}")
    m_2<FlapObjectResult> removeCarouselFavorites(@t_2("version") int version, @c_2("sections") List<String> sections);

    @e_2
    @jp.o_2("v1/userstate/moveCarouselFavorite/{uid}")
    m_2<FlapObjectResult> moveCarouselFavorite(@t_2("version") int version, @c_2("fromIndex") int fromIndex, @c_2("toIndex") int toIndex);

    @e_2
    @jp.o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
    m_2<FlapObjectResult> moveMagazineAfterMagazine(@c_2("moveId") String moveId, @c_2("anchorId") String anchorId);

    @f_2("v1/userstate/getCarouselFavorites/{uid}")
    m_2<FavoritesResponse> getCarouselFavorites(@t_2("version") int version, @t_2("localTime") long localTime);

    @e_2
    @jp.o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> optOutCarouselFavorites(@c_2("removeSections") Iterable<String> sections);

    @e_2
    @jp.o_2("v1/userstate/optoutCarouselFavorite/{uid}")
    m_2<FavoritesResponse> optInCarouselFavorites(@c_2("addSections") Iterable<String> sections);

    @jp.o_2("v1/users/updateFeed/{uid}")
    @w_2
    m_2<oo.e0_2> fetchFeedPage(@t_2("sections") String sections, @t_2("limit") int limit, @t_2(value = "pageKey", encoded = true) String pagekey, @t_2("ngl") boolean ngl);

    @f_2("v1/social/commentary/{uid}")
    m_2<CommentaryResult> getCommentary(@t_2("oid") List<String> oids, @t_2("global") boolean global);

    @f_2("v1/social/getMyThanksLists/{uid}")
    m_2<MyListResult> getThanksLists(@t_2("pageKey") String pageKey);

    @f_2("v1/social/activity/{uid}")
    m_2<CommentaryResult> getActivity(@t_2("oid") List<String> oids);

    @f_2("v1/flipboard/negativePreferences/{uid}")
    m_2<FlapObjectResult> getNegativePreferences(@t_2("type") String type, @t_2("entity") String entity, @t_2("context") String context, @t_2("ts") long timestamp, @t_2("undo") boolean undo);

    @f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
    m_2<UserInfo> getUserInfo(@t_2("revisions") int revisions);

    @jp.o_2("v1/flipboard/loginWithMagicLink/0")
    m_2<UserInfo> loginWithMagicLink(@t_2("email") String email, @t_2("token") String token);

    @jp.o_2("v1/flipboard/requestMagicLink")
    m_2<FlapObjectResult> requestMagicLink(@t_2("email") String email);

    @jp.o_2("v1/flipboard/logout/{uid}")
    m_2<Object> logout();

    @f_2("v1/social/followers/{uid}?service=flipboard")
    m_2<UserListResult> getFollowers(@t_2("serviceUserid") String serviceUserId, @t_2("pageKey") String pageKey);

    @f_2("v1/social/follow/{uid}")
    m_2<FlapObjectResult> followUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/unfollow/{uid}")
    m_2<FlapObjectResult> unfollowUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service, @t_2("username") String username);

    @f_2("v1/social/unblock/{uid}")
    m_2<FlapObjectResult> unblockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @f_2("v1/social/block/{uid}")
    m_2<FlapObjectResult> blockUsers(@t_2("serviceUserid") List<String> serviceUserIds, @t_2("service") String service);

    @e_2
    @jp.o_2("v1/flipboard/updateEmail/{uid}")
    m_2<FlapObjectResult<String>> updateEmail(@c_2("email") String email);

    @e_2
    @jp.o_2("v1/flipboard/updateAccount/{uid}")
    m_2<UserInfo> updateAccount(@c_2("email") String email, @c_2("password") String password);

    @e_2
    @jp.o_2("v1/flipboard/connect/{uid}")
    m_2<UserInfo> connectAccount(@c_2("email") String email, @c_2("realName") String realName, @c_2("password") String password, @c_2("image") String image, @c_2("from") String from, @i_2("SL-Token") String slToken);

    @e_2
    @jp.o_2("v1/flipboard/login/{uid}")
    m_2<UserInfo> login(@c_2("username") String username, @c_2("password") String password, @c_2("forgetCurrentAccount") Boolean forgetCurrentAccount);

    @e_2
    @jp.o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> updateAccountProfile(@c_2("realName") String realName, @c_2("image") String image, @c_2("description") String description, @c_2("username") String username, @c_2("generateUsername") boolean generateUsername);

    @e_2
    @jp.o_2("v1/flipboard/updateAccountProfile/{uid}")
    m_2<UserInfo> updatePrivateProfile(@c_2("privateProfile") boolean privateProfile);

    @jp.o_2("v1/social/imageURL/{uid}")
    m_2<FlapObjectResult<String>> getImageUrl(@t_2("width") int width, @t_2("height") int height, @t_2("reserved") String reserved, @jp.a_2 oo.c0_2 body);

    @e_2
    @jp.o_2("v1/social/shortenURL/{uid}")
    m_2<ShortenURLResponse> shortenUrl(@c_2("url") String url, @c_2("oid") String oid);

    @jp.o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
    m_2<FlapObjectResult<String>> uploadAvatar(@jp.a_2 oo.c0_2 body);

    @e_2
    @jp.o_2("v1/social/lengthenURL/{uid}")
    m_2<LengthenURLResponse> lengthenUrl(@c_2("url") String url);

    @f_2("v1/social/registerNotification/{uid}")
    m_2<FlapObjectResult> registerNotification(@t_2("registrationId") String registrationId);

    @f_2("v1/social/unregisterNotification/{uid}")
    m_2<FlapObjectResult> unregisterNotification(@t_2("userid") String userId, @t_2("registrationId") String registrationId);

    @e_2
    @jp.o_2("v1/social/shortenSection/{uid}")
    m_2<ShortenSectionResponse> shortenSection(@c_2("sectionid") String sectionId, @c_2("title") String title, @c_2("imageURL") String imageUrl, @c_2("createAction") String createAction, @c_2("event_data.rootTopic") String rootTopic);

    @f_2("v1/social/reserveURL/{uid}")
    m_2<FlapObjectResult<String>> reserveUrl();

    @e_2
    @jp.o_2("v1/social/compose/{uid}")
    m_2<FlapObjectResult<String>> composePost(@c_2("message") String message, @c_2("service") String service, @c_2("url") String url, @c_2("sectionid") String sectionId, @c_2("target") List<String> targets, @c_2("link") List<MentionLink> links);

    @l_2
    @p_2
    m_2<gp.t_2<oo.e0_2>> uploadMultipartFiles(@y_2 String url, @i_2("Cookie") Set<String> cookies, @q_2("screenshot.jpg") oo.c0_2 screenshot, @q_2("ad.json") oo.c0_2 adJson, @q_2("metadata.json") oo.c0_2 metadata);

    @e_2
    @jp.o_2("v1/social/unreadCount/{uid}")
    m_2<UnreadNotificationsResponse> getUnreadCount(@c_2("service") String service);

    @f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
    m_2<NearbyLocationResponse> getNearbyLists(@t_2("lat") double lat, @t_2("lon") double lon);

    @jp.o_2("v1/social/unlike/{uid}")
    m_2<FlapObjectResult> unlikeItem(@t_2("oid") String oid);

    @jp.o_2("v1/social/like/{uid}")
    m_2<FlapObjectResult> likeItem(@t_2("oid") String oid);

    @f_2("v1/static/contentGuide.json?premium=1")
    m_2<ConfigContentGuide> getContentGuide();

    @jp.o_2("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
    m_2<FeedItemStream> updateFeedFlushCache(@t_2("sections") String sections);
}
