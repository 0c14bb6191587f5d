/*
 * Compile-time string constants for per-vendor push app credentials: keys, a secret and an ID.
 */
package com.velrito.push.util

const val OPPO_APP_KEY = "YOUR_OPPO_APP_KEY"
const val OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET"
const val XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID"
const val XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY"
