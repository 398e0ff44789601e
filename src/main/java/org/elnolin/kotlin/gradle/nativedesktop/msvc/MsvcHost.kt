package org.elnolin.kotlin.gradle.nativedesktop.msvc

/**
 * What is learned about Visual Studio from the machine this runs on.
 */
internal interface MsvcHost {

    /**
     * The installation paths reported by `vswhere`.
     */
    fun vswhereInstallPaths(): List<String>

    /**
     * `true` when `path` is a file.
     */
    fun isFile(path: String): Boolean

    /**
     * `true` when `path` is a directory.
     */
    fun isDirectory(path: String): Boolean

    /**
     * The names of what is directly inside `path`.
     */
    fun listDirectory(path: String): List<String>

    /**
     * The `Program Files (x86)` directory.
     */
    val programFilesX86: String
}
