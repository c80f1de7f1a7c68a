package app.alrinor.vpn.update

/** Source of the app update manifest. */
interface UpdateGateway {
    /**
     * One fetch yields both the update decision and maintenance status.
     */
    suspend fun checkForUpdate(): AppManifest
}
