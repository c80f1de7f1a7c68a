/*
 * Lists the three states a ConnectStageRow can give its stage.
 */
package app.alrinor.vpn.ui

enum class ConnectStageState { DONE, ACTIVE, PENDING }
