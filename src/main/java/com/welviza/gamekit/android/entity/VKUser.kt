/*
 * Holds a VK user profile, built from a JSON object by parse and passed between Android components
 * as a Parcelable.
 */
package com.welviza.gamekit.android.entity

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject

data class VKUser(
    val id: Int = 0,
    val firstName: String = "",
    val lastName: String = "",
    val photo: String = "",
    val deactivated: Boolean = false
) : Parcelable {

    /**
     * Reads fields in the exact order writeToParcel writes them: an int, three strings, then one
     * byte; a null string becomes empty.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readByte() != 0.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(photo)
        // The Boolean travels as byte 1 or 0 and is read back as true for any nonzero byte.
        parcel.writeByte(if (deactivated) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Parcelable machinery can find it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<VKUser> {
        override fun createFromParcel(parcel: Parcel): VKUser {
            return VKUser(parcel)
        }

        override fun newArray(size: Int): Array<VKUser?> {
            return arrayOfNulls(size)
        }

        fun parse(json: JSONObject): VKUser {
            // Missing keys fall back to the constructor defaults; the photo comes from photo_200.
            val id = json.optInt("id", 0)
            val firstName = json.optString("first_name", "")
            val lastName = json.optString("last_name", "")
            val photo = json.optString("photo_200", "")
            val deactivated = json.optBoolean("deactivated", false)
            return VKUser(id, firstName, lastName, photo, deactivated)
        }
    }
}
