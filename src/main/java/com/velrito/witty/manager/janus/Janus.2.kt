package com.velrito.witty.manager.janus

/** The string parsed as a Janus id; unparseable or zero values yield null. */
val String.jInt: Long?
    get() {
        // For example "42" gives 42, while "0" and "abc" both give null.
        return this.toLongOrNull()?.takeIf { it != 0L }
    }
