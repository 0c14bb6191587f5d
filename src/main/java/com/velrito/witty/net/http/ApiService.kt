/*
 * Declares the app's HTTP endpoints for Retrofit. Each method maps to one request, and the
 * implementation Retrofit generates returns an unstarted Call that the caller must execute or
 * enqueue. Every result is decoded into an ApiResponse wrapper. Request bodies take three forms: a
 * typed parameter class, a loose Map whose keys must match the server's field names, or a
 * BlankModel for endpoints that need no input. Paths that begin with "/" resolve against the host
 * of the Retrofit base URL, while getUploadUrl carries a full URL that replaces that base.
 */
package com.velrito.witty.net.http

import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage
import com.velrito.witty.model.course.LessonModel
import com.velrito.witty.model.course.WorkModel
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.model.moment.CommentModel
import com.velrito.witty.model.moment.LikeModel
import com.velrito.witty.model.moment.MomentModel
import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.model.wallet.AdvanceOrderModel
import com.velrito.witty.model.wallet.OrderModel
import com.velrito.witty.model.wallet.PayModel
import com.velrito.witty.model.wallet.WalletModel
import com.velrito.witty.net.http.request.AddChildParameter
import com.velrito.witty.net.http.request.BackupBlackListParameter
import com.velrito.witty.net.http.request.CreateFamilyParameter
import com.velrito.witty.net.http.request.EvaluateParameter
import com.velrito.witty.net.http.request.FeedbackParameter
import com.velrito.witty.net.http.request.GetAccountParameter
import com.velrito.witty.net.http.request.GetCourseParameter
import com.velrito.witty.net.http.request.GetNoticeParameter
import com.velrito.witty.net.http.request.GetOrdersParameter
import com.velrito.witty.net.http.request.GetWorksParameter
import com.velrito.witty.net.http.request.InviteParameter
import com.velrito.witty.net.http.request.LoginParameter
import com.velrito.witty.net.http.request.PageParameter
import com.velrito.witty.net.http.request.QuickLoginParameter
import com.velrito.witty.net.http.request.RegisterParameter
import com.velrito.witty.net.http.request.RegisterTokenParameter
import com.velrito.witty.net.http.request.ReplyInviteParameter
import com.velrito.witty.net.http.request.SendSmsParameter
import com.velrito.witty.net.http.request.SwitchChildParameter
import com.velrito.witty.net.http.request.SyncParameter
import com.velrito.witty.net.http.request.UpdateEvaluateParameter
import com.velrito.witty.net.http.response.ApiResponse
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.net.http.response.BabyVisitor
import com.velrito.witty.net.http.response.BlankModel
import com.velrito.witty.net.http.response.ChildMeModel
import com.velrito.witty.net.http.response.ChildMedalResult
import com.velrito.witty.net.http.response.CourseDirModel
import com.velrito.witty.net.http.response.CreateFamilyResultModel
import com.velrito.witty.net.http.response.CreateResultModel
import com.velrito.witty.net.http.response.ExchangeGoods
import com.velrito.witty.net.http.response.HomeModel
import com.velrito.witty.net.http.response.LoginResultModel
import com.velrito.witty.net.http.response.MeModel
import com.velrito.witty.net.http.response.MomentAndCommentResultModel
import com.velrito.witty.net.http.response.OwnedGoods
import com.velrito.witty.net.http.response.PageResult
import com.velrito.witty.net.http.response.RecordResult
import com.velrito.witty.net.http.response.SpreadCreditRecord
import com.velrito.witty.net.http.response.SpreadInviteRecord
import com.velrito.witty.net.http.response.TeachComplaintModel
import com.velrito.witty.net.http.response.URIResultModel
import com.velrito.witty.net.http.response.UpdateMomentResult
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Without @JvmSuppressWildcards Retrofit rejects the Map<String, Any> bodies (Kotlin writes them as Map<String, ?>).
 */
@JvmSuppressWildcards
interface ApiService {
    //------------------公用接口------------------

    @GET("/app-setting/holiday/query")
    fun getMonthHoliday(@Query("key") month: String): Call<ApiResponse<List<Long>>>

    /**
     * The converter configured on the Retrofit instance serializes SwitchChildParameter as the
     * body. The BlankModel result means callers only look at the ApiResponse wrapper itself.
     */
    @POST("/account/switcher-child")
    fun switchChild(@Body param: SwitchChildParameter): Call<ApiResponse<BlankModel>>

    //------------------登录注册接口-----------------

    @POST("/sms/login")
    fun sendLoginCode(@Body param: SendSmsParameter): Call<ApiResponse<BlankModel>>

    /**
     * Shares the "/login" path with quickLogin below, so the fields of the serialized body are the
     * only thing that separates the two requests. Changing either parameter class changes what the
     * server receives at the same endpoint.
     */
    @POST("/login")
    fun login(@Body param: LoginParameter): Call<ApiResponse<LoginResultModel>>

    /**
     * Registration decodes into the same LoginResultModel as both login calls, so one result
     * handler can serve all three.
     */
    @POST("/account/new")
    fun register(@Body param: RegisterParameter): Call<ApiResponse<LoginResultModel>>

    /**
     * Uses the same path and result type as login, but sends a QuickLoginParameter body instead of
     * a LoginParameter.
     */
    @POST("/login")
    fun quickLogin(@Body param: QuickLoginParameter): Call<ApiResponse<LoginResultModel>>

    /**
     * Retrofit substitutes phone into {phone} and URL-encodes it, because encoded is not set. For
     * example, "123" becomes "/account-device-information/123". The RegisterTokenParameter goes in
     * the PUT body.
     */
    @PUT("/account-device-information/{phone}")
    fun registerToken(@Path("phone") phone: String, @Body param: RegisterTokenParameter): Call<ApiResponse<BlankModel>>

    @PUT("/account-device-information/device/logout/{deviceId}")
    fun logout(@Path("deviceId") token: String, @Body param: BlankModel = BlankModel()): Call<ApiResponse<BlankModel>>

    /**
     * Same default-body pattern as logout: the call needs no input, but Retrofit still gets an
     * object to send as the POST body.
     */
    @POST("/action-stat/login")
    fun sendActive(@Body param: BlankModel = BlankModel()): Call<ApiResponse<BlankModel>>

    /**
     * Paged through PageParameter and decoded as a plain List, so the response carries no page
     * wrapper. The Map-based moment and lesson queries decode into PageResult instead.
     */
    @POST("/wallet/history/coin/query")
    fun getCoinRecords(@Body param: PageParameter): Call<ApiResponse<List<RecordResult>>>

    //------------------首页接口------------------

    @POST("/home/un-login/init")
    fun getHome(@Body param: BlankModel = BlankModel()): Call<ApiResponse<HomeModel>>

    /**
     * Pairs with getHome above. Both decode into HomeModel, so the caller picks the endpoint by
     * login state and can render either result the same way.
     */
    @POST("/home/logined/init")
    fun getHomeLogin(@Body param: BlankModel = BlankModel()): Call<ApiResponse<HomeModel>>

    //------------------我的接口------------------

    @POST("/family/quit")
    fun quitFamily(@Body param: Map<String, Any>): Call<ApiResponse<FamilyModel>>

    /**
     * The path "/home/login/init" differs from getHomeLogin's "/home/logined/init", and the
     * response decodes into MeModel rather than HomeModel. Keep the two paths distinct when
     * editing.
     */
    @POST("/home/login/init")
    fun getMe(@Body param: BlankModel = BlankModel()): Call<ApiResponse<MeModel>>

    /**
     * Reads the signed-in account's own wallet; the body carries nothing, so identity must come
     * from whatever the request already carries outside this interface.
     */
    @POST("/wallet/query/self")
    fun getMyWallet(@Body param: BlankModel = BlankModel()): Call<ApiResponse<WalletModel>>

    /**
     * Takes a typed GetOrdersParameter, unlike the Map-based order calls below, and decodes into a
     * List of OrderModel.
     */
    @POST("/wallet/history/order/query")
    fun getOrders(@Body param: GetOrdersParameter): Call<ApiResponse<List<OrderModel>>>

    @GET("https://upload-router.app.example/management/file-upload/load-balancer-new/get-upload")
    @Headers("CONNECT_TIMEOUT:5000", "READ_TIMEOUT:5000", "READ_TIMEOUT:5000")
    fun getUploadUrl(): Call<ApiResponse<String>>

    /**
     * The Map body has no compile-time checking, so a misspelled key or wrong value type only
     * shows up as a server-side error.
     */
    @POST("/wallet/pay/preview")
    fun advanceOrder(@Body param: Map<String, Any>): Call<ApiResponse<AdvanceOrderModel>>

    /**
     * Returns a single OrderModel, while getOrders returns a list of the same type.
     */
    @POST("/wallet/pay/shopping-cart")
    fun createOrder(@Body param: Map<String, Any>): Call<ApiResponse<OrderModel>>

    /**
     * Creating a favorite returns CreateResultModel, but its removal through uncollectCourse
     * returns only BlankModel.
     */
    @POST("/my/favorite/create")
    fun collectCourse(@Body param: Map<String, Any>): Call<ApiResponse<CreateResultModel>>

    /**
     * The Map passed here is serialized as-is. Any key the server expects must be put in by the
     * caller.
     */
    @POST("/my/favorite/delete")
    fun uncollectCourse(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Favorites come back as CourseContainer items rather than CourseGroup, paged with the shared
     * PageParameter.
     */
    @POST("/my/favorite/query")
    fun getCollectedCourses(@Body param: PageParameter): Call<ApiResponse<List<CourseContainer>>>

    //------------------我的-家庭管理页接口------------------

    @POST("/child/query/home")
    fun getChildMe(@Body param: BlankModel = BlankModel()): Call<ApiResponse<ChildMeModel>>

    /**
     * Returns every family as a List; getFamily below fetches one family by the contents of its
     * Map body.
     */
    @POST("/family/all")
    fun getAllFamilies(@Body param: BlankModel = BlankModel()): Call<ApiResponse<List<FamilyModel>>>

    /**
     * The typed result CreateFamilyResultModel differs from the FamilyModel returned by the other
     * family calls.
     */
    @POST("/family/new")
    fun createFamily(@Body param: CreateFamilyParameter): Call<ApiResponse<CreateFamilyResultModel>>

    /**
     * Sending an invite returns an InviteModel, while answering one through replyInvite returns
     * the resulting FamilyModel.
     */
    @POST("/family/invite/send-invite")
    fun invite(@Body param: InviteParameter): Call<ApiResponse<InviteModel>>

    /**
     * Decodes into FamilyModel, so the caller receives a family object directly from the reply.
     */
    @POST("/family/invite/finish-invite")
    fun replyInvite(@Body param: ReplyInviteParameter): Call<ApiResponse<FamilyModel>>

    /**
     * Like addManager, deleteManager and quitFamily, this decodes into a FamilyModel, so the
     * caller gets family data back from the same request.
     */
    @POST("/family/fire")
    fun deleteMember(@Body param: Map<String, Any>): Call<ApiResponse<FamilyModel>>

    /**
     * Granting and cancelling manager rights use separate paths with the same Map-body and
     * FamilyModel-result shape.
     */
    @POST("/family/grant-privilege")
    fun addManager(@Body param: Map<String, Any>): Call<ApiResponse<FamilyModel>>

    /**
     * Mirrors addManager on the "/family/cancel-privilege" path.
     */
    @POST("/family/cancel-privilege")
    fun deleteManager(@Body param: Map<String, Any>): Call<ApiResponse<FamilyModel>>

    /**
     * The family to fetch is chosen entirely by the keys in the Map body.
     */
    @POST("/family/query-by-id")
    fun getFamily(@Body param: Map<String, Any>): Call<ApiResponse<FamilyModel>>

    /**
     * Uses a typed AddChildParameter body and decodes into FamilyModel.
     */
    @POST("/family/add-child")
    fun addChild(@Body param: AddChildParameter): Call<ApiResponse<FamilyModel>>

    //------------------我的-账号安全页接口------------------

    @POST("/sms/change-phone")
    fun sendChangePhoneCode(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Shares the Map-body style with sendChangePhoneCode above; both return BlankModel, so success
     * is read only from the ApiResponse wrapper.
     */
    @POST("/account/change-phonenumber")
    fun changePhone(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    //------------------我的-反馈与建议页接口------------------

    @POST("/feedback")
    fun feedback(@Body param: FeedbackParameter): Call<ApiResponse<BlankModel>>

    //------------------我的-关于我们页接口------------------

    @POST("/evaluation")
    fun evaluate(@Body param: EvaluateParameter): Call<ApiResponse<CreateResultModel>>

    /**
     * Creating an evaluation returns CreateResultModel; updating one takes its own
     * UpdateEvaluateParameter and returns BlankModel.
     */
    @POST("/evaluation/update")
    fun updateEvaluate(@Body param: UpdateEvaluateParameter): Call<ApiResponse<BlankModel>>

    /**
     * PUT with the default empty-body pattern, so callers can call cancel() with no arguments.
     */
    @PUT("/cancel/account")
    fun cancel(@Body param: BlankModel = BlankModel()): Call<ApiResponse<BlankModel>>

    //------------------课程相关---首页---------------

    @POST("/coursera/open/query/stage/{suffix}")
    fun getCourses(@Path("suffix") suffix: String, @Body param: GetCourseParameter): Call<ApiResponse<List<CourseGroup>>>

    /**
     * Needs no input and shares the List of CourseGroup result type with getCourses and
     * getScopeCourses.
     */
    @POST("/coursera/open/query/popular")
    fun getRecommendCourses(@Body param: BlankModel = BlankModel()): Call<ApiResponse<List<CourseGroup>>>

    /**
     * Same result type as getCourses, but the query is described by a Map body instead of a path
     * suffix.
     */
    @POST("/coursera/open/query/scope")
    fun getScopeCourses(@Body param: Map<String, Any>): Call<ApiResponse<List<CourseGroup>>>

    /**
     * Decodes into a single CourseGroup, not a list.
     */
    @POST("/coursera/open/query/name")
    fun getCourse(@Body param: Map<String, Any>): Call<ApiResponse<CourseGroup>>

    /**
     * Teachers decode into AccountModel, the same type getAccount returns for one account.
     */
    @POST("/lesson/get-teachers")
    fun getCourseTeachers(@Body param: Map<String, Any>): Call<ApiResponse<List<AccountModel>>>

    @POST("/coursera-pack/query")
    fun getCoursePackages(@Body param: PageParameter): Call<ApiResponse<List<CoursePackage>>>

    @POST("/coursera-pack/query/id")
    fun getCoursePackage(@Body param: Map<String, Any>): Call<ApiResponse<CoursePackage>>

    /**
     * Books through "/lesson/choose-teacher", while checkTime posts to
     * "/lesson/preview/choose-teacher" with the same Map-body and BlankModel-result shape.
     */
    @POST("/lesson/choose-teacher")
    fun appointment(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/account/query/query-by-id")
    fun getAccount(@Body param: GetAccountParameter): Call<ApiResponse<AccountModel>>

    @POST("/notice/parent/query")
    fun getNotices(@Body param: GetNoticeParameter): Call<ApiResponse<List<NoticeModel>>>

    @POST("/notice/del-by-id")
    fun deleteNotice(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Decodes into PageResult, unlike the PageParameter-based queries that return bare lists.
     */
    @POST("/moment/query")
    fun getMoments(@Body param: Map<String, Any>): Call<ApiResponse<PageResult<MomentModel>>>

    @POST("/moment/query/by-id")
    fun getMoment(@Body param: Map<String, Any>): Call<ApiResponse<MomentModel>>

    @POST("/moment/del-by-id")
    fun deleteMoment(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Removing a comment decodes into UpdateMomentResult, like the like, share, reward and comment
     * calls below.
     */
    @POST("/moment/comment/del-by-id")
    fun deleteMomentComment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/comment/query")
    fun getMomentComments(@Body param: Map<String, Any>): Call<ApiResponse<List<CommentModel>>>

    @POST("/moment/comment/re/query")
    fun getCommentReplies(@Body param: Map<String, Any>): Call<ApiResponse<List<CommentModel>>>

    @POST("/moment/share")
    fun shareMoment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/reward/feed")
    fun rewardMoment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    /**
     * Likes take a typed LikeModel body, while unlikeMoment and the comment like and unlike calls
     * take a Map.
     */
    @POST("/moment/like")
    fun likeMoment(@Body param: LikeModel): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/unlike")
    fun unlikeMoment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/comment/unlike")
    fun unlikeMomentComment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/comment/like")
    fun likeMomentComment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    /**
     * The CommentModel serves as both the request body here and the element type returned by
     * getMomentComments.
     */
    @POST("/moment/comment")
    fun commentMoment(@Body param: CommentModel): Call<ApiResponse<UpdateMomentResult>>

    /**
     * Publishes by sending a whole MomentModel, the same type the moment queries return.
     */
    @POST("/moment/new")
    fun publish(@Body param: MomentModel): Call<ApiResponse<UpdateMomentResult>>

    @POST("/complaint/moment")
    fun complaintMoment(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Returns a PayModel. prepareFreeOrder below also returns a PayModel from
     * "/wallet/pay/zero-pay", so a caller can handle both payment paths with one handler.
     */
    @POST("/third-party-payment/pre")
    fun prepareOrder(@Body param: Map<String, Any>): Call<ApiResponse<PayModel>>


    /**
     * Carries the same per-request timeout headers as getUploadUrl. Annotation order does not
     * matter to Retrofit.
     */
    @Headers("CONNECT_TIMEOUT:5000", "READ_TIMEOUT:5000", "READ_TIMEOUT:5000")
    @POST("/third-party-payment/finished")
    fun finishOrder(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/action-stat/view/child/moment")
    fun getLastVisitor(@Body param: Map<String, Any>): Call<ApiResponse<BabyVisitor>>

    @POST("/child/query/feed")
    fun getFishRecords(@Body param: PageParameter): Call<ApiResponse<List<RecordResult>>>

    @POST("/child/query/medal")
    fun getMedalRecords(@Body param: PageParameter): Call<ApiResponse<List<RecordResult>>>

    @POST("/lesson/preview/choose-teacher")
    fun checkTime(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Paged results arrive as PageResult; the finished and waiting lesson queries below return
     * plain Lists for a PageParameter.
     */
    @POST("/lesson/query")
    fun getMyLessons(@Body param: Map<String, Any>): Call<ApiResponse<PageResult<LessonModel>>>

    @POST("/lesson/query/running")
    fun getRunningLesson(@Body param: Map<String, Any>): Call<ApiResponse<LessonModel>>

    @POST("/lesson/query/id")
    fun getMyLesson(@Body param: Map<String, Any>): Call<ApiResponse<LessonModel>>

    @POST("/lesson/query/finished")
    fun getFinishedLessons(@Body param: PageParameter): Call<ApiResponse<List<LessonModel>>>

    @POST("/lesson/query/waiting")
    fun getWaitingLessons(@Body param: PageParameter): Call<ApiResponse<List<LessonModel>>>

    /**
     * Decodes into the nested LessonModel.Appointment type rather than LessonModel itself.
     */
    @POST("/lesson/preview/teacher-timetable")
    fun checkTimetable(@Body param: Map<String, Any>): Call<ApiResponse<List<LessonModel.Appointment>>>

    @POST("/lesson/report/event")
    fun reportEvent(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/search/child/moment")
    fun searchStudentMoments(@Body param: Map<String, Any>): Call<ApiResponse<List<MomentModel>>>

    @POST("/search/teacher/moment")
    fun searchTeacherMoments(@Body param: Map<String, Any>): Call<ApiResponse<List<MomentModel>>>

    @POST("/moment/query/hot")
    fun getHotMoments(@Body param: BlankModel = BlankModel()): Call<ApiResponse<List<MomentModel>>>

    /**
     * Like getChildMoments and getTeacherMoments, this takes a Map body and decodes into
     * PageResult of MomentModel.
     */
    @POST("/moment/query/time-sort")
    fun getRecentMoments(@Body param: Map<String, Any>): Call<ApiResponse<PageResult<MomentModel>>>

    @POST("/moment/query/child")
    fun getChildMoments(@Body param: Map<String, Any>): Call<ApiResponse<PageResult<MomentModel>>>

    @POST("/moment/query/moment-and-comment")
    fun getMomentAndComment(@Body param: Map<String, Any>): Call<ApiResponse<MomentAndCommentResultModel>>

    @POST("/moment/query/teacher/all")
    fun getTeacherMoments(@Body param: Map<String, Any>): Call<ApiResponse<PageResult<MomentModel>>>

    @POST("/moment/query/teacher/by-rank-id")
    fun getTeacherRankMoments(@Body param: Map<String, Any>): Call<ApiResponse<List<MomentModel>>>

    @POST("/child/query/shopping")
    fun getExchangeGoods(@Body param: BlankModel = BlankModel()): Call<ApiResponse<ExchangeGoods>>

    @POST("/child/shopping")
    fun exchangeGoods(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/child/select-head-widget")
    fun adornAvatar(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/lesson/record")
    fun record(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Map<String, Any?> allows null values in the body, unlike the Map<String, Any> bodies
     * elsewhere. How nulls are written depends on the converter.
     */
    @POST("/order/coin")
    fun createCoinOrder(@Body param: Map<String, Any?>): Call<ApiResponse<OrderModel>>

    @POST("/invite-popular/query/history")
    fun getSpreadInvites(@Body param: PageParameter): Call<ApiResponse<List<SpreadInviteRecord>>>

    @POST("/invite-popular/query/in")
    fun getSpreadCredits(@Body param: PageParameter): Call<ApiResponse<List<SpreadCreditRecord>>>

    @POST("/lesson/query/child/dir")
    fun getNavCourses(@Body param: BlankModel = BlankModel()): Call<ApiResponse<List<CourseDirModel>>>

    @POST("/lesson/query/child/dir/unique-id")
    fun getNavLessons(@Body param: Map<String, Any>): Call<ApiResponse<List<LessonModel>>>

    @POST("/child/query/roadmap/medal")
    fun fillChildMedal(@Body param: BlankModel = BlankModel()): Call<ApiResponse<ChildMedalResult>>

    /**
     * The element type OwnedGoods<AvatarFrame> is generic. Retrofit keeps the full type, so the
     * converter decodes each frame as AvatarFrame.
     */
    @POST("/child/query/roadmap/avatar")
    fun fillChildAvatarFrame(@Body param: BlankModel = BlankModel()): Call<ApiResponse<List<OwnedGoods<AvatarFrame>>>>

    @POST("/complaint/lesson/teacher")
    fun complaintTeach(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/complaint/lesson/teacher/query")
    fun getTeachComplaints(@Body param: Map<String, Any>): Call<ApiResponse<List<TeachComplaintModel>>>

    @POST("/teach-quality/coursera/dir")
    fun getTeachCourses(@Body param: BlankModel = BlankModel()): Call<ApiResponse<List<CourseDirModel>>>

    @POST("/teach-quality/coursera/dir/unique-id")
    fun getTeachLessons(@Body param: Map<String, Any>): Call<ApiResponse<List<LessonModel>>>

    /**
     * Posts to the same "/complaint/coursera/order" path as refundOrder. This variant's map may
     * hold null values, so the body contents alone separate the two requests.
     */
    @POST("/complaint/coursera/order")
    fun complaintOrder(@Body param: Map<String, Any?>): Call<ApiResponse<BlankModel>>

    /**
     * Identical path and result to complaintOrder, but with non-null map values.
     */
    @POST("/complaint/coursera/order")
    fun refundOrder(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/wallet/pay/zero-pay")
    fun prepareFreeOrder(@Body param: Map<String, Any>): Call<ApiResponse<PayModel>>

    /**
     * sync and updateVersion both send a SyncParameter. Only sync decodes a payload, a
     * URIResultModel.
     */
    @POST("/sync")
    fun sync(@Body param: SyncParameter): Call<ApiResponse<URIResultModel>>

    @POST("/sync/version/update")
    fun updateVersion(@Body param: SyncParameter): Call<ApiResponse<BlankModel>>

    @POST("/account/update/info")
    fun updateInfo(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/account/update/child/avatar")
    fun updateAvatar(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * myId is URL-encoded into {myId}, and the BackupBlackListParameter goes in the POST body.
     */
    @POST("/backup-transaction/{myId}")
    fun backupBlocker(@Path("myId") myId: String, @Body param: BackupBlackListParameter): Call<ApiResponse<BlankModel>>

    /**
     * This endpoint and switchParentMode take no input, so the request body is the default
     * BlankModel.
     */
    @POST("/child/switch-to-child")
    fun switchChildMode(@Body param: BlankModel = BlankModel()): Call<ApiResponse<BlankModel>>

    @POST("/child/switch-to-parent")
    fun switchParentMode(@Body param: BlankModel = BlankModel()): Call<ApiResponse<BlankModel>>

    /**
     * Homework is queried with a typed GetWorksParameter and decoded into a List of WorkModel.
     */
    @POST("/homework/query")
    fun getWorks(@Body param: GetWorksParameter): Call<ApiResponse<List<WorkModel>>>
}
