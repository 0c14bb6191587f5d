/*
 * Saves, deletes and lists SilentTask rows in an ObjectBox box, matching rows by string id.
 */
package com.velrito.witty.db

import com.velrito.witty.manager.silenttask.AsyncTask_
import com.velrito.witty.manager.silenttask.SilentTask
import io.objectbox.kotlin.query
import io.objectbox.query.QueryBuilder.StringOrder

fun AccountDatabase.updateTask(model: SilentTask) {
    if (boxStore.isClosed) return
    // Skips when the store is closed; otherwise a dbId of 0 is replaced by the matching row's dbId
    // so put updates in place.
    if (model.dbId == 0L) {
        model.dbId = silentTaskBox.query {
            equal(AsyncTask_.id, model.id, StringOrder.CASE_SENSITIVE)
        }.property(AsyncTask_.dbId).findLong() ?: 0L
    }
    silentTaskBox.put(model.toEntity())
}

fun AccountDatabase.deleteTask(id: String) {
    silentTaskBox.query {
        equal(AsyncTask_.id, id, StringOrder.CASE_SENSITIVE)
    }.findFirst()?.run {
        silentTaskBox.remove(this)
    }
}

fun AccountDatabase.getAllTasks(): List<SilentTask> {
    return silentTaskBox.query {

    }.find().map { it.toModel() }
}
