package app.alrinor.vpn.desktop.update

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption

/**
 * The `update` folder, made restricted (SYSTEM + Administrators only) before
 * it is used and kept that way.
 *
 * [ensure] keeps a folder that is already restricted and rebuilds one that is
 * not. A parent that is not safe is refused outright: recreating a folder
 * under an unsafe parent fixes nothing. [lock] holds a file open before it is
 * handed to the installer.
 *
 * It does not throw into its caller: it returns null / false and the caller
 * decides.
 */
class UpdateFolder(
    val dir: File,
    private val security: FolderSecurity,
    private val log: (String) -> Unit,
) {

    /**
     * Make sure `update` exists and is SYSTEM + Administrators only. False
     * means a background update must not be done. True means [dir] is
     * restricted and safe to write.
     */
    fun ensure(): Boolean {
        val parent = dir.parentFile
        val parentAcl = parent?.let { security.read(it) }
        // A null ACL counts as unsafe: if the parent's ACL cannot be read, the `!= true` test
        // refuses it like a wide one.
        if (parent == null || security.isReparsePoint(parent) || parentAcl?.isSafeParent != true) {
            log("folder: parent ${parent?.path} is not safe (owner ${parentAcl?.ownerSid}) — " +
                "background updates refused until it is fixed (reinstall)")
            return false
        }

        // exists() follows links, so a dangling link reports false; the reparse check still sends
        // it to removal.
        if (dir.exists() || security.isReparsePoint(dir)) {
            // A plain file or a link yields a null ACL, so it is always removed and recreated,
            // never kept.
            val acl = if (dir.isDirectory && !security.isReparsePoint(dir)) security.read(dir) else null
            if (acl?.isRestricted() == true) return true                  // already restricted: keep it
            log("folder: ${dir.path} is wider than SYSTEM+Administrators " +
                "(owner ${acl?.ownerSid}, protected ${acl?.protectedDacl}, sids ${acl?.allows?.map { it.sid }}) — recreating")
            // A child that fails to delete leaves the directory non-empty, so the top delete fails
            // too; exists() then confirms the name is really gone.
            if (!deleteTree(dir) || dir.exists()) {
                log("folder: could not remove ${dir.path} — refusing to use it")
                return false
            }
        }

        if (!security.createRestricted(dir)) {
            log("folder: could not create ${dir.path} with a restricted ACL")
            return false
        }
        // A true from createRestricted is not taken alone: the ACL is read back and must pass the
        // same test as an existing folder.
        val created = security.read(dir)
        if (created?.isRestricted() != true) {
            log("folder: ${dir.path} came out wider than asked (${created?.allows?.map { it.sid }}) — refusing")
            return false
        }
        log("folder: ${dir.path} created, SYSTEM+Administrators only")
        return true
    }

    /** Hold [file] so it cannot be removed or replaced while it is installed. */
    fun lock(file: File): AutoCloseable? = security.lockForInstall(file)

    /**
     * Deletes [f] and, if it is a real directory, everything beneath it.
     * Reparse points are never recursed into: only the link itself is removed.
     */
    private fun deleteTree(f: File): Boolean {
        // Children go first so the directory is empty by the time it is deleted itself.
        if (!security.isReparsePoint(f) && f.toPath().let {
                Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS)
            }) f.listFiles()?.forEach { deleteTree(it) }
        // One call that does not follow links; a missing file counts as success.
        return runCatching { Files.deleteIfExists(f.toPath()) }.isSuccess
    }
}
