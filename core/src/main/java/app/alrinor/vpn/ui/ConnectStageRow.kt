/*
 * Pairs one connection stage with its state in a single row value.
 */
package app.alrinor.vpn.ui

data class ConnectStageRow(val stage: ConnectStage, val state: ConnectStageState)
