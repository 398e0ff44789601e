package org.elnolin.kotlin.gradle.nativedesktop.msvc

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.Properties
import java.util.zip.ZipFile

/**
 * What an unpacked MSVC bundle holds for the link.
 *
 * @property libraries The `.obj` files of `obj/` followed by the `.lib` files of `lib/`, each
 *   group sorted by name.
 * @property systemLibraries The system libraries the bundle says the link needs on top of
 *   them.
 * @property cppStandardLibrary `true` when the link needs the C++ standard library.
 */
data class MsvcLinkBundle(
    val libraries: List<File>,
    val systemLibraries: List<String>,
    val cppStandardLibrary: Boolean,
) {

    companion object {

        /**
         * The classifier of the bundle.
         */
        internal const val CLASSIFIER = "msvc"

        /**
         * Unpacks [zip] into [directory] and reads the bundle from it.
         *
         * [directory] is wiped first.
         *
         * @throws MsvcLinkException When an entry would climb out of [directory], when there is
         *   nothing to link, or when the bundle has a `runtime/` directory.
         */
        fun unpack(zip: File, directory: File): MsvcLinkBundle {
            // Wiping first keeps files from an earlier unpack out of obj/ and lib/, which are
            // listed whole below.
            directory.deleteRecursively()
            directory.mkdirs()
            // The canonical form resolves ".." and links, so the check below compares real paths.
            val root = directory.canonicalFile
            ZipFile(zip).use { archive ->
                for (entry in archive.entries()) {
                    // With the separator appended, a sibling whose name starts with the
                    // directory's name fails the check, and so does an entry naming the directory
                    // itself.
                    val target = File(directory, entry.name).canonicalFile
                    // Refuse entry names that climb out of the directory.
                    if (!target.path.startsWith("${root.path}${File.separator}")) {
                        throw MsvcLinkException("${zip.name} has an entry outside its own directory: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        // An archive may hold a file without an entry for its folder, so parents
                        // are made here.
                        target.parentFile.mkdirs()
                        archive.getInputStream(entry).use { input ->
                            FileOutputStream(target).use { output -> input.copyTo(output) }
                        }
                    }
                }
            }
            val properties = Properties()
            // Without the file, there are no system libraries and cppStandardLibrary is false.
            File(directory, "msvc-link.properties").takeIf { it.isFile }?.let { file ->
                InputStreamReader(FileInputStream(file), Charsets.UTF_8).use { properties.load(it) }
            }
            // "a, ,b" gives [a, b]; toBoolean is true only for "true" in any letter case.
            return MsvcLinkBundle(
                libraries = unpackedFiles(directory, "obj") { it.extension.equals("obj", ignoreCase = true) } +
                    unpackedFiles(directory, "lib") { it.extension.equals("lib", ignoreCase = true) },
                systemLibraries = properties.getProperty("systemLibraries").orEmpty()
                    .split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() },
                cppStandardLibrary = properties.getProperty("cppStandardLibrary").orEmpty()
                    .trim()
                    .toBoolean(),
            ).also { bundle ->
                if (bundle.libraries.isEmpty()) {
                    throw MsvcLinkException("${zip.name} holds nothing to link in obj/ or lib/")
                }

                // The program is one file, so nothing can be placed beside it.
                File(directory, "runtime")
                    .takeIf { it.exists() }
                    ?.let {
                        throw MsvcLinkException(
                            "${zip.name} has files for beside the executable (runtime/), and the program is one file. Compile them into an object in obj/ instead.",
                        )
                    }
            }
        }

        /**
         * A missing folder gives an empty list; subfolders are not searched.
         */
        private fun unpackedFiles(directory: File, name: String, keep: (File) -> Boolean): List<File> =
            File(directory, name)
                .listFiles()
                ?.filter { it.isFile && keep(it) }
                ?.sortedBy { it.name }
                .orEmpty()
    }
}
