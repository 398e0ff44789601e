package org.elnolin.kotlin.gradle.nativedesktop

import javax.inject.Inject

import org.gradle.api.file.ConfigurableFileCollection
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property
import org.elnolin.kotlin.gradle.nativedesktop.msvc.WindowsSubsystem

/** Settings for the MSVC/clang-cl toolchain path. */
public open class MsvcSettings @Inject constructor(objects: ObjectFactory) {
    /** Minimum MSVC toolset version to require; optional. */
    public val minimumToolset: Property<String> = objects.property(String::class.java)
    /**
     * Console unless the build chooses another subsystem.
     */
    public val subsystem: Property<WindowsSubsystem> = objects.property(WindowsSubsystem::class.java).convention(WindowsSubsystem.Console)
    /**
     * No convention, so manifest and icon stay unset unless the build sets them.
     */
    public val manifest: RegularFileProperty = objects.fileProperty()
    public val icon: RegularFileProperty = objects.fileProperty()
    /**
     * Empty by default; extra libraries are added here.
     */
    public val libraries: ConfigurableFileCollection = objects.fileCollection()

    /** Maven coordinates of native bundles whose Windows libraries the MSVC link should pull in. */
    public val linkBundles: ListProperty<String> = objects
        .listProperty(String::class.java)
        .convention(listOf("org.elnolin.compose.skiko:skiko-mingwx64"))

    /** System import libraries to link (e.g. "ole32", "windowscodecs"). */
    public val systemLibraries: ListProperty<String> = objects.listProperty(String::class.java)

    /** Link the C++ standard library statically into the MSVC build. Default off. */
    public val linkCppStandardLibrary: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /** Require clang-cl in addition to MSVC cl.exe. */
    public val requireClangCl: Property<Boolean> = objects.property(Boolean::class.java).convention(false)

    /** Rewrite the MinGW Kotlin/Native objects for the MSVC linker. Default on. */
    public val rewriteMingwObjects: Property<Boolean> = objects.property(Boolean::class.java).convention(true)

    /**
     * DSL shorthand, so a build can write `subsystem(WindowsSubsystem.Console)` instead of calling
     * `set`.
     */
    public fun subsystem(value: WindowsSubsystem) { subsystem.set(value) }
}
