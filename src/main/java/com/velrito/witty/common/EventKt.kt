/*
 * Action strings that identify events on the event bus, for use as an Event's action value. The
 * JvmName annotation keeps these constants in a class named EventKt, so Java code reaches them
 * through that name. Receivers compare the action string, so each value must stay distinct.
 */
@file:JvmName("EventKt")

package com.velrito.witty.common

/**
 * ------------------- Event Bus -------------------
 */
const val EVENT_APPLICATION_ACTIVE = "event_application_active" // Application生命周期事件

const val EVENT_APPLICATION_PASSIVE = "event_application_passive" // Application生命周期事件

const val SESSION_MESSAGE_CHANGED = "session_message_changed" // 实时消息处理事件

const val MESSAGE_LIST_ADD = "MESSAGE_LIST_ADD"

const val MESSAGE_LIST_DELETE = "MESSAGE_LIST_DELETE"

const val MESSAGE_UPDATE = "MESSAGE_UPDATE" // 消息更新

const val MESSAGE_STATUS_CHANGED = "MESSAGE_STATUS_CHANGED" // 消息状态更改

const val MESSAGE_EXCHANGE = "MESSAGE_EXCHANGE" // 占位消息更改

const val MESSAGE_BURN = "MESSAGE_BURN" // 焚毁消息

const val MESSAGE_UPLOAD_PROGRESS_CHANGED = "MESSAGE_UPLOAD_PROGRESS_CHANGED"

const val SESSION_QUIT = "session_quit" // 事件退出会话
