package io.trtc.tuikit.atomicx

import io.trtc.tuikit.atomicx.basecomponent.theme.ThemeConfig
import io.trtc.tuikit.atomicx.basecomponent.theme.ThemeMode
import kotlinx.serialization.json.Json

/** Prints a theme as JSON and the theme read back from it. Argument: a mode name (default DARK). */
object ThemeConfigExample {
    @JvmStatic
    fun main(args: Array<String>) {
        val theme = ThemeConfig(ThemeMode.valueOf(args.firstOrNull()?.ifEmpty { null } ?: "DARK"), "#FF0066FF")
        val json = Json.encodeToString(ThemeConfig.serializer(), theme)
        println("json: $json")
        println("read back: ${Json.decodeFromString(ThemeConfig.serializer(), json)}")
    }
}
