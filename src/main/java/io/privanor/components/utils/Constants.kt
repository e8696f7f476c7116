/*
 * Holds mutable global settings for base URL, API key and environment, plus fixed error message
 * strings.
 */
package io.privanor.components.utils

var PRIVANOR_BASE_URL: String = ""
var INNOVATOR_API_KEY: String = ""

const val PRIVANOR_BASE_URL_CARDS = "https://cards-test.example"
var selectedENV: ENV = ENV.SANDBOX

const val message_for_invalid_bearer_token = "No user has been associated"
const val message_for_invalid_ui_key = "UXComponents need to be initialised"
