/*
 * Creates SessionModel instances and makes sure each one's folder exists on disk before returning
 * it.
 */
package com.velrito.witty.manager.chat

import com.velrito.witty.common.ext.getTrueTime
import com.velrito.witty.model.chat.SessionModel
import com.velrito.witty.model.chat.getFolderPath
import java.io.File
import java.util.Date

object SessionFactory {

    /**
     * SessionModel.getSessionId derives the id from target, id and type, and readTime starts at
     * the current time.
     */
    fun createSession(target: String, type: Int, id: String): SessionModel {
        val session = SessionModel()
        session.id = SessionModel.getSessionId(target, id, type)
        session.target =  target
        session.type = type
        session.readTime = Date().getTrueTime()
        createSessionFolder(session)
        return session
    }

    /**
     * Secret sessions are type 5, take the given id as is, have no target and start with a fixed
     * readTime of 2000 ms.
     */
    fun createSecretSession(id: String): SessionModel {
        val session = SessionModel()
        session.id = id
        session.type = 5
        session.readTime = 1000L * 2
        createSessionFolder(session)
        return session
    }

    /**
     * Creates the folder and any missing parents only when absent; the mkdirs result is not
     * checked.
     */
    fun createSessionFolder(session: SessionModel) {
        File(session.getFolderPath()).let {
            if (it.exists().not()) {
                it.mkdirs()
            }
        }
    }

}
