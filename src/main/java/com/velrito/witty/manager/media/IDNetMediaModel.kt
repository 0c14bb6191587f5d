/*
 * Wraps a MediaModel as a NetMediaModel and gives each instance a fresh random UUID string as its
 * id.
 */
package com.velrito.witty.manager.media

import java.util.UUID

class IDNetMediaModel(media: MediaModel) : NetMediaModel(media) {

    val id = UUID.randomUUID().toString()
}
