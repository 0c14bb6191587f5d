package com.velrito.witty.manager.moment

// Stops retrying once the attempt count reaches 5
internal val sendMomentCountCheck: (Long, Int) -> Boolean = { _, size ->
    size >= 5
}
