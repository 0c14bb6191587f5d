/*
 * Callback for sharing a moment; it ignores both of its arguments.
 */
package com.velrito.witty.manager.moment

internal val shareMomentCallback: (Boolean, String?) -> Unit = { _, _ ->

}
