/*
 * Sealed parent of the challenge replies; Gson parses it through ChallengeResponseDeserializer,
 * which picks the concrete subtype.
 */
package io.privanor.components.data.dto.login

import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter

@Keep
@JsonAdapter(ChallengeResponseDeserializer::class)
sealed class ChallengeResponse : Parcelable
