package app.alrinor.vpn.desktop.update

import java.io.File

/**
 * How a staging folder is read and locked down.
 */
interface FolderSecurity {
    /**
     * A null result means no snapshot is available for dir.
     */
    fun read(dir: File): AclSnapshot?
    fun createRestricted(dir: File): Boolean
    fun isReparsePoint(path: File): Boolean

    /**
     * Holds the file open for the duration of the install. Returns null when the open fails.
     */
    fun lockForInstall(file: File): AutoCloseable?
}
