package com.velrito.witty.manager.moment

/**
 * No-op (Boolean, String?) callback used by the send-comment flow.
 */
internal val sendCommentWalletCallback: (Boolean, String?) -> Unit = { _, _ -> }
