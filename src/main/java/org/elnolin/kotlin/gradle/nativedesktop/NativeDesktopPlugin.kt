package org.elnolin.kotlin.gradle.nativedesktop

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.ExtensionAware
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension

/**
 * Plugin id `org.elnolin.kotlin.native.desktop`.
 *
 * Requires the Kotlin Multiplatform plugin. It adds the `msvc { }` extension to the `kotlin`
 * extension and, after evaluation, configures the project's MinGW executables for the MSVC path.
 */
public class NativeDesktopPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        var kmpAvailable = false
        // Runs at once if Kotlin Multiplatform is already applied, otherwise when it is applied
        // later, so plugin order in the script does not matter.
        project.plugins.withId("org.jetbrains.kotlin.multiplatform") {
            kmpAvailable = true
            val kotlin = project.extensions.getByType(KotlinMultiplatformExtension::class.java)
            val msvcSettings = (kotlin as ExtensionAware).extensions.create("msvc", MsvcSettings::class.java)
            // Deferred so the user's `msvc { }` block and targets are configured before
            // executables are set up.
            project.afterEvaluate { configureMingwExecutables(project, kotlin, msvcSettings) }
        }
        // Checked only after evaluation, so a multiplatform plugin applied after this one still
        // sets the flag in time.
        project.afterEvaluate {
            if (!kmpAvailable) {
                throw GradleException(
                    "org.elnolin.kotlin.native.desktop works on Kotlin Multiplatform projects. " +
                        "Add `kotlin(\"multiplatform\")` to the plugins block before it.",
                )
            }
        }
    }
}
