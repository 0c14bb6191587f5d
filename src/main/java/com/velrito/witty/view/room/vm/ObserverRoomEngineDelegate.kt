/*
 * Callbacks an ObserverRoomEngine sends its listener about joining, observers and publishers
 * coming and going, errors, new streams and online changes. Bad-network warnings come separately
 * for the teacher and the student. Each callback receives the engine, so one delegate can serve
 * several engines.
 */
package com.velrito.witty.view.room.vm

interface ObserverRoomEngineDelegate {
    fun onJoining(engine: ObserverRoomEngine, id: String)
    fun onObserverJoined(engine: ObserverRoomEngine, observer: String)
    fun onObserverLeave(engine: ObserverRoomEngine, observer: String)
    fun onError(engine: ObserverRoomEngine, error: Throwable)
    fun onTeacherBadNetwork(engine: ObserverRoomEngine)
    fun onStudentBadNetwork(engine: ObserverRoomEngine)
    fun onPublisherJoined(engine: ObserverRoomEngine, publisher: String)
    fun onPublisherLeave(engine: ObserverRoomEngine, publisher: String)
    fun onAddStream(engine: ObserverRoomEngine, publisher: String)
    fun onOnlineChanged(engine: ObserverRoomEngine, online: Boolean, publisher: String)
}
