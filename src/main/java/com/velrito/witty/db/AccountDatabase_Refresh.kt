/*
 * Reads, batch-inserts and deletes RefreshModel rows in an ObjectBox box, identifying rows by
 * their string id.
 */
package com.velrito.witty.db

import com.velrito.witty.manager.other.model.RefreshModel
import com.velrito.witty.manager.other.model.Refresh_
import io.objectbox.kotlin.query
import io.objectbox.query.QueryBuilder.StringOrder

fun AccountDatabase.getAllRefresh(): MutableList<RefreshModel> = refreshBox.query { }.find().mapTo(mutableListOf()) { it.toModel() }

fun AccountDatabase.insert(models: List<RefreshModel>) {
    // Inside one transaction, each model with dbId 0 takes the dbId of the row with the same id,
    // so put replaces that row rather than duplicating it.
    if (boxStore.isClosed || models.isEmpty()) return
    boxStore.runInTx {
        val entities = models.map {
            if (it.dbId == 0L) {
                it.dbId = refreshBox.query {
                    equal(Refresh_.id, it.id, StringOrder.CASE_SENSITIVE)
                }.property(Refresh_.dbId).findLong() ?: 0L
            }
            it.toEntity()
        }
        refreshBox.put(entities)
    }
}

fun AccountDatabase.delete(model: RefreshModel) {
    refreshBox.query {
        equal(Refresh_.id, model.id, StringOrder.CASE_SENSITIVE)
    }.findFirst()?.run {
        refreshBox.remove(this)
    }

}
