/*
 * Contract for a field group: tokenize its values under positional keys, check that all values
 * match, and add or remove fields.
 */
package io.privanor.components

import io.privanor.components.utils.ErrorResponse

interface UXComponentGroupInterface {
    fun createToken(
        fieldKeys: ArrayList<String>,
        callBack: PrivanorResult<Map<String, String>?, ErrorResponse>
    )

    fun match(): Boolean

    fun addComponents(components: ArrayList<SecureEditText>)

    fun removeComponents(components: ArrayList<SecureEditText>)

}
