/*
 * Gradle task that locates an MSVC toolchain through locateOrExplain, passing the optional minimum
 * toolset and the clang-cl requirement, then logs the toolset and Windows SDK versions at
 * lifecycle level.
 */
package org.elnolin.kotlin.gradle.nativedesktop

import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.TaskAction
import org.elnolin.kotlin.gradle.nativedesktop.msvc.MsvcToolchain

/** Locates the MSVC toolchain and logs the toolset and Windows SDK versions found. */
public abstract class CheckMsvcToolchain : DefaultTask() {
    /**
     * When unset, orNull passes null, so no minimum toolset is given to locateOrExplain.
     */
    @get:Input @get:Optional public abstract val minimumToolset: Property<String>
    @get:Input public abstract val requireClangCl: Property<Boolean>

    @TaskAction
    public fun check() {
        val toolchain: MsvcToolchain = locateOrExplain(minimumToolset.orNull, requireClangCl.get())
        // The ", clang-cl" suffix is added only when the located toolchain has a non-null clangCl.
        logger.lifecycle(
            "MSVC toolset ${toolchain.toolsetVersion}, Windows SDK ${toolchain.windowsSdkVersion}" +
                (if (toolchain.clangCl != null) ", clang-cl" else ""),
        )
    }
}
