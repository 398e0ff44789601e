/*
 * Gradle task that turns a Kotlin/Native static library into a Windows executable using the MSVC
 * link.exe. It reads the settings only when it runs. It then finds the toolchain, or fails with an
 * explanation. Next it may rewrite the MinGW archive into the task's temporary folder, unpacks
 * every bundle zip, and compiles an icon resource with rc.exe when an icon is set. Finally it
 * builds a single link.exe command line. Every tool runs through run, which fails the task and
 * includes the tool's combined output.
 */
package org.elnolin.kotlin.gradle.nativedesktop

import java.io.File

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.InputFiles
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.elnolin.kotlin.gradle.nativedesktop.msvc.MsvcLinkBundle
import org.elnolin.kotlin.gradle.nativedesktop.msvc.WindowsSubsystem
import org.elnolin.kotlin.gradle.nativedesktop.msvc.rewriteMingwArchive

/** Links a Kotlin/Native static library, [bundles] (`msvc` zips) and [settings] with `link.exe`. */
public abstract class LinkMsvcExecutable : DefaultTask() {
    @get:InputFile public abstract val staticLibrary: RegularFileProperty
    /**
     * The C symbol of the generated entry wrapper; the link aliases main to it.
     */
    @get:Input public abstract val symbol: Property<String>
    /** Read as the task runs, which it always does so that no change goes unseen. */
    @get:Internal public abstract val settings: Property<MsvcSettings>
    @get:InputFiles public abstract val bundles: ConfigurableFileCollection
    /**
     * Its parent folders are created just before link.exe runs.
     */
    @get:OutputFile public abstract val outputFile: RegularFileProperty

    init {
        outputs.upToDateWhen { false }
    }

    @TaskAction
    public fun link() {
        val msvc = settings.get()
        val toolchain = locateOrExplain(msvc.minimumToolset.orNull, msvc.requireClangCl.get())
        var library = staticLibrary.get().asFile
        // The rewritten copy has the same name but lives in temporaryDir, so the library
        // Kotlin/Native produced stays untouched and only the copy is linked.
        if (msvc.rewriteMingwObjects.get()) library = File(temporaryDir, library.name).apply { writeBytes(rewriteMingwArchive(library.readBytes())) }
        // Each bundle unpacks to its own folder named after its zip, so files with the same name
        // in different bundles do not collide.
        val unpacked = bundles.map { MsvcLinkBundle.unpack(it, File(temporaryDir, "bundles/${it.name}")) }
        val resources = msvc.icon.orNull?.let {
            // The resource script declares one icon with id 1, and writes its path with forward
            // slashes so no backslash appears inside the quoted rc string.
            val rc = File(temporaryDir, "icon.rc").apply { writeText("1 ICON \"${it.asFile.path.replace('\\', '/')}\"\n") }
            // rc.exe compiles icon.rc into icon.res, which is linked like an object; resources
            // stays null when no icon is set.
            File(temporaryDir, "icon.res").also { res -> run(listOf(toolchain.rcExe, "/nologo", "/fo", res.path, rc.path)) }
        }
        // libcpmt.lib is added when the settings ask for it or when any unpacked bundle declares
        // cppStandardLibrary.
        val cpp = msvc.linkCppStandardLibrary.get() || unpacked.any { it.cppStandardLibrary }
        // Order: options, library folders, the static library, then the icon resource, bundle
        // libraries, extra libraries, and default libraries last; distinct turns user32 named by
        // both settings and a bundle into one user32.lib.
        run(
            listOf(toolchain.linkExe, "/NOLOGO", "/OUT:${outputFile.get().asFile.apply { parentFile.mkdirs() }}", "/SUBSYSTEM:${msvc.subsystem.get().name.uppercase()}") +
                // The Windows subsystem would start at WinMain; mainCRTStartup keeps main the entry.
                listOf("/ENTRY:mainCRTStartup").filter { msvc.subsystem.get() == WindowsSubsystem.Windows } +
                // The C runtime's main is the entry wrapper.
                "/ALTERNATENAME:main=${symbol.get()}" +
                toolchain.libraryDirectories.map { "/LIBPATH:$it" } +
                (listOfNotNull(library, resources) + unpacked.flatMap { it.libraries } + msvc.libraries).map { it.path } +
                (listOf("libcmt", "libvcruntime", "libucrt") + (msvc.systemLibraries.get() + unpacked.flatMap { it.systemLibraries }).distinct() +
                    listOf("libcpmt").filter { cpp }).map { "$it.lib" } +
                msvc.manifest.orNull?.let { listOf("/MANIFEST:EMBED", "/MANIFESTINPUT:${it.asFile.path}") }.orEmpty(),
        )
    }

    /** Runs a tool, failing the task with what it printed when it fails. */
    private fun run(command: List<String>) {
        // Merging stderr into stdout leaves a single stream, which is read to the end before
        // waitFor so a tool that prints a lot cannot stall on a full pipe.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // For example, a failed link reports "link.exe failed:" followed by everything it printed.
        if (process.waitFor() != 0) throw GradleException("${File(command[0]).name} failed:\n$output")
    }
}
