package io.trtc.tuikit.atomicx.basecomponent

import android.os.Parcel
import io.trtc.tuikit.atomicx.basecomponent.theme.ThemeConfig
import io.trtc.tuikit.atomicx.basecomponent.theme.ThemeMode
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeConfigTest {
    private fun parcelRoundTrip(config: ThemeConfig, mutate: (Parcel) -> Unit = {}): ThemeConfig {
        val parcel = Parcel.obtain()
        try {
            config.writeToParcel(parcel, 0)
            mutate(parcel)
            parcel.setDataPosition(0)
            return ThemeConfig.CREATOR.createFromParcel(parcel)
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun jsonRoundTrip() {
        val config = ThemeConfig(ThemeMode.DARK, "#FF0066FF")
        val json = Json.encodeToString(ThemeConfig.serializer(), config)
        assertEquals(config, Json.decodeFromString(ThemeConfig.serializer(), json))
    }

    @Test
    fun parcelRoundTripKeepsNullColour() {
        val config = ThemeConfig(ThemeMode.LIGHT, null)
        val back = parcelRoundTrip(config)
        assertEquals(config, back)
        assertNull(back.primaryColor)
    }

    @Test(expected = IllegalArgumentException::class)
    fun unknownModeNameFailsInValueOf() {
        parcelRoundTrip(ThemeConfig(ThemeMode.LIGHT, null)) {
            it.setDataPosition(0)
            it.writeString("SEPIA")
        }
    }
}
