package io.privanor.components.data.dto.enrol

import androidx.annotation.Keep
import io.privanor.components.utils.ErrorResponse

/**
 * A custom exception to hold the ErrorResponse object.
 *
 * @param errorResponse The [ErrorResponse] object received from the API.
 */
@Keep
class ErrorResponseException(val errorResponse: ErrorResponse) :
    Exception(errorResponse.message)
