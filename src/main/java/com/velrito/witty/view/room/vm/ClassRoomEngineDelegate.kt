/*
 * Callbacks a ClassRoomEngine sends its listener about room joining, observers and publishers
 * coming and going, publisher status, new streams, errors and local or remote bad network. Each
 * one receives the engine, so one delegate can serve several engines.
 */
package com.velrito.witty.view.room.vm

interface ClassRoomEngineDelegate {
    fun onJoining(engine: ClassRoomEngine, id: String)
    fun onObserverJoined(engine: ClassRoomEngine, observer: String)
    fun onObserverLeave(engine: ClassRoomEngine, observer: String)
    fun onError(engine: ClassRoomEngine, error: Throwable)
    fun onLocalBadNetwork(engine: ClassRoomEngine)
    fun onRemoteBadNetwork(engine: ClassRoomEngine)
    fun onPublisherStatusChanged(engine: ClassRoomEngine, publisher: String, status: JoinStatus)
    fun onPublisherJoined(engine: ClassRoomEngine, publisher: String)
    fun onPublisherLeave(engine: ClassRoomEngine, publisher: String)
    fun onAddStream(engine: ClassRoomEngine, publisher: String)
}
