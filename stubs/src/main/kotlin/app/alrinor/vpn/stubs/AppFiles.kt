/*
 * Backend stand-in (see BackendStub.kt): app/version offers the newest DATA/packages/<platform>/NAME[-<version>]-<code>.<ext>,
 * served at /stub/packages/... with its SHA-256; with none there, it writes a stand-in package: for linux an empty valid .deb
 * ("alrinor-vpn-stub-update", installs nothing), else placeholder bytes. POST /stub/manifest sets fields laid over every
 * manifest. Crash reports and diagnostics are kept in DATA/crashes and DATA/diagnostics.
 */
package app.alrinor.vpn.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.json.JsonObject

private val PACKAGE_EXT = mapOf("android" to "apk", "windows" to "msi", "macos" to "pkg", "linux" to "deb")
private val SPLIT_DEFAULTS = listOf("ru.sberbankmobile", "ru.vtb24.mobilebanking.android", "com.idamob.tinkoff.android", "ru.gosuslugi.pos")

private fun versionOf(name: String, ext: String) = Regex("""(?:-([0-9][0-9A-Za-z.]*))?-(\d+)\.${Regex.escape(ext)}$""").find(name)

private fun tar(name: String, data: ByteArray): ByteArray {
    val h = ByteArray(512)
    fun put(at: Int, s: String) = s.toByteArray().copyInto(h, at)
    put(0, name); put(100, "0000644\u0000"); put(108, "0000000\u0000"); put(116, "0000000\u0000")
    put(124, "%011o\u0000".format(data.size)); put(136, "%011o\u0000".format(System.currentTimeMillis() / 1000))
    put(148, "        "); put(156, "0"); put(257, "ustar\u000000")
    put(148, "%06o\u0000 ".format(h.sumOf { it.toInt() and 0xff }))
    return h + data + ByteArray((512 - data.size % 512) % 512)
}

private fun gzip(vararg entries: ByteArray): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { z -> entries.forEach(z::write); z.write(ByteArray(1024)) } }.toByteArray()

/** An ar archive as dpkg reads it: debian-binary, control.tar.gz, an empty data.tar.gz. */
private fun emptyDeb(name: String): ByteArray {
    val control = "Package: alrinor-vpn-stub-update\nVersion: $name\nArchitecture: all\nMaintainer: AlriNor backend stub <stub@localhost>\n" +
        "Description: stand-in update package from the backend stub; it installs nothing\n"
    val out = ByteArrayOutputStream().apply { write("!<arch>\n".toByteArray()) }
    for ((member, data) in listOf("debian-binary" to "2.0\n".toByteArray(), "control.tar.gz" to gzip(tar("./control", control.toByteArray())), "data.tar.gz" to gzip())) {
        out.write("%-16s%-12d%-6s%-6s%-8s%-10d`\n".format(member, System.currentTimeMillis() / 1000, "0", "0", "100644", data.size).toByteArray())
        out.write(data)
        if (data.size % 2 == 1) out.write('\n'.code)
    }
    return out.toByteArray()
}

private fun BackendStub.packageFor(platform: String, ext: String): File {
    val dir = File(dataDir, "packages/$platform").apply { mkdirs() }
    dir.listFiles().orEmpty().filter { versionOf(it.name, ext) != null }.maxByOrNull { versionOf(it.name, ext)!!.groupValues[2].toInt() }?.let { return it }
    val file = File(dir, "alrinor-$updateName-$updateCode.$ext")
    file.writeBytes(if (ext == "deb") emptyDeb(updateName) else "AlriNor VPN $updateName ($updateCode) for $platform: stand-in package from the backend stub.\n".toByteArray())
    log("UPDATE wrote stand-in package ${file.path}")
    return file
}

private fun Call.multipart(): Map<String, Pair<String?, ByteArray>> {
    val boundary = headers.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')?.takeIf { it.isNotEmpty() }
        ?: throw Fail(400, "multipart_expected")
    return String(raw, Charsets.ISO_8859_1).split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { part ->
        val head = part.substringBefore("\r\n\r\n")
        val name = Regex("""(?<!file)name="?([^";\r\n]+)""").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
        name to (Regex("""filename="?([^";\r\n]+)""").find(head)?.groupValues?.get(1) to
            part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }.toMap()
}

private fun BackendStub.keep(folder: String, name: String, data: ByteArray): File =
    File(dataDir, folder).apply { mkdirs() }.resolve("${System.currentTimeMillis()}-${upperCode(4)}-${name.replace(Regex("[^\\w.-]"), "_")}")
        .also { it.writeBytes(data); log("KEPT ${it.path} (${data.size} bytes)") }

fun BackendStub.appRoutes() {
    route("GET", "api/v1/app/version") { c, _ ->
        val platform = c.query["platform"] ?: "android"
        val ext = PACKAGE_EXT[platform] ?: throw Fail(400, "unsupported_platform")
        val pkg = packageFor(platform, ext)
        val version = versionOf(pkg.name, ext)!!.groupValues
        val url = "$baseUrl/stub/packages/$platform/${pkg.name}"
        val sha = MessageDigest.getInstance("SHA-256").digest(pkg.readBytes()).joinToString("") { "%02x".format(it) }
        ok(JsonObject(j(
            "latest_version_code" to version[2].toInt(), "latest_version_name" to version[1].ifEmpty { version[2] },
            "min_supported_version_code" to 1, "apk_url" to url, "apk_sha256" to sha, "signing_cert_sha256" to "",
            "changelog" to "Update offered by the backend stub.", "force_update" to false, "play_channel_active" to (platform == "android"),
            "direct_install_url" to url, "service_status" to 1, "block_connect" to false,
        ) + manifestOverrides))
    }
    route("POST", "stub/manifest") { c, _ -> manifestOverrides.clear(); manifestOverrides.putAll(c.body); ok(JsonObject(manifestOverrides)) }
    route("GET", "stub/packages/{platform}/{file}") { _, p ->
        val file = File(dataDir, "packages/${p[0]}/${p[1]}").takeIf { p.all { s -> s.matches(Regex("[\\w.-]+")) && s != ".." } && it.isFile }
            ?: throw Fail(404, "no_package")
        Reply(200, file.readBytes(), "application/octet-stream")
    }
    route("GET", "api/v1/app/split-defaults") { _, _ -> ok(j("packages" to SPLIT_DEFAULTS)) }
    route("POST", "api/v1/app/crash") { c, _ ->
        if (c.int("platform") == null || c.int("version_code") == null || c.str("stack_trace") == null || c.str("exception_type") == null) throw Fail(400, "invalid_report")
        keep("crashes", "crash.json", c.raw)
        noContent
    }
    route("POST", "api/v1/support/diagnostics") { c, _ ->
        val user = auth(c).user
        val parts = c.multipart()
        val (fileName, log) = parts["file"] ?: throw Fail(400, "missing_file")
        if (log.size < 2 || log[0] != 0x1f.toByte() || log[1] != 0x8b.toByte()) throw Fail(400, "file_not_gzip")
        val kept = keep("diagnostics", "${user.id}-${fileName ?: "log.gz"}", log)
        File(kept.path + ".txt").writeBytes(parts["text"]?.second ?: ByteArray(0))
        noContent
    }
}
