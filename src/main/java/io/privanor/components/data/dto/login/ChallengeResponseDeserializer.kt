/*
 * Chooses which ChallengeResponse subtype a JSON object becomes by looking at a few of its keys.
 * It then passes the same JSON back to Gson's context to fill that subtype's fields.
 */
package io.privanor.components.data.dto.login

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class ChallengeResponseDeserializer : JsonDeserializer<ChallengeResponse> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ChallengeResponse {
        // Gson throws here if the element is not a JSON object.
        val jsonObject = json.asJsonObject

        val merchantElement = jsonObject.get("merchant")
        // If the key is missing, get returns null, so the string stays null and every test below
        // that uses it is simply false.
        val merchantStringValue = merchantElement?.asString
        val transferTypeElement = jsonObject.get("transferType")
        val transferTypeStringValue = transferTypeElement?.asString
        val operationElement = jsonObject.get("operation")
        val operationStringValue = operationElement?.asString

        // These checks test only that the key is present, so a key whose value is null still
        // counts.
        val hasToAccount = jsonObject.has("toAccount")
        val hasFromAccount = jsonObject.has("fromAccount")

        // Branches are tried top to bottom and the first match wins. For example, JSON with
        // merchant "Shop" and operation "CREATE" becomes ConfirmBeneficiaryResponse, because the
        // operation test comes before the merchant test.
        return when {
            // Either account key, or transferType "outgoing_wire_transfers", selects a bank
            // transfer whatever the other fields hold.
            hasToAccount || hasFromAccount || transferTypeStringValue?.let {
                it.isNotBlank() && it == "outgoing_wire_transfers"
            } == true -> {
                // BankTransferResponse for bank transfers
                context.deserialize(json, BankTransferResponse::class.java)
            }

            operationStringValue?.let { it.isNotBlank() && it == "CREATE" } == true -> {
                // ConfirmBeneficiaryResponse for beneficiary confirmation
                context.deserialize(json, ConfirmBeneficiaryResponse::class.java)
            }

            // A blank merchant such as "  " fails this test and falls through to the login case.
            merchantStringValue?.let { it.isNotBlank() } == true -> {
                // PaymentAuthorizationResponse when a merchant is present
                context.deserialize(json, PaymentAuthorizationResponse::class.java)
            }

            else -> {
                // LoginAuthorizationResponse otherwise
                context.deserialize(json, LoginAuthorizationResponse::class.java)
            }
        }
    }
}
