/*
 * Describes a located toolchain and chooses one from the installations an MsvcHost reports. The
 * Windows SDK is chosen first. Then every installation's toolsets that have cl.exe and link.exe
 * are filtered by clang-cl and the minimum version, and the highest version across all
 * installations wins. All paths are strings built from the host, so a test host can point them at
 * any folder.
 */
package org.elnolin.kotlin.gradle.nativedesktop.msvc

/** A located MSVC toolset and Windows SDK; [clangCl] is null when the installation has none. */
internal data class MsvcToolchain(
    val toolsetVersion: String,
    val windowsSdkVersion: String,
    val clangCl: String?,
    val linkExe: String,
    val rcExe: String,
    val libraryDirectories: List<String>,
)

/** Versions compared number by number, so 14.40 comes after 14.9. */
internal val versionOrder = Comparator<String> { a, b ->
    val (x, y) = listOf(a, b).map { v -> v.split('.').map { it.toIntOrNull() ?: 0 } }
    /**
     * When the shared parts are equal, the longer version comes later, so 14.40.1 follows 14.40.
     */
    x.zip(y).map { (l, r) -> l.compareTo(r) }.firstOrNull { it != 0 } ?: x.size.compareTo(y.size)
}

/**
 * The highest toolset at or above [minimumToolset] that vswhere's [installations] hold (with clang-cl
 * when [requireClangCl]), and the highest Windows SDK with `kernel32.lib`; null if either lacks.
 */
internal fun locateMsvcToolchain(host: MsvcHost, installations: List<String>, minimumToolset: String?, requireClangCl: Boolean): MsvcToolchain? {
    // Only the Windows Kits 10 folder is searched.
    val kits = "${host.programFilesX86}/Windows Kits/10"
    // An SDK folder counts only if it has um/x64/kernel32.lib; a folder holding only ucrt is
    // skipped.
    val sdk = host.listDirectory("$kits/Lib").filter { host.isFile("$kits/Lib/$it/um/x64/kernel32.lib") }
        .maxWithOrNull(versionOrder) ?: return null
    return installations.flatMap { installation ->
        val clangCl = "$installation/VC/Tools/Llvm/x64/bin/clang-cl.exe".takeIf { host.isFile(it) }
        val tools = "$installation/VC/Tools/MSVC"
        // Each subfolder of VC/Tools/MSVC is a toolset version that counts only with x64-hosted
        // cl.exe and link.exe; requireClangCl drops every toolset of an installation that lacks
        // clang-cl.
        host.listDirectory(tools)
            .filter { v -> listOf("cl", "link").all { host.isFile("$tools/$v/bin/Hostx64/x64/$it.exe") } }
            .filter { (clangCl != null || !requireClangCl) && (minimumToolset == null || versionOrder.compare(it, minimumToolset) >= 0) }
            .map { v ->
                MsvcToolchain(
                    v, sdk, clangCl, "$tools/$v/bin/Hostx64/x64/link.exe", "$kits/bin/$sdk/x64/rc.exe",
                    listOf("$tools/$v/lib/x64", "$kits/Lib/$sdk/um/x64", "$kits/Lib/$sdk/ucrt/x64"),
                )
            }
    }.maxWithOrNull(compareBy(versionOrder) { it.toolsetVersion })
}
