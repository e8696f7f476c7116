/*
 * Carries a payment authorization challenge parsed by Gson and passed between Android components
 * as a Parcel. Every field, nonce included, is nullable, so a parcel with missing strings still
 * builds an object. Reads and writes go by position, so the constructor and writeToParcel must
 * list the fields in the same order.
 */
package io.privanor.components.data.dto.login

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * This class does not declare Parcelable itself, so writeToParcel and describeContents override
 * members it inherits through ChallengeResponse.
 */
@Keep
data class PaymentAuthorizationResponse(
    @SerializedName("nonce")
    val nonce: String?,

    @SerializedName("amount")
    val amount: String?,

    @SerializedName("currency")
    val currency: String?,

    @SerializedName("lastFour")
    val lastFour: String?,

    @SerializedName("merchant")
    val merchant: String?,

    @SerializedName("transferType")
    val transferType: String?,

    @SerializedName("dateTime")
    val dateTime: String?,

    @SerializedName("operation")
    val operation: String?,

    @SerializedName("beneficiaryCount")
    val beneficiaryCount: String?) : ChallengeResponse() {

    /**
     * Unlike the login type, this constructor is public and reads the nine strings without checks,
     * so a null nonce stays null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    ) {
    }

    /**
     * One writeString per field, in the order the constructor reads them back.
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
     * Zero, as only strings are written and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * createFromParcel delegates to the Parcel constructor; newArray returns an array of the given
     * size filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<PaymentAuthorizationResponse> {
        override fun createFromParcel(parcel: Parcel): PaymentAuthorizationResponse {
            return PaymentAuthorizationResponse(parcel)
        }

        override fun newArray(size: Int): Array<PaymentAuthorizationResponse?> {
            return arrayOfNulls(size)
        }
    }
}
