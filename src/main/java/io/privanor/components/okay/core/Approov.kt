package io.privanor.components.okay.core

/**
 * Configuration string that ApproovService.initialize receives from UXComponents.initialize.
 */
const val APPROOVKEY = "#privanor-components#approov"
