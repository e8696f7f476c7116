/*
 * Carries a login authorization challenge parsed from JSON by Gson and passed between Android
 * components as a Parcel. Parcel strings are read back by position, not by name, so writeToParcel
 * and the private Parcel constructor must keep the same field order.
 */
package io.privanor.components.data.dto.login

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class LoginAuthorizationResponse(

    @SerializedName("nonce")
    val nonce: String,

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
    val beneficiaryCount: String?) : ChallengeResponse(), Parcelable {

    /**
     * Reads the nine strings in write order; only nonce is required, so a null first string throws
     * IllegalArgumentException instead of building an object without a nonce.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: throw IllegalArgumentException("Missing nonce in parcel"),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * writeString also records null, so each optional field comes back as null at the same
     * position; flags is not used.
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
     * Zero, as the parcel holds only strings and no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android can find it when unparceling; createFromParcel delegates to the
     * private constructor.
     */
    companion object CREATOR : Parcelable.Creator<LoginAuthorizationResponse> {
        override fun createFromParcel(parcel: Parcel): LoginAuthorizationResponse {
            return LoginAuthorizationResponse(parcel)
        }

        /**
         * Allocates an array of the given size filled with nulls.
         */
        override fun newArray(size: Int): Array<LoginAuthorizationResponse?> {
            return arrayOfNulls(size)
        }
    }
}
