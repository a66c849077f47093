package io.trtc.tuikit.atomicx.basecomponent.theme

/** The UI theme mode that [ThemeConfig.mode] holds. */
enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM,
}
