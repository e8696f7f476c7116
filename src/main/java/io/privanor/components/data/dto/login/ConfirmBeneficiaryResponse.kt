/*
 * Holds a beneficiary-confirmation payload that Gson fills from JSON keys matching the field names
 * and that extends ChallengeResponse. It can also travel between Android components as a Parcel.
 * The secondary constructor reads the nine strings back in exactly the order writeToParcel writes
 * them, and CREATOR links the two.
 */
package io.privanor.components.data.dto.login

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ConfirmBeneficiaryResponse(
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
) : ChallengeResponse(), Parcelable {
    /**
     * Values are read by position, so the order must match writeToParcel field for field. Any null
     * read back becomes an empty string, which satisfies the non-null property types.
     */
    constructor(parcel: Parcel) : this(
        nonce = parcel.readString()?:"",
        amount = parcel.readString()?:"",
        currency = parcel.readString()?:"",
        lastFour = parcel.readString()?:"",
        merchant = parcel.readString()?:"",
        transferType = parcel.readString()?:"",
        dateTime = parcel.readString()?:"",
        operation = parcel.readString()?:"",
        beneficiaryCount = parcel.readString()?:""
    )

    /**
     * Adding, removing or reordering a field here needs the same change in the Parcel constructor,
     * or every later value shifts into the wrong property.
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
    }

    /**
     * Zero means the flattened data contains no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up a static field named CREATOR, and naming the companion object CREATOR
     * provides it.
     */
    companion object CREATOR : Parcelable.Creator<ConfirmBeneficiaryResponse> {
        override fun createFromParcel(parcel: Parcel): ConfirmBeneficiaryResponse {
            return ConfirmBeneficiaryResponse(parcel)
        }

        override fun newArray(size: Int): Array<ConfirmBeneficiaryResponse?> {
            return arrayOfNulls(size)
        }
    }
}
