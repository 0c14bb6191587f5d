/*
 * A MediaModel subclass that carries a string id supplied by the caller.
 */
package com.velrito.witty.manager.media

class IDMediaModel(val id: String) : MediaModel() {
}
