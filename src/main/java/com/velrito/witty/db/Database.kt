package com.velrito.witty.db

class Database private constructor() {
    /**
     * Holder object: the JVM creates the instance once, on first access.
     */
    private object Singleton {
        val value = Database()
    }

    val common by lazy { CommonDatabase() }
    val error by lazy { AccountDatabase("error") }
    var account: AccountDatabase? = null

    fun initAccountStore(id: String) {
        // The previous account store is deinitialised before the new one replaces it.
        account?.deinit()
        account = AccountDatabase(id)
    }

    // Falls back to the shared "error" store when no account store is set
    val accountStore
        get() = account ?: error

    companion object {
        val INSTANCE = Singleton.value
    }
}
