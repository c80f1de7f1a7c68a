package app.alrinor.vpn.desktop.update

/**
 * A machine-readable picture of a directory's security descriptor: its owner, whether its DACL is
 * protected from inheritance, and the entries that allow something. It is pure data, and the checks
 * that interpret it are not platform-dependent.
 */
data class AclSnapshot(
    /** The owner's SID, or null when the descriptor could not be read back. */
    val ownerSid: String?,
    /** True when the directory no longer inherits its parent's DACL. */
    val protectedDacl: Boolean,
    /** The entries that *allow* something at this level. */
    val allows: List<AllowAce>,
) {

    /**
     * True when access is restricted to the SYSTEM / Administrators pair at this level: an admin
     * owner, a protected DACL, and at least one allow entry, every one of them for an admin SID.
     */
    fun isRestricted(): Boolean =
        ownerSid in ADMIN_SIDS &&
            protectedDacl &&
            allows.isNotEmpty() &&
            allows.all { it.sid in ADMIN_SIDS }

    /**
     * True when the directory is owned by an admin SID and no other SID holds an entry that applies
     * to this directory itself with any of the [DANGEROUS_ON_PARENT] bits.
     */
    val isSafeParent: Boolean
        get() = ownerSid in ADMIN_SIDS &&
            allows.none { ace ->
                // An inherit-only entry does not apply to this directory itself.
                !ace.inheritOnly &&
                    ace.sid !in ADMIN_SIDS &&
                    (ace.mask and DANGEROUS_ON_PARENT) != 0
            }

    /**
     * One allow entry.
     *
     * [inheritOnly] is the INHERIT_ONLY flag: the entry applies only to descendants, not to this
     * directory.
     */
    data class AllowAce(val sid: String, val mask: Int, val inheritOnly: Boolean = false)

    /**
     * SIDs are compared as exact strings, so an owner or entry SID must be in this textual form to
     * count as admin.
     */
    companion object {
        /**
         * The well-known LocalSystem SID.
         */
        const val SYSTEM = "S-1-5-18"
        /**
         * The well-known BUILTIN\Administrators group SID.
         */
        const val ADMINISTRATORS = "S-1-5-32-544"

        /**
         * A null owner is never in this set, so a descriptor that could not be read back fails
         * both isRestricted and isSafeParent.
         */
        val ADMIN_SIDS = setOf(SYSTEM, ADMINISTRATORS)

        /**
         * The access bits that would let a holder of an entry here hollow the directory out or
         * take it over:
         *
         *   FILE_DELETE_CHILD                      0x00000040
         *   DELETE                                 0x00010000
         *   WRITE_DAC                              0x00040000
         *   WRITE_OWNER                            0x00080000
         *   GENERIC_ALL                            0x10000000
         */
        const val DANGEROUS_ON_PARENT: Int =
            0x00000040 or 0x00010000 or 0x00040000 or 0x00080000 or 0x10000000
    }
}
