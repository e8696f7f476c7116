/*
 * Holds an optional GbpAccount and IbanAccount, filled by Gson from JSON and made Parcelable so it
 * can be passed between Android components; the private Parcel constructor must read the two
 * fields in the same order that writeToParcel writes them.
 */
package io.privanor.components.data.dto.login

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Account(
    @SerializedName("gbpAccount")
    val gbpAccount: GbpAccount?,

    @SerializedName("ibanAccount")
    val ibanAccount: IbanAccount?
) : Parcelable {

    /**
     * Each read uses the nested class's own loader, and an account written as null reads back as
     * null.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readParcelable(GbpAccount::class.java.classLoader),
        parcel.readParcelable(IbanAccount::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(gbpAccount, flags)
        parcel.writeParcelable(ibanAccount, flags)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Account> {
        override fun createFromParcel(parcel: Parcel): Account = Account(parcel)

        override fun newArray(size: Int): Array<Account?> = arrayOfNulls(size)
    }
}
