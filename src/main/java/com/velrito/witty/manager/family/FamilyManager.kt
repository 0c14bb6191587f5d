/*
 * Keeps one user's families and selected child in step with the server, memory, the account
 * database and a per-user MMKV store. Families live in a list and an id-keyed map guarded by
 * locker. They are loaded from the database at construction, then replaced or patched after
 * successful API calls, with the database rows rewritten to match. The selected child and the
 * invites already seen are not held in fields but decoded from MMKV on every read and re-encoded
 * on every write. Changes are announced through EventBus, most results are delivered on the main
 * dispatcher, and many validation failures call back at once on the caller's thread.
 */
package com.velrito.witty.manager.family

import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toJson
import com.velrito.witty.common.util.DispatchQueue
import com.velrito.witty.db.AccountDatabase
import com.velrito.witty.db.Database
import com.velrito.witty.db.deleteAllFamilies
import com.velrito.witty.db.getAllFamilies
import com.velrito.witty.db.insertFamilies
import com.velrito.witty.manager.account.refreshCenter
import com.velrito.witty.manager.account.socketProvider
import com.velrito.witty.manager.other.RefreshAction
import com.velrito.witty.model.account.AccountModel
import com.velrito.witty.model.account.ChildInfo
import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.model.family.MemberInfo
import com.velrito.witty.model.family.isParent
import com.velrito.witty.model.family.member
import com.velrito.witty.net.http.ApiHelper
import com.velrito.witty.net.http.HttpResult
import com.velrito.witty.net.http.adornAvatar
import com.velrito.witty.net.http.addChild
import com.velrito.witty.net.http.addManager
import com.velrito.witty.net.http.createFamily
import com.velrito.witty.net.http.deleteManager
import com.velrito.witty.net.http.deleteMember
import com.velrito.witty.net.http.getAllFamilies
import com.velrito.witty.net.http.getFamily
import com.velrito.witty.net.http.invite
import com.velrito.witty.net.http.quitFamily
import com.velrito.witty.net.http.replyInvite
import com.velrito.witty.net.http.switchChild
import com.velrito.witty.net.http.updateAvatar
import com.velrito.witty.net.http.request.AddChildParameter
import com.velrito.witty.net.http.request.ChildParameter
import com.velrito.witty.net.http.request.CreateFamilyParameter
import com.velrito.witty.net.http.response.AvatarFrame
import com.velrito.witty.net.http.response.OwnedGoods
import com.velrito.witty.net.websocket.sendInvite
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * id is this user's id: it names the MMKV store and is matched against family members to decide
 * roles and parenthood.
 */
class FamilyManager(val id: String) {

    companion object {

        /**
         * Posted after sync replaces the family list, including the sync calls made by quitFamily
         * and update, and after createFamily adds a family.
         */
        const val EVENT_FAMILY_LIST_CHANGED = "event_family_list_changed"// 家庭列表改变了

        /**
         * Posted by update with the family as payload, both when it is patched and when it is
         * dropped.
         */
        const val EVENT_FAMILY_INFO_CHANGED = "event_family_info_changed"// 家庭信息改变了

        /**
         * Posted by every write to _currentChild, including writes of null and of an unchanged
         * child.
         */
        const val EVENT_CURRENT_CHILD_CHANGED = "event_current_child_changed"// 当前孩子改变了
    }

    /**
     * Lazy, so the MMKV store for this id is opened on first access to the selected child or the
     * invite map.
     */
    private val mmkv by lazy { MMKV.mmkvWithID(id) }

    /**
     * Guards families, familyDic and the read-modify-write of the MMKV-backed values; JVM monitors
     * are reentrant, so sync and getFamily may be called while it is already held.
     */
    private val locker = Object()

    private val db: AccountDatabase = Database.INSTANCE.accountStore

    // 所有的家庭
    private var families: MutableList<FamilyModel>

    // 所有的家庭映射
    private var familyDic: MutableMap<String, FamilyModel>

    // 当前选中的孩子
    private var _currentChild: AccountModel?
        get() {
            // Each read decodes a fresh AccountModel from JSON, so changing the returned object
            // changes nothing stored until it is assigned back.
            return mmkv.decodeString("FamilyManager/_currentChild")?.fromJson(AccountModel::class.java)
        }
        set(value) {
            mmkv.encode("FamilyManager/_currentChild", value?.toJson())
            EventBus.getDefault().post(Event(EVENT_CURRENT_CHILD_CHANGED))
        }

    // 已经处理过的邀请
    private var handledInvites: HashMap<String, InviteModel>
        get() {
            // A missing key yields an empty map; callers copy the result, add entries and assign
            // the whole map back, because each write replaces the stored JSON.
            return mmkv.decodeString("FamilyManager.handledInvites")
                ?.fromJson(object : TypeToken<HashMap<String, InviteModel>>() {})
                ?: hashMapOf()
        }
        set(value) {
            mmkv.encode("FamilyManager.handledInvites", value.toJson())
        }

    init {
        // Starts from the rows stored by the last sync, getAllFamilies, createFamily or update, so
        // families are available before any network call.
        families = db.getAllFamilies().toMutableList()
        // associateBy builds a LinkedHashMap, a subclass of HashMap, so the cast holds; with
        // duplicate ids the last family wins in the map while the list keeps both.
        familyDic = families.associateBy { it.id } as HashMap<String, FamilyModel>

        // Registration lets onEventBus receive invite events until deinit is called.
        EventBus.getDefault().register(this)
    }

    /**
     * Must be called when the manager is dropped; otherwise EventBus keeps a reference and keeps
     * delivering invite events to it.
     */
    fun deinit() {
        EventBus.getDefault().unregister(this)
    }

    val hasFamily: Boolean
        get() = synchronized(locker) {
            families.size != 0
        }

    /**
     * Null when there is no current family or member(id) finds nothing for this user.
     */
    val myRole: Int?
        get() = this.currentFamily?.member(id)?.role

    val myRoleName: String?
        get() = this.currentFamily?.member(id)?.roleName

    val currentFamily: FamilyModel?
        get() {
            // Goes from the selected child's familyId to the cached map; a child whose family is
            // not cached gives null, and no fetch is made.
            val familyId = currentChild?.childInfo?.familyId ?: return null
            return synchronized(locker) {
                familyDic[familyId]
            }
        }

    val currentChild: AccountModel?
        get() = synchronized(locker) {
            // The read is under the lock but still decodes MMKV, so two reads return separate
            // objects.
            _currentChild
        }

    val currentChildInfo: ChildInfo?
        get() = currentChild?.childInfo

    /**
     * A null families keeps the current list and database rows; currentChild is always written, so
     * passing null clears the selection, and both cases post the child-changed event.
     */
    fun sync(families: List<FamilyModel>?, currentChild: AccountModel?, invites: List<InviteModel>? = null) {
        synchronized(locker) {
            if (families != null) {
                this.families = ArrayList(families)
                this.familyDic = this.families.associateBy { it.id } as HashMap<String, FamilyModel>
                // Rows are deleted before inserting, so families missing from the new list leave
                // the database too.
                db.deleteAllFamilies()
                db.insertFamilies(this.families)
            }
            this._currentChild = currentChild
            if (invites != null) {
                // Incoming invites overwrite stored ones with the same id, e.g. stored {a} plus
                // incoming [a', b] gives {a: a', b}.
                HashMap(handledInvites).also { dic ->
                    invites.forEach {
                        dic[it.id] = it
                    }
                }.also { dic ->
                    handledInvites = dic
                }
            }
        }
        // Posted after the lock is released, and posted even when families was null.
        EventBus.getDefault().post(Event(EVENT_FAMILY_LIST_CHANGED))
    }

    /**
     * POSTING runs the handler on the thread that posted the event, so the MMKV reads and writes
     * below happen there.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun onEventBus(event: Event) {
        if (event.action == "WSPackageIntent/INVITE") {
            // The safe cast checks only that obj1 is a List; element types are not checked here.
            val invites = event.obj1 as? List<InviteModel>
            if (invites != null) {
                val filtered = arrayListOf<InviteModel>()
                synchronized(locker) {
                    // Checking against the copy being filled also drops repeats within one batch:
                    // stored {a} with incoming [a, b, b] yields filtered [b].
                    val dic = HashMap(handledInvites)
                    invites.forEach { invite ->
                        if (dic[invite.id] == null) {
                            dic[invite.id] = invite
                            filtered += invite
                        }
                    }
                    // The merged map is written back before dispatch, so later events carrying the
                    // same ids are filtered out; the list is passed on even when empty.
                    handledInvites = dic
                }
                // 在主线程通知新收到的邀请
                DispatchQueue.main.post(InvitesHandler(filtered))
            }
        }
    }

    /**
     * 创建家庭
     * @param scope CoroutineScope
     * @param roleType 角色
     * @param child 孩子
     * @param completion 回调，是否成功，家庭，创建失败信息
     */
    fun createFamily(scope: CoroutineScope, roleType: Int, child: ChildInfo, completion: (Boolean, FamilyModel?, String?) -> Unit) {
        // Only roles 1 and 2 are accepted; any other value fails without a request.
        if (roleType == 1 || roleType == 2) {
            // The !! throws if Role.name returns null for the role.
            val roleName = MemberInfo.Role.name(roleType)!!
            val parameter = CreateFamilyParameter(id, roleType, roleName, ChildParameter(childInfo = child))
            ApiHelper.INSTANCE.createFamily(scope, parameter) { result ->
                val family = result.success?.family
                if (family != null) {
                    // The new family's first child becomes the current child.
                    family.children.firstOrNull()?.let { select(it) }
                    // The selection above is written before the family joins the list, map and
                    // database; families.add does not check for an entry with the same id, unlike
                    // update.
                    synchronized(locker) {
                        families.add(family)
                        familyDic[family.id] = family
                        db.insertFamilies(listOf(family))
                    }
                    EventBus.getDefault().post(Event(EVENT_FAMILY_LIST_CHANGED))
                }
                // Completion runs on the main dispatcher in both outcomes; the message is null
                // when there is no failure.
                scope.launch(Dispatchers.Main) {
                    completion(family != null, family, result.failure?.localizedDescription)
                }
            }
        } else {
            // Launched rather than called directly, so the rejection also arrives on the main
            // dispatcher.
            scope.launch(Dispatchers.Main) {
                completion(false, null, "创建家庭的孩子角色是家长或者管理员")
            }
        }
    }

    /**
     * 孩子退出家庭
     * @param scope CoroutineScope
     * @param completion Function2<Boolean, String?, Unit>
     */
    private fun quitFamily(scope: CoroutineScope, family: FamilyModel, completion: (Boolean, String?) -> Unit) {
        // Members for whom isParent(id) holds cannot leave; this rejection, like those in
        // unbindChild, calls completion directly on the caller's thread.
        if (family.isParent(id)) {
            completion(false, "父母不能解绑孩子")
            return
        }
        ApiHelper.INSTANCE.quitFamily(scope, family.id) { result ->
            val success = result.success != null
            if (success) {
                // The copy is taken, trimmed and synced under the lock; sync then replaces the
                // whole list, the map and the stored rows.
                synchronized(locker) {
                    val remaining = ArrayList(families)
                    remaining.removeAll { it.id == family.id }
                    // The selection is cleared only when it belongs to the family being left; sync
                    // then posts the list-changed and child-changed events.
                    sync(remaining, if (currentChildInfo?.familyId == family.id) null else currentChild)
                }
                refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
            }
            // withContext makes the result block a suspending one; completion runs on Main after
            // local state has been updated.
            withContext(Dispatchers.Main) {
                completion(success, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * 解除家庭成员
     * @param scope CoroutineScope
     * @param child AccountModel
     * @param completion Function2<Boolean, String?, Unit>
     */
    fun unbindChild(scope: CoroutineScope, child: AccountModel, completion: (Boolean, String?) -> Unit) {
        // The family is found only in the local cache; a child whose family is not cached fails
        // without a request.
        val familyId = child.childInfo?.familyId
        if (familyId == null) {
            completion(false, "孩子信息错误")
            return
        }
        val family = synchronized(locker) {
            familyDic[familyId]
        }
        if (family == null) {
            completion(false, "孩子信息错误")
            return
        }
        // The parent check, the request and the local removal all happen in quitFamily.
        quitFamily(scope, family, completion)
    }

    fun addChild(scope: CoroutineScope, child: ChildInfo, family: FamilyModel, completion: (Boolean, FamilyModel?, String?) -> Unit) {
        // The size check runs before the parent check, so a full family reports the limit even to
        // a non-parent; e.g. 5 existing children rejects, 4 lets the request go.
        val max = 5
        if (family.children.size >= max) {
            completion(false, null, "一个家庭最多只能添加${max}个孩子")
            return
        }
        if (!family.isParent(id)) {
            completion(false, null, "只有父母才能添加孩子")
            return
        }
        val parameter = AddChildParameter(family.id, ChildParameter(childInfo = child))
        ApiHelper.INSTANCE.addChild(scope, parameter) { result ->
            val success = result.success != null
            if (success) {
                // The refetch runs in GlobalScope and is not awaited, so completion may run before
                // the local copy is refreshed; completion receives the caller's family object, not
                // the refetched one.
                updateFamilyFromService(family.id) {}
                refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
            }
            withContext(Dispatchers.Main) {
                completion(success, if (success) family else null, result.failure?.localizedDescription)
            }
        }
    }

    fun updateAvatar(scope: CoroutineScope, url: String, completion: (Boolean, String?) -> Unit) {
        // currentChild decodes a separate copy, which is changed below and written back through
        // select.
        val currentChild = currentChild
        if (currentChild == null) {
            completion(false, "你还没有添加孩子")
            return
        }
        val childInfo = currentChild.childInfo
        if (childInfo == null) {
            completion(false, "当前账户无效")
            return
        }
        ApiHelper.INSTANCE.updateAvatar(scope, url) { result ->
            val success = result.success != null
            if (success) {
                // Changes the decoded copy, then select writes it back to MMKV and posts the
                // child-changed event, unless another child has been selected meanwhile.
                childInfo.avatar = url
                currentChild.childInfo = childInfo
                synchronized(locker) {
                    if (_currentChild?.id == currentChild.id) {
                        select(currentChild)
                    }
                }
            }
            // Completion runs on Main whether or not the selection was written back.
            withContext(Dispatchers.Main) {
                completion(success, result.failure?.localizedDescription)
            }
        }
    }

    fun adornAvatar(scope: CoroutineScope, frame: OwnedGoods<AvatarFrame>, completion: (Boolean, String?) -> Unit) {
        // The child and its info are captured before the request and handed to adornAvatarResult
        // together with the raw result.
        val currentChild = currentChild
        if (currentChild == null) {
            completion(false, "你还没有添加孩子")
            return
        }
        val childInfo = currentChild.childInfo
        if (childInfo == null) {
            completion(false, "当前账户无效")
            return
        }
        ApiHelper.INSTANCE.adornAvatar(scope, frame.id) { result ->
            adornAvatarResult(childInfo, frame, currentChild, result, completion)
        }
    }

    /**
     * 切换当前孩子
     * @param child 待切换的孩子
     */
    fun switchChild(scope: CoroutineScope, child: AccountModel, completion: (Boolean, String?) -> Unit) {
        // Selecting the already selected child succeeds at once without a request; matching is by
        // id only.
        if (currentChild?.id == child.id) {
            completion(true, null)
            return
        }
        val childInfo = child.childInfo
        if (childInfo == null) {
            completion(false, "孩子信息错误")
            return
        }
        // The server call uses the child's familyId and id; handling of the result is left to
        // SwitchChildTask.
        ApiHelper.INSTANCE.switchChild(scope, childInfo.familyId, child.id) { result ->
            SwitchChildTask(this, child, completion).execute(result)
        }
    }

    /**
     * 添加家庭管理人员
     */
    fun addManager(scope: CoroutineScope, target: String, family: FamilyModel, completion: (Boolean, String?) -> Unit) {
        // Only members passing isParent(id) may add managers; others fail on the caller's thread
        // without a request.
        if (!family.isParent(id)) {
            completion(false, "只有父母才能添加管理员")
            return
        }
        ApiHelper.INSTANCE.addManager(scope, family.id, target) { result ->
            val success = result.success != null
            if (success) {
                // Same pattern as addChild: the family is refetched in the background and
                // refreshCenter notified, while completion reports only the request result.
                updateFamilyFromService(family.id) {}
                refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
            }
            withContext(Dispatchers.Main) {
                completion(success, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * 解除家庭管理人员
     */
    fun deleteManager(scope: CoroutineScope, target: String, family: FamilyModel, completion: (Boolean, String?) -> Unit) {
        // Same parent-only rule and refetch pattern as addManager.
        if (!family.isParent(id)) {
            completion(false, "只有父母才能移除管理员")
            return
        }
        ApiHelper.INSTANCE.deleteManager(scope, family.id, target) { result ->
            val success = result.success != null
            if (success) {
                updateFamilyFromService(family.id) {}
                refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
            }
            withContext(Dispatchers.Main) {
                completion(success, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * 解除家庭成员
     */
    fun deleteMember(scope: CoroutineScope, member: String, family: FamilyModel, completion: (Boolean, String?) -> Unit) {
        // Same parent-only rule and refetch pattern as addManager, applied to removing a member by
        // id.
        if (!family.isParent(id)) {
            completion(false, "只有父母才能移除成员")
            return
        }
        ApiHelper.INSTANCE.deleteMember(scope, family.id, member) { result ->
            val success = result.success != null
            if (success) {
                updateFamilyFromService(family.id) {}
                refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
            }
            withContext(Dispatchers.Main) {
                completion(success, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * 获取家庭
     */
    fun updateFamilyFromService(familyId: String, completion: (HttpResult) -> Unit) {
        // GlobalScope keeps the fetch alive regardless of any caller scope; completion is called
        // on the callback's thread, not switched to Main, and receives the HTTP result even on
        // failure.
        ApiHelper.INSTANCE.getFamily(GlobalScope, familyId) {
            val family = it.success
            if (family != null) {
                // update either patches the family or, if this user is no longer a member, drops
                // it.
                update(family)
            }
            completion(it.result)
        }
    }

    fun invite(
        scope: CoroutineScope,
        child: AccountModel,
        roleType: Int,
        roleName: String,
        target: String,
        completion: (Boolean, InviteModel?, String?) -> Unit,
    ) {
        // Both the family and the child info must be found locally; rejections are launched on
        // Main like the results.
        val family = getFamily(child)
        val childInfo = child.childInfo
        if (family == null || childInfo == null) {
            scope.launch(Dispatchers.Main) {
                completion(false, null, "家庭信息错误")
            }
            return
        }
        if (!family.isParent(id)) {
            scope.launch(Dispatchers.Main) {
                completion(false, null, "只有“${childInfo.name}”的父母才能邀请")
            }
            return
        }
        // The description names the child and this user's role name in the family, both taken from
        // local data.
        val description = "“${childInfo.name}”的${family.member(id)?.roleName}"
        ApiHelper.INSTANCE.invite(scope, family.id, description, roleType, roleName, target) { result ->
            val invite = result.success
            // The socket message is sent only when the created invite names an acceptor, and its
            // outcome is ignored; completion reports the HTTP result alone.
            if (invite != null && invite.acceptor.isNotEmpty()) {
                socketProvider.sendInvite(invite) { _, _ -> }
            }
            withContext(Dispatchers.Main) {
                completion(result.success != null, result.success, result.failure?.localizedDescription)
            }
        }
    }

    fun replyInvite(scope: CoroutineScope, invite: InviteModel, action: Int, completion: (Boolean, String?) -> Unit) {
        ApiHelper.INSTANCE.replyInvite(scope, invite, action) { result ->
            val family = result.success
            if (family != null) {
                // update may drop the family again if this user is not among its members.
                update(family)
                // A first child of the joined family is selected only when nothing is selected
                // yet, so an existing selection is kept.
                if (currentChild == null) {
                    family.children.firstOrNull()?.let { select(it) }
                }
                refreshCenter.sendRefresh(family, RefreshAction.UPDATE)
            }
            withContext(Dispatchers.Main) {
                completion(family != null, result.failure?.localizedDescription)
            }
        }
    }

    fun getAllFamilies(scope: CoroutineScope, completion: (List<FamilyModel>?, HttpResult?) -> Unit) {
        ApiHelper.INSTANCE.getAllFamilies(scope) { result ->
            val families = result.success
            if (families != null) {
                // Replaces list, map and database rows like sync, but leaves the selected child
                // alone and posts no list-changed event; completion gets null families on failure.
                synchronized(locker) {
                    this@FamilyManager.families = ArrayList(families)
                    familyDic = families.associateBy { it.id } as HashMap<String, FamilyModel>
                    db.deleteAllFamilies()
                    db.insertFamilies(families)
                }
            }
            withContext(Dispatchers.Main) {
                completion(families, result.result)
            }
        }
    }

    fun refreshCurrentFamily(scope: CoroutineScope, completion: (Boolean, String?) -> Unit) {
        // Uses the cached current family's id; without a selected child whose family is cached, it
        // fails without a request.
        val familyId = currentFamily?.id
        if (familyId == null) {
            scope.launch(Dispatchers.Main) {
                completion(false, "角色错误")
            }
            return
        }
        ApiHelper.INSTANCE.getFamily(scope, familyId) { result ->
            val family = result.success
            if (family != null) {
                update(family)
            }
            withContext(Dispatchers.Main) {
                completion(family != null, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * The MMKV write and the child-changed event both happen while locker is held, so handlers
     * that run on the posting thread run under the lock.
     */
    internal fun select(child: AccountModel) {
        synchronized(locker) {
            _currentChild = child
        }
    }

    fun allChildren(): List<AccountModel> {
        synchronized(locker) {
            // Children of families where this user is a parent come first, then all others, each
            // group in list order; e.g. [F1 (not parent: c1), F2 (parent: c2, c3)] gives [c2, c3,
            // c1]. A child in two families appears twice.
            val mine = mutableListOf<AccountModel>()
            val others = mutableListOf<AccountModel>()
            for (family in families) {
                val isParent = family.isParent(id)
                for (child in family.children) {
                    if (isParent) {
                        mine += child
                    } else {
                        others += child
                    }
                }
            }
            mine.addAll(others)
            return mine
        }
    }

    val myFamily: FamilyModel?
        get() = synchronized(locker) {
            // First family in list order where this user's role is 1 or 2; since update moves
            // patched families to the end, the answer can change after a refresh.
            families.firstOrNull {
                val role = it.member(id)?.role
                role == 1 || role == 2
            }
        }

    fun getFamily(byChild: AccountModel): FamilyModel? {
        // Null when the child has no childInfo or its family is not cached.
        return byChild.childInfo?.let {
            synchronized(locker) {
                getFamily(it.familyId)
            }
        }
    }

    fun getFamily(byId: String): FamilyModel? {
        return synchronized(locker) {
            familyDic[byId]
        }
    }

    fun relation(forChild: AccountModel): MemberInfo? {
        return getFamily(forChild)?.member(id)
    }

    /**
     * Roles 1 and 2 are counted, the same pair as myFamily and createFamily; unlike allChildren
     * this does not use isParent.
     */
    fun isMyChild(child: AccountModel): Boolean {
        val member = relation(child)
        return if (member == null) {
            false
        } else {
            member.role == 1 || member.role == 2
        }
    }

    fun findChild(id: String): AccountModel? {
        // The parameter id shadows the property id, so the lambda compares against the argument,
        // not this user's id; each call rebuilds the full child list.
        return allChildren().firstOrNull { it.id == id }
    }

    /**
     * 用服务器的最新家庭覆盖本地家庭
     */
    internal fun update(family: FamilyModel) {
        // Membership is tested by a member whose user equals id; no match means this user is no
        // longer in the family.
        if (family.members.find { it.user == id } == null) {
            // 已经不属于这个家庭了
            synchronized(locker) {
                val families = ArrayList(families).also {
                    it.removeAll { item -> item.id == family.id }
                }
                val currentChild = currentChild
                val childFamilyId = currentChildInfo?.familyId ?: "c"
                // childId is the AccountModel passed to sync: null when the selected child's
                // family is the dropped one, otherwise the current selection.
                val childId = if (childFamilyId == family.id) null else currentChild
                sync(families, childId)
            }
            // Both branches post the account-info event and then the family-info event with the
            // server's family; this branch has already posted list-changed and child-changed
            // through sync.
            EventBus.getDefault().post(Event("event_current_account_info_changed"))
            EventBus.getDefault().post(Event(EVENT_FAMILY_INFO_CHANGED, family))
        } else {
            synchronized(locker) {
                // Remove then append, so the updated family moves to the end of the list;
                // allChildren and myFamily follow this order.
                families.removeAll { it.id == family.id }
                families.add(family)
                familyDic[family.id] = family
                // Only this family's row is inserted; the in-place list change needs families to
                // be mutable, which every assignment to it provides.
                db.insertFamilies(listOf(family))
            }
            EventBus.getDefault().post(Event("event_current_account_info_changed"))
            EventBus.getDefault().post(Event(EVENT_FAMILY_INFO_CHANGED, family))
        }
    }
}
