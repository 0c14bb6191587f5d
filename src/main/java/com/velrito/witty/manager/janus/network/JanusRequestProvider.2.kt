package com.velrito.witty.manager.janus.network
