/*
 * A closed set of three badge values, so a when over it needs no else branch.
 */
package app.alrinor.vpn.ui

enum class LocationBadge { PREMIUM, FREE, NONE }
