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
        // Dispatch on the tag in mType; NULL and any tag not listed here give null.
        return when (`object`.mType) {
            // Array: convert every element
            MonkeyType.ARRAY -> {
                val iqArray = (`object` as MonkeyArray).toJava()
                val javaArray = ArrayList<Any?>(iqArray.size)
                for (obj in iqArray) {
                    // Elements are converted recursively, and a null element throws instead of
                    // being kept as null.
                    javaArray.add(convertToJava(obj!!))
                }
                javaArray
            }
            // Hash: convert every key and value
            MonkeyType.HASH -> {
                val iqHash = (`object` as MonkeyHash).toJava()
                val javaHash = HashMap<Any?, Any?>()
                for (key in iqHash.keys) {
                    // A null key or value throws. Two keys that convert to equal Java values keep
                    // only one entry.
                    javaHash[convertToJava(key!!)] = convertToJava(iqHash[key]!!)
                }
                javaHash
            }
            // Byte array: copy as is
            MonkeyType.BYTEARRAY -> {
                val iqArray = (`object` as MonkeyByteArray).toJava()
                // ArrayList(...) copies the elements, so the result is a new list.
                ArrayList(iqArray)
            }
            MonkeyType.NULL -> null
            // Types whose own conversion is already a plain Java value
            MonkeyType.INT, MonkeyType.LONG, MonkeyType.FLOAT, MonkeyType.DOUBLE, MonkeyType.STRING,
            MonkeyType.BOOLEAN, MonkeyType.CHAR -> {
                `object`.toJava()
            }
            else -> null
        }
    }
}
