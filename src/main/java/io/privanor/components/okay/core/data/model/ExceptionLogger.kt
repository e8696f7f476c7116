package io.privanor.components.okay.core.data.model

import io.privanor.components.utils.Logger

/**
 * The logger handed to the PSA module is the library's own Logger.
 */
typealias ExceptionLogger = Logger
