/*
 * Lists the trusted root-certificate pins and the two service hosts, then builds byHost, the
 * per-host pin map that PinnedUpdateChannel uses by default for its certificate pinner.
 */
package app.alrinor.vpn.api

/**
 * SPKI SHA-256 pins for the control-plane and update domains.
 *
 * Each domain pins the same ISRG and Google Trust Services roots.
 */
object ProductionCertificatePins {
    /**
     * Order does not matter: byHost turns these values into a set, so a repeated value would count
     * only once.
     */
    val PINS = listOf(
        CertificatePin(
            value = "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
            role = "ISRG Root YE",
            issuer = "ISRG",
        ),
        CertificatePin(
            value = "sha256/fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88=",
            role = "ISRG Root YR",
            issuer = "ISRG",
        ),
        CertificatePin(
            value = "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
            role = "ISRG Root X2",
            issuer = "ISRG",
        ),
        CertificatePin(
            value = "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
            role = "ISRG Root X1",
            issuer = "ISRG",
        ),
        CertificatePin(
            value = "sha256/mEflZT5enoR1FuXLgYYGqnVEoZvmf9c2bVBpiOjYQ0c=",
            role = "GTS Root R4",
            issuer = "Google Trust Services",
        ),
        CertificatePin(
            value = "sha256/hxqRlPTu1bMS/0DITB1SSu0vd4u/8l8TjPgfaAp63Gc=",
            role = "GTS Root R1",
            issuer = "Google Trust Services",
        ),
    )

    const val API_HOST = "api.service.example"
    const val RELEASE_HOST = "releases.service.example"

    val HOSTS = setOf(API_HOST, RELEASE_HOST)

    /**
     * Every host in HOSTS gets the same set of all PINS values, so with six distinct values each
     * host maps to six pins, and adding a host to HOSTS pins it automatically.
     */
    val byHost: Map<String, Set<String>> = HOSTS.associateWith {
        PINS.map { pin -> pin.value }.toSet()
    }
}
