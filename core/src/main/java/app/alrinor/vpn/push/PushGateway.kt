package app.alrinor.vpn.push

/**
 * Seam for server-side token enrollment. [PushRepository] is the real
 * implementation.
 */
interface PushGateway {
    suspend fun register(token: String)

    /**
     * The token may be null here, unlike register; null is forwarded unchanged.
     */
    suspend fun delete(token: String?)
}
