/*
 * Holds two lateinit dependencies, and reading either before assignment throws
 * UninitializedPropertyAccessException.
 */
package app.alrinor.vpn.api

import app.alrinor.vpn.storage.SecureStoreContract

class AlriNorAuthConfig {
    lateinit var secureStore: SecureStoreContract
    lateinit var authAuthenticator: AuthAuthenticator
}
