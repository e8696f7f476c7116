/*
 * Carries an account name and IBAN, filled by Gson and passed between Android components as a
 * Parcel. Either value may be null.
 */
package io.privanor.components.data.dto.login

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class IbanAccount(
    @SerializedName("accountName")
    val accountName: String?,

    @SerializedName("iban")
    val iban: String?
) : Parcelable {
    /**
     * Reads the two strings by position, so the order must match writeToParcel. A null that was
     * written comes back as null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountName)
        parcel.writeString(iban)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IbanAccount> {
        override fun createFromParcel(parcel: Parcel): IbanAccount {
            return IbanAccount(parcel)
        }

        override fun newArray(size: Int): Array<IbanAccount?> {
            return arrayOfNulls(size)
        }
    }
}
