/*
 * Builds two Gson instances. apiGson registers custom deserializers for course types, while a
 * private gson with a map adapter backs every helper here. The serialization helpers go through
 * gson. The parse helpers wrap gson.fromJson and turn any exception into null after printing the
 * trace.
 */
package com.velrito.witty.common.ext

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import com.velrito.witty.common.impl.MapTypeAdapter
import com.velrito.witty.model.course.CourseContainer
import com.velrito.witty.model.course.CourseGroup
import com.velrito.witty.model.course.CoursePackage

val apiGson =
    GsonBuilder().registerTypeAdapter(CourseGroup::class.java, CourseGroup.CourseGroupDeserializer())
        .registerTypeAdapter(CoursePackage::class.java, CoursePackage.CoursePackageDeserializer())
        .registerTypeAdapter(CourseContainer::class.java, CourseContainer.CourseContainerDeserializer())
        .create()

private val gson =
    GsonBuilder().registerTypeAdapter(object : TypeToken<Map<String, Any>>() {}.type, MapTypeAdapter())
        .create()

fun Any.toJson(): String = gson.toJson(this)

/**
 * The JVM name keeps this apart from the extension Any.toJson, which would otherwise compile to
 * the same static toJson(Object).
 */
@JvmName("toJsonOf")
fun toJson(any: Any): String = any.toJson()

@JvmName("fromJsonOf")
fun <T> fromJson(json: String, classOfT: Class<T>): T? = json.fromJson(classOfT)

fun Any.toJsonTree(): JsonElement = gson.toJsonTree(this)

fun Any.toMap(): HashMap<String, Any>? {
    val map: Map<String, Any>? = if (this is String) {
        // A String receiver is parsed as JSON directly. Any other object is serialized and parsed
        // back, so its fields become map entries. The result is copied into a mutable HashMap.
        fromJson(object : TypeToken<Map<String, Any>>() {})
    } else {
        this.toJson().fromJson(object : TypeToken<Map<String, Any>>() {})
    }
    return if (map == null) null else HashMap(map)
}


@JvmName("fromJsonOf")
fun <T> fromJson(json: String, typeOfT: TypeToken<T>): T? = json.fromJson(typeOfT)

/**
 * The anonymous TypeToken subclass captures the reified T with its generic arguments, such as
 * List<Foo>, which a Class cannot carry.
 */
inline fun <reified T> String.fromJson(): T? = fromJson(object : TypeToken<T>() {})

inline fun <reified T> fromJson(json: JsonElement): T? = json.fromJson(object : TypeToken<T>() {})

/**
 * Malformed JSON and any other exception give null, so null means either the literal JSON null or
 * a failure.
 */
fun <T> String.fromJson(typeOfT: TypeToken<T>): T? = try {
    gson.fromJson(this, typeOfT.type)
} catch (e: Exception) {
    e.printStackTrace()
    null
}

fun <T> String.fromJson(classOfT: Class<T>): T? = try {
    gson.fromJson(this, classOfT)
} catch (e: Exception) {
    e.printStackTrace()
    null
}

fun <T> JsonElement.fromJson(typeOfT: TypeToken<T>): T? = try {
    gson.fromJson(this, typeOfT.type)
} catch (e: Exception) {
    e.printStackTrace()
    null
}

fun <T> JsonElement.fromJson(classOfT: Class<T>): T? = try {
    gson.fromJson(this, classOfT)
} catch (e: Exception) {
    e.printStackTrace()
    null
}
