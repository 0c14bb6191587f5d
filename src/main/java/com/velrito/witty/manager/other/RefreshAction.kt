/*
 * Names the insert, update and delete actions; sendRefresh maps only UPDATE specially.
 */
package com.velrito.witty.manager.other

enum class RefreshAction {
    INSERT,
    UPDATE,
    DELETE,
}
