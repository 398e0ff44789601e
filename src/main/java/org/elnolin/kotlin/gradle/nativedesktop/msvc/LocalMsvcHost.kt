/*
 * Implements MsvcHost against the real file system and the vswhere tool. Installations are the
 * installationPath lines vswhere prints for any product that has the x64 VC tools component.
 */
package org.elnolin.kotlin.gradle.nativedesktop.msvc

import java.io.File

/** The machine the build runs on; without vswhere it has no installation. */
internal object LocalMsvcHost : MsvcHost {
    /**
     * Falls back to the usual folder when the environment variable is unset.
     */
    override val programFilesX86: String = System.getenv("ProgramFiles(x86)") ?: "C:\\Program Files (x86)"

    /**
     * A missing vswhere.exe yields an empty list, so no installation is searched.
     */
    override fun vswhereInstallPaths(): List<String> = File(programFilesX86, "Microsoft Visual Studio/Installer/vswhere.exe")
        .takeIf { it.isFile }?.let {
            ProcessBuilder(it.path, "-products", "*", "-requires", "Microsoft.VisualStudio.Component.VC.Tools.x86.x64", "-property", "installationPath")
                .start().inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.map { it.trim() }
        }.orEmpty()

    override fun isFile(path: String): Boolean = File(path).isFile

    override fun isDirectory(path: String): Boolean = File(path).isDirectory

    /**
     * A missing or unreadable folder lists as empty instead of null.
     */
    override fun listDirectory(path: String): List<String> = File(path).list()?.toList().orEmpty()
}
