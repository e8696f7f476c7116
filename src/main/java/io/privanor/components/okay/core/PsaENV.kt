package io.privanor.components.okay.core

import io.privanor.components.utils.ENV

/**
 * The PSA module selects its backend with the same environments as the UX components.
 */
typealias PsaENV = ENV
