package com.welviza.gamekit.android.utils

import com.welviza.gamekit.logging.mwarning

/**
 * Reaches optional modules (store billing, forum and ad helpers, sign-ins) by class name, so a
 * build without them still runs.
 */
object ClazzUtil {

    fun checkClazz(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /** A new instance through the no-argument constructor; null when the class is absent. */
    fun invokeClass(className: String): Any? {
        return try {
            Class.forName(className).getDeclaredConstructor().newInstance()
        } catch (e: Exception) {
            mwarning("invokeClass $className -> $e")
            null
        }
    }

    /**
     * Calls [methodName] of [className]. A Kotlin `Companion` class (name ending in `$Companion`)
     * has instance methods, so they are called on its companion instance, the outer class's static
     * `Companion` field.
     */
    fun invokeStaticMethod(className: String, methodName: String, args: Array<Any?>, types: Array<Class<*>>): Any? {
        return try {
            val clazz = Class.forName(className)
            val method = clazz.getMethod(methodName, *types)
            val receiver = if (className.endsWith("\$Companion")) {
                Class.forName(className.removeSuffix("\$Companion")).getField("Companion").get(null)
            } else null
            method.invoke(receiver, *args)
        } catch (e: Exception) {
            mwarning("invokeStaticMethod $className.$methodName -> $e")
            null
        }
    }
}
