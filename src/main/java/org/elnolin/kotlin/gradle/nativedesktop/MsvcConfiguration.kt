/*
 * Connects MSVC linking to a Kotlin Multiplatform project. locateOrExplain asks vswhere for
 * installations and either returns the located toolchain or throws, naming the toolset version,
 * clang-cl and the folders it searched. configureMingwExecutables registers one toolchain check.
 * For every mingwX64 executable it also registers a task that writes an entry wrapper into the
 * main compilation's sources, a static library with the same build type and base name, and a
 * LinkMsvcExecutable task that ties together the library, the wrapper's symbol, the settings and
 * the resolved bundle zips.
 */
package org.elnolin.kotlin.gradle.nativedesktop

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.jetbrains.kotlin.gradle.plugin.mpp.Executable
import org.jetbrains.kotlin.gradle.plugin.mpp.KotlinNativeTarget
import org.jetbrains.kotlin.konan.target.KonanTarget
import org.elnolin.kotlin.gradle.nativedesktop.msvc.LocalMsvcHost
import org.elnolin.kotlin.gradle.nativedesktop.msvc.MsvcLinkBundle
import org.elnolin.kotlin.gradle.nativedesktop.msvc.locateMsvcToolchain

/** This machine's MSVC toolchain, or a [GradleException] saying what was sought, where, and how to get it. */
internal fun locateOrExplain(minimumToolset: String?, requireClangCl: Boolean) = LocalMsvcHost.vswhereInstallPaths().let { installations ->
    locateMsvcToolchain(LocalMsvcHost, installations, minimumToolset, requireClangCl) ?: throw GradleException(
        "No MSVC toolset ${minimumToolset?.let { "$it or above" }.orEmpty()}${" with clang-cl".takeIf { requireClangCl }.orEmpty()} and Windows SDK in ${installations.ifEmpty { listOf("no Visual Studio") }} and " +
            "${LocalMsvcHost.programFilesX86}/Windows Kits. Install Visual Studio or its Build Tools with the C++ workload.",
    )
}

/** Registers `checkMsvcToolchain` and, per `mingwX64` executable, its entry wrapper, static library and MSVC link. */
internal fun configureMingwExecutables(project: Project, kotlin: KotlinMultiplatformExtension, msvcSettings: MsvcSettings) {
    // The check receives the settings' providers rather than their values, so it sees whatever is
    // set by the time it runs.
    project.tasks.register("checkMsvcToolchain", CheckMsvcToolchain::class.java) {
        it.minimumToolset.set(msvcSettings.minimumToolset)
        it.requireClangCl.set(msvcSettings.requireClangCl)
    }
    // All wrappers go under build/generated/msvcEntry, one subfolder per executable suffix.
    val generated = project.layout.buildDirectory.dir("generated/msvcEntry")
    // all runs the block for each mingwX64 target, whether it was added before or after this call.
    kotlin.targets.withType(KotlinNativeTarget::class.java).matching { it.konanTarget == KonanTarget.MINGW_X64 }.all { target ->
        val main = target.compilations.getByName("main")
        // Copying to a list first lets the loop add static libraries to the same binaries
        // container it is iterating.
        target.binaries.withType(Executable::class.java).toList().forEach { executable ->
            // Named after Kotlin's link task, so each executable has tasks and a C symbol of its own.
            val suffix = executable.linkTaskName.removePrefix("link")
            // For linkDebugExecutableMingwX64 the suffix is DebugExecutableMingwX64, which gives
            // generateMsvcEntryDebugExecutableMingwX64 and the symbol
            // kotlin_msvc_entry_DebugExecutableMingwX64.
            val generate = project.tasks.register("generateMsvcEntry$suffix", GenerateMsvcEntry::class.java) {
                // An executable without a declared entry point gets a wrapper that calls main.
                it.entryPoint.set(executable.entryPoint ?: "main")
                it.symbol.set("kotlin_msvc_entry_$suffix")
                // The wrappers' folders are left out: they are these tasks' outputs.
                it.sources.from(project.provider { main.allKotlinSourceSets.flatMap { it.kotlin.srcDirs }.filterNot { it.startsWith(generated.get().asFile) } })
                it.outputDirectory.set(generated.map { it.dir(suffix) })
            }
            // Passing the output directory as a task-derived provider makes the main compilation
            // both see the wrapper and depend on the task that writes it.
            main.defaultSourceSet.kotlin.srcDir(generate.flatMap { it.outputDirectory })
            // An executable's name is its prefix, its build type, then "Executable".
            val prefix = "msvc" + executable.name.dropLast(executable.buildType.name.length + 10).replaceFirstChar { it.uppercase() }
            // Same build type and base name as the executable, so the library is lib<baseName>.a
            // in the static binary's folder, for example msvcDebugStatic.
            target.binaries.staticLib(prefix, listOf(executable.buildType)) { baseName = executable.baseName }
            val library = target.binaries.getStaticLib(prefix, executable.buildType)
            project.tasks.register("msvcLink$suffix", LinkMsvcExecutable::class.java) {
                // The static library must be built by Kotlin/Native's link before it can be linked
                // with MSVC.
                it.dependsOn(library.linkTaskProvider)
                it.staticLibrary.set(library.outputFile)
                it.symbol.set(generate.flatMap { it.symbol })
                it.settings.set(msvcSettings)
                // The bundles that the compilation depends on, in the versions it resolves.
                it.bundles.from(project.provider {
                    // Resolves the main compilation's compile dependencies and keeps modules whose
                    // group:name appears in linkBundles. Each one is then fetched in its resolved
                    // version as a zip with the CLASSIFIER, for example b:n:1:<CLASSIFIER>@zip,
                    // through its own detached configuration.
                    project.configurations.getByName(main.compileDependencyConfigurationName).incoming.resolutionResult.allComponents
                        .mapNotNull { it.moduleVersion }.filter { "${it.group}:${it.name}" in msvcSettings.linkBundles.get() }
                        .map { project.configurations.detachedConfiguration(project.dependencies.create("$it:${MsvcLinkBundle.CLASSIFIER}@zip")).singleFile }
                })
                // Written beside Kotlin's own binaries, for example
                // build/bin/mingwX64/debugExecutableMsvc/<baseName>.exe.
                it.outputFile.set(project.layout.buildDirectory.file("bin/${target.name}/${executable.name}Msvc/${executable.baseName}.exe"))
            }
        }
    }
}
