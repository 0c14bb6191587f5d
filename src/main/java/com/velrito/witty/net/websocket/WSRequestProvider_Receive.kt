/*
 * Pulls pending packages with "/get-message", sending the provider's id and its stored read ids.
 * Each raw string is parsed as JSON and grouped by its "intent" into one WSIntentPackage per
 * intent. Entries with unknown intents or ids that checkExist reports are left out of the groups.
 * The ids are recorded through saveReadArray, and completion receives the groups together with the
 * raw package count.
 */
package com.velrito.witty.net.websocket

import com.google.gson.JsonParser
import com.velrito.witty.net.websocket.core.WSRequestProvider

fun WSRequestProvider<*>.receivePackages(completion: (List<WSIntentPackage>, Int) -> Unit) {
    val request = WSRequestFactory.createRequestForReceive(id, getReadArray())
    send(request) { packageRespond ->
        var hashMap = HashMap<Int, WSIntentPackage>()
        if (packageRespond.data != null) {
            val array = ArrayList<String>()
            val packages = ArrayList(packageRespond.data!!)
            packages.forEach {
                //解析包并去重后放到字典里
                try {
                    //忽略无法解析的包
                    val jsonElement = JsonParser().parse(it)
                    val jsonElementObject = jsonElement.asJsonObject
                    // A package without "intent" skips the block below, so it is neither grouped
                    // nor has its id recorded. A non-object element throws and lands in the catch.
                    val intent = jsonElementObject.get("intent")?.asInt
                    if (jsonElementObject != null && intent != null) {
                        val id = jsonElementObject.get("id")?.asString
                        if (WSPackageIntent.contains(intent) && !checkExist(id)) {
                            if (hashMap[intent] == null) {
                                val pkg = WSIntentPackage()
                                pkg.intent = intent
                                hashMap[intent] = pkg
                            }
                            hashMap[intent]!!.pkg.add(jsonElementObject)
                        }
                        //保存获取到的单包id并记录
                        if (id != null) {
                            // The id is recorded even when the package was filtered out as a
                            // duplicate or an unknown intent, so it is still reported as read.
                            array.add(id)
                        }
                        //保存已获取到的所有单包
                        saveReadArray(array)
                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
            // The count is the number of raw strings, not of groups. Five strings, one unparsable
            // and two sharing an intent, still report 5.
            completion(hashMap.values.toMutableList(), packages.size)
        } else {
            // With no data, completion gets an empty list and 0.
            completion(ArrayList(), 0)
        }
    }
}
