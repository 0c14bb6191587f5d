/*
 * Wallet-update callback used after publishing; it ignores both arguments.
 */
package com.velrito.witty.manager.moment

internal val sendMomentWalletCallback: (Boolean, String?) -> Unit = { _, _ ->

}
