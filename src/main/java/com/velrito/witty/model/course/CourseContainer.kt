/*
 * Models a container whose raw target JSON stays unparsed until mapping ends, then becomes a
 * CourseGroup or CoursePackage by type. The nested deserializer maps the outer fields first and
 * only then calls didFinishMapping, which also runs the child's own post-mapping step.
 */
package com.velrito.witty.model.course

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.velrito.witty.common.ext.fromJson
import java.lang.reflect.Type

// target 按 type 映射：0 为 CourseGroup，1 为 CoursePackage
class CourseContainer {

    @SerializedName("_id")
    var id: String = ""

    @SerializedName("createdTime")
    var createdTime: Long = 0

    @SerializedName("type")
    var type: Int = 0

    @SerializedName("target")
    var target: JsonElement? = null

    var group: CourseGroup? = null

    var `package`: CoursePackage? = null

    class CourseContainerDeserializer : JsonDeserializer<CourseContainer> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): CourseContainer? {
            return fromJson<CourseContainer>(json)?.also { it.didFinishMapping() }
        }
    }

    private fun didFinishMapping() {
        // Any type other than 0 or 1, or a null target, leaves both group and package null.
        when (type) {
            0 -> group = target?.let { fromJson<CourseGroup>(it)?.also { it.didFinishMapping() } }
            1 -> `package` = target?.let { fromJson<CoursePackage>(it)?.also { it.didFinishMapping() } }
        }
    }
}
