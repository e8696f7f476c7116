/*
 * Package-internal mutable session id, set by handleIntent before starting an OkayThis challenge.
 */
package io.privanor.components.okay

internal var externalSessionId: String? = null
