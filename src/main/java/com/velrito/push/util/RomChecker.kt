/*
 * Detects the device's vendor system UI by reading Android system properties through reflection.
 * The checks run in a fixed order and the first match wins, so a device setting several of the
 * properties is reported as the earliest.
 */
package com.velrito.push.util

class RomChecker {
    /**
     * Computed once at construction; getRom only returns this cached value.
     */
    private val rom = if(isEMUI()) Rom.EMUI else if(isMIUI()) Rom.MIUI else if (isColorOS()) Rom.ColorOS
    else if(isFuntouchOS()) Rom.FuntouchOS else Rom.OTHER

    fun getRom() = rom

    private fun isEMUI(): Boolean {
        // A missing, non-numeric, zero or negative level reads as false; only a positive number
        // counts.
        return getSystemProperty("ro.build.hw_emui_api_level")?.toIntOrNull()?.let {
            it > 0
        } ?: false
    }

    private fun isMIUI(): Boolean {

        return !getSystemProperty("ro.miui.ui.version.name").isNullOrEmpty()
    }

    private fun isColorOS(): Boolean {
        return !getSystemProperty("ro.build.version.opporom").isNullOrEmpty()
    }

    private fun isFuntouchOS(): Boolean {
        return !getSystemProperty("ro.vivo.os.name").isNullOrEmpty()
    }

    private fun isFlyme(): Boolean {
        return getSystemProperty("ro.build.display.id")?.startsWith("flyme", true) ?: false
    }

    /**
     * Reflection reaches the hidden SystemProperties.get. Any failure is logged and yields null,
     * which every check treats as no match.
     */
    private fun getSystemProperty(key: String): String? {
        var value: String? = null;
        try {
            val c: Class<*> = Class.forName("android.os.SystemProperties");
            val get = c.getDeclaredMethod("get", String::class.java);
            value = get.invoke(c, key) as String;
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return value;
    }
}
