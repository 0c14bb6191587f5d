/*
 * Extension functions that read and write families in the account's family box, converting between
 * FamilyModel and the stored Family entity. The writing functions return early on a closed store
 * or an empty list and otherwise run in one transaction. A model whose dbId is 0 first takes the
 * dbId of the stored row with the same id (case-sensitive match). This lets put overwrite that row
 * rather than add a duplicate; dbId stays 0 when no row matches.
 */
package com.velrito.witty.db

import com.velrito.witty.model.family.FamilyModel
import com.velrito.witty.model.family.Family_
import io.objectbox.query.QueryBuilder.StringOrder

fun AccountDatabase.getAllFamilies(): List<FamilyModel>{
    val models = arrayListOf<FamilyModel>()
    val entities = familyBox.query().build().find()
    entities.forEach {
        models.add(it.toModel())
    }
    return models
}

fun AccountDatabase.insertFamilies(models: List<FamilyModel>){
    if(boxStore.isClosed||models.isEmpty()){
        return
    }
    boxStore.runInTx {
        // Keeps only the first model for each id, so two models with id "a" write a single row.
        val list = models.distinctBy { it.id }
        // apply changes the caller's own model, so a dbId found here stays set on it after the
        // call returns.
        familyBox.put(list.map { it.apply {
            if(dbId==0L){
                dbId = familyBox.query().equal(Family_.id,id,StringOrder.CASE_SENSITIVE).build().property(Family_.dbId).findLong() ?: 0
            }
        }.toEntity() })
    }
}

/**
 * Follows the same steps as insertFamilies.
 */
fun AccountDatabase.update(models: List<FamilyModel>){
    if(boxStore.isClosed||models.isEmpty()){
        return
    }
    boxStore.runInTx {
        val list = models.distinctBy { it.id }
        familyBox.put(list.map { it.apply {
            if(dbId==0L){
                dbId = familyBox.query().equal(Family_.id,id,StringOrder.CASE_SENSITIVE).build().property(Family_.dbId).findLong() ?: 0
            }
        }.toEntity() })
    }
}

fun AccountDatabase.delete(models: List<FamilyModel>){
    if(boxStore.isClosed||models.isEmpty()){
        return
    }
    boxStore.runInTx {
        // Models with no stored row keep dbId 0 and are dropped before remove is called.
        familyBox.remove(models.map {
            if(it.dbId==0L){
                it.dbId = familyBox.query().equal(Family_.id,it.id,StringOrder.CASE_SENSITIVE).build().property(Family_.dbId).findLong() ?: 0
            }
            it.toEntity()
        }.filter { it.dbId>0 })
    }
}

/**
 * 删除全部
 */
fun AccountDatabase.deleteAllFamilies() {
    familyBox.removeAll()
}
