/*
 * Adds display helpers to NoticeModel: moment() parses the extra JSON of like and comment notices
 * into a MomentModel and caches it in data, and showTime() formats createdTime as month-day
 * hour:minute.
 */
@file:JvmName("NoticeModelKt")

package com.velrito.witty.model.notice

import com.velrito.witty.common.ext.fromJson
import com.velrito.witty.common.ext.toTime
import com.velrito.witty.model.moment.MomentModel

/**
 * Parses the moment carried by like/comment notices and caches it in [NoticeModel.data]
 */
fun NoticeModel.moment(): MomentModel? {
    // For any other type the result is null whatever data holds; for LIKE or COMMENT, data of
    // another class also gives null.
    var moment: MomentModel? = if (type == NoticeModel.Type.LIKE || type == NoticeModel.Type.COMMENT) data as? MomentModel else null
    // Parsing runs only while data is null, so once a MomentModel is cached, later calls return it
    // without parsing again. A null extra leaves data null, and the next call tries again.
    if ((type == NoticeModel.Type.LIKE || type == NoticeModel.Type.COMMENT) && data == null) {
        moment = extra?.fromJson(MomentModel::class.java)
        data = moment
    }
    return moment
}

/**
 * 计算通知展示时间
 */
fun NoticeModel.showTime(): String = createdTime.toTime("MM-dd HH:mm")
