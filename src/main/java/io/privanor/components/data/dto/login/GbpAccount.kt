/*
 * Carries an account's name, number and sort code, filled by Gson and passed between Android
 * components as a Parcel. All three values may be null. The private Parcel constructor reads them
 * back in the same order that writeToParcel writes them.
 */
package io.privanor.components.data.dto.login

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class GbpAccount(
    @SerializedName("accountName")
    val accountName: String?,

    @SerializedName("accountNumber")
    val accountNumber: String?,

    @SerializedName("sortCode")
    val sortCode: String?
) : Parcelable {
    /**
     * The constructor is private, so only CREATOR builds instances from a Parcel. Nulls pass
     * through unchanged because every property is nullable.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * This order must match the Parcel constructor, or the values land in the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountName)
        parcel.writeString(accountNumber)
        parcel.writeString(sortCode)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GbpAccount> {
        override fun createFromParcel(parcel: Parcel): GbpAccount {
            return GbpAccount(parcel)
        }

        override fun newArray(size: Int): Array<GbpAccount?> {
            return arrayOfNulls(size)
        }
    }
}
