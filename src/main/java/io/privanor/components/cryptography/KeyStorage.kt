/*
 * Stores, fetches and removes keys by name, with separate public and private entries; both getters
 * may return null.
 */
package io.privanor.components.cryptography

interface KeyStorage {
  fun getPublicKey(name: String): PublicKey?
  fun storePublicKey(name: String, key: PublicKey)
  fun removePublicKey(name: String)
  fun getPrivateKey(name: String): PublicKey?
  fun storePrivateKey(name: String, key: PublicKey)
  fun removePrivateKey(name: String)
}
