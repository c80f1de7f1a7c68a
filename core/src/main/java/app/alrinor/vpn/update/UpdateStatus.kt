/*
 * Describes what an update check found: the app is up to date, or a newer version is available
 * either to install in-app from APK metadata or to open at an external URL.
 */
package app.alrinor.vpn.update

sealed interface UpdateStatus {
    sealed interface Available : UpdateStatus {
        val versionCode: Int
        val versionName: String
        val changelog: String?
        val forced: Boolean
    }

    data object UpToDate : UpdateStatus

    data class SelfInstall(
        val meta: ApkInstallMeta,
        override val changelog: String?,
        override val forced: Boolean,
    ) : Available {
        /**
         * Version code and name are read from meta, so they always match the package metadata.
         */
        override val versionCode: Int get() = meta.versionCode
        override val versionName: String get() = meta.versionName
    }

    data class OpenExternal(
        val url: String,
        override val versionCode: Int,
        override val versionName: String,
        override val changelog: String?,
        override val forced: Boolean,
        val migration: Boolean = false,
    ) : Available
}
