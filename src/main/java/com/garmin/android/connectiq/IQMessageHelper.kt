package com.garmin.android.connectiq

import com.garmin.monkeybrains.serialization.MonkeyArray
import com.garmin.monkeybrains.serialization.MonkeyByteArray
import com.garmin.monkeybrains.serialization.MonkeyHash
import com.garmin.monkeybrains.serialization.MonkeyType

object IQMessageHelper {

    /**
     * Version value marking an invalid watch app version.
     */
    const val INVALID_APP_VERSION = 0xFFFF

    /**
     * Convert the specified Monkey object to its corresponding Java object.
     *
     * @param object object whose corresponding Java object is requested.
     */
    fun convertToJava(`object`: MonkeyType<*>): Any? {
        // Dispatch on the tag in mType; tag 0 and any tag not listed here give null.
        return when (`object`.mType.toInt()) {
            // Array: convert every element
            5 -> {
                val iqArray = (`object` as MonkeyArray).toJava() as List<MonkeyType<*>?>
                val javaArray = ArrayList<Any?>(iqArray.size)
                for (obj in iqArray) {
                    // Elements are converted recursively, and a null element throws instead of
                    // being kept as null.
                    javaArray.add(convertToJava(obj!!))
                }
                javaArray
            }
            // Hash: convert every key and value
            11 -> {
                val iqHash = (`object` as MonkeyHash).toJava() as HashMap<MonkeyType<*>?, MonkeyType<*>?>
                val javaHash = HashMap<Any?, Any?>()
                for (key in iqHash.keys) {
                    // A null key or value throws. Two keys that convert to equal Java values keep
                    // only one entry.
                    val javaKey = convertToJava(key!!)
                    val value = iqHash.get(key)
                    val javaValue = convertToJava(value!!)
                    javaHash.put(javaKey, javaValue)
                }
                javaHash
            }
            // Byte array: copy as is
            20 -> {
                val iqArray = (`object` as MonkeyByteArray).toJava() as List<*>
                // ArrayList(...) copies the elements, so the result is a new list.
                ArrayList(iqArray)
            }
            0 -> null
            // Types whose own conversion is already a plain Java value
            1, 14, 2, 15, 3, 9, 19 -> {
                `object`.toJava()
            }
            else -> null
        }
    }
}
