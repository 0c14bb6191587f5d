/*
 * Turns one incoming intent package into typed models and broadcasts them on EventBus. process
 * deserializes each JSON entry by the package's intent, keeps the non-null results and posts them
 * as one Event whose name comes from the same intent.
 */
package com.velrito.witty.net.websocket

import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.Event
import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.manager.other.model.RefreshModel
import com.velrito.witty.manager.room.RoomSyncPackage
import com.velrito.witty.model.chat.MessageModel
import com.velrito.witty.model.family.InviteModel
import com.velrito.witty.model.notice.NoticeModel
import com.velrito.witty.net.websocket.model.MessageROModel

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

object WSIntentProcessor {
    /**
     * An Event is posted even when nothing deserializes; e.g. an intent of 5 posts UNKNOWN with an
     * empty list.
     */
    fun process(pkg: WSIntentPackage) {
        val list = ArrayList<Any>()

        pkg.pkg.forEach {
            val model = deserializePackage(pkg.intent, it)
            model?.let {
                list.add(it)
            }
        }

        EventBus.getDefault().post(Event(notificationName(pkg.intent), list))
    }

    /**
     * Each named intent maps to a WSPackageIntent/ name; everything else, UNKNOWN included,
     * becomes UNKNOWN.
     */
    private fun notificationName(intent: Int): String {
        return when (intent) {
            WSPackageIntent.NORMAL_MESSAGE -> "WSPackageIntent/NORMAL_MESSAGE"
            WSPackageIntent.OPERATION_MESSAGE -> "WSPackageIntent/OPERATION_MESSAGE"
            WSPackageIntent.NOTICE -> "WSPackageIntent/NOTICE"
            WSPackageIntent.REFRESH_HORN -> "WSPackageIntent/REFRESH_HORN"
            WSPackageIntent.INVITE -> "WSPackageIntent/INVITE"
            WSPackageIntent.ROOM_SYNC -> "WSPackageIntent/ROOM_SYNC"
            else -> {
                "UNKNOWN"
            }
        }
    }

    /**
     * Each entry is read as a WSBodyContent of the intent's model type and only its pkg is kept;
     * an entry that parses to null or has no package yields null, which process drops.
     */
    private fun deserializePackage(intent: Int, dic: JsonObject): Any? {
        return when (intent) {
            WSPackageIntent.NORMAL_MESSAGE -> {
                (dic.fromJson<WSBodyContent<MessageModel>>(object : TypeToken<WSBodyContent<MessageModel>>() {}))?.pkg
            }
            WSPackageIntent.OPERATION_MESSAGE -> {
                (dic.fromJson<WSBodyContent<MessageROModel>>(object : TypeToken<WSBodyContent<MessageROModel>>() {}))?.pkg
            }
            WSPackageIntent.REFRESH_HORN -> {
                (dic.fromJson<WSBodyContent<RefreshModel>>(object : TypeToken<WSBodyContent<RefreshModel>>() {}))?.pkg
            }
            WSPackageIntent.NOTICE -> {
                (dic.fromJson<WSBodyContent<NoticeModel>>(object : TypeToken<WSBodyContent<NoticeModel>>() {}))?.pkg
            }
            WSPackageIntent.ROOM_SYNC -> {
                (dic.fromJson<WSBodyContent<RoomSyncPackage>>(object : TypeToken<WSBodyContent<RoomSyncPackage>>() {}))?.pkg
            }
            WSPackageIntent.INVITE -> {
                (dic.fromJson<WSBodyContent<InviteModel>>(object : TypeToken<WSBodyContent<InviteModel>>() {}))?.pkg
            }
            else -> {
                null
            }
        }
    }
}
