/*
 * Enumerates three connection stages, declared in order: network, server, encryption.
 */
package app.alrinor.vpn.ui

enum class ConnectStage { NETWORK, SERVER, ENCRYPTION }
