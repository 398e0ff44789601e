/*
 * Gradle task that empties its output directory, collects the .kt files under the source roots,
 * asks MainSignature whether the entry function takes arguments, and writes one wrapper file built
 * by MsvcEntryCode.kotlinSource from that flag and the symbol.
 */
package org.elnolin.kotlin.gradle.nativedesktop

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.PathSensitive
import org.gradle.api.tasks.PathSensitivity
import org.gradle.api.tasks.TaskAction
import org.elnolin.kotlin.gradle.nativedesktop.msvc.MainSignature
import org.elnolin.kotlin.gradle.nativedesktop.msvc.MsvcEntryCode

/**
 * Generates `KotlinMsvcEntry_<symbol>.kt`, the wrapper that calls the user's entry function;
 * the `.kt` sources are scanned to decide whether the entry point takes arguments.
 */
public abstract class GenerateMsvcEntry : DefaultTask() {
    @get:Input public abstract val entryPoint: Property<String>
    @get:Input public abstract val symbol: Property<String>
    /**
     * With PathSensitivity.NONE, only file contents count for up-to-date checks, so moving a
     * source without editing it does not rerun the task.
     */
    @get:InputFiles @get:PathSensitive(PathSensitivity.NONE) public abstract val sources: ConfigurableFileCollection
    @get:OutputDirectory public abstract val outputDirectory: DirectoryProperty

    @TaskAction
    public fun generate() {
        val out = outputDirectory.get().asFile
        // Deleting first keeps stale output out, such as a wrapper left from a previous symbol
        // name.
        out.deleteRecursively()
        out.mkdirs()
        // Each root is walked recursively, and walkTopDown also yields a root that is itself a .kt
        // file.
        val entrySources = sources.files.flatMap { root -> root.walkTopDown().filter { it.isFile && it.extension == "kt" }.toList() }
        val passArguments = MainSignature.takesArguments(entryPoint.get(), entrySources.map { it.readText() })
        File(out, "KotlinMsvcEntry_${symbol.get()}.kt")
            .writeText(MsvcEntryCode.kotlinSource(entryPoint.get(), passArguments, symbol.get()))
    }
}
