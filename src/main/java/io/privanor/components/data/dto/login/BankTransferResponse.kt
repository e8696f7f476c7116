/*
 * Describes a transfer challenge sent by the server, which Gson fills when
 * ChallengeResponseDeserializer picks this subtype. It is Parcelable so it can be passed between
 * Android components. Nine string fields are required, while the two Account fields may be null.
 */
package io.privanor.components.data.dto.login

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class BankTransferResponse(
    @SerializedName("nonce")
    val nonce: String,

    @SerializedName("amount")
    val amount: String,

    @SerializedName("currency")
    val currency: String,

    @SerializedName("lastFour")
    val lastFour: String,

    @SerializedName("merchant")
    val merchant: String,

    @SerializedName("transferType")
    val transferType: String,

    @SerializedName("dateTime")
    val dateTime: String,

    @SerializedName("operation")
    val operation: String,

    @SerializedName("beneficiaryCount")
    val beneficiaryCount: String,

    @SerializedName("toAccount")
    val toAccount: Account?,

    @SerializedName("fromAccount")
    val fromAccount: Account?
) : ChallengeResponse(), Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes: the nine strings from nonce to
     * beneficiaryCount, then toAccount, then fromAccount. A null string at any step throws
     * IllegalArgumentException naming that field, so no instance is built with a missing required
     * value.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalArgumentException("Missing nonce"),
        parcel.readString() ?: throw IllegalArgumentException("Missing amount"),
        parcel.readString() ?: throw IllegalArgumentException("Missing currency"),
        parcel.readString() ?: throw IllegalArgumentException("Missing lastFour"),
        parcel.readString() ?: throw IllegalArgumentException("Missing merchant"),
        parcel.readString() ?: throw IllegalArgumentException("Missing transferType"),
        parcel.readString() ?: throw IllegalArgumentException("Missing dateTime"),
        parcel.readString() ?: throw IllegalArgumentException("Missing operation"),
        parcel.readString() ?: throw IllegalArgumentException("Missing beneficiaryCount"),
        parcel.readParcelable(Account::class.java.classLoader),
        parcel.readParcelable(Account::class.java.classLoader)
    )

    /**
     * Any change to the order or count of writes here must be made in the Parcel constructor as
     * well, or later fields are read from the wrong positions.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(nonce)
        parcel.writeString(amount)
        parcel.writeString(currency)
        parcel.writeString(lastFour)
        parcel.writeString(merchant)
        parcel.writeString(transferType)
        parcel.writeString(dateTime)
        parcel.writeString(operation)
        parcel.writeString(beneficiaryCount)
        // Each nested Account is written through its own writeToParcel; a null account is recorded
        // as null and read back as null.
        parcel.writeParcelable(toAccount, flags)
        parcel.writeParcelable(fromAccount, flags)
    }

    /**
     * Returns 0 because no file descriptors are written to the Parcel.
     */
    override fun describeContents(): Int = 0

    /**
     * Android finds this companion by the name CREATOR to rebuild instances; newArray returns an
     * all-null array of the requested size.
     */
    companion object CREATOR : Parcelable.Creator<BankTransferResponse> {
        override fun createFromParcel(parcel: Parcel): BankTransferResponse = BankTransferResponse(parcel)

        override fun newArray(size: Int): Array<BankTransferResponse?> = arrayOfNulls(size)
    }
}
