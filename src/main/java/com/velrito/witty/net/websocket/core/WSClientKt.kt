package com.velrito.witty.net.websocket.core
