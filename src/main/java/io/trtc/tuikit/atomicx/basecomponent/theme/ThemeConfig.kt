package io.trtc.tuikit.atomicx.basecomponent.theme

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

/**
 * ThemeConfig describes a UI theme, containing the [mode] and an optional
 * [primaryColor] string.
 *
 * It can be serialized with kotlinx.serialization and passed around as a [Parcelable].
 */
@Serializable
data class ThemeConfig(

    val mode: ThemeMode,

    val primaryColor: String?,

) : Parcelable {

  override fun describeContents(): Int = 0

  override fun writeToParcel(
      dest: Parcel,
      flags: Int,
  ) {
    // Fields must be read back in this same order. mode travels as its enum name, so valueOf
    // throws if the name is no longer a ThemeMode constant.
    dest.writeString(mode.name)
    dest.writeString(primaryColor)
  }

  companion object {
    @JvmField
    val CREATOR =
        object : Parcelable.Creator<ThemeConfig> {
          // A null primaryColor round-trips as null through writeString and readString.
          override fun createFromParcel(parcel: Parcel): ThemeConfig =
              ThemeConfig(
                  mode = ThemeMode.valueOf(parcel.readString()!!),
                  primaryColor = parcel.readString(),
              )

          override fun newArray(size: Int): Array<ThemeConfig?> = arrayOfNulls(size)
        }
  }
}
