/*
 * Holds a header, an order and optional string parameters.
 */
package com.velrito.witty.manager.other

data class SchemaModel(val header: String, val order: String, val parameters: Map<String, String>?)
