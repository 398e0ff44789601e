/*
 * Tests the plugin through build scripts written into a temporary folder and evaluated by
 * GradleRunner. One test checks that kotlin.msvc appears whichever order the two plugins are
 * applied in, and that the plugin refuses a project without the multiplatform plugin. Another
 * checks that checkMsvcToolchain either logs the versions it found or fails with the "or above"
 * explanation. The last builds the example project and checks the generated entry wrapper, the
 * added source folder, and the full link command line, read back one argument per line from the
 * .exe file.
 */
package org.elnolin.kotlin.gradle.nativedesktop

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.gradle.internal.logging.events.LogEvent
import org.gradle.internal.logging.slf4j.OutputEventListenerBackedLoggerContext
import org.elnolin.kotlin.gradle.nativedesktop.msvc.zip
import org.jetbrains.kotlin.gradle.dsl.KotlinMultiplatformExtension
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory

/** The plugin applied by build scripts, run against the Visual Studio stand-in. */
class NativeDesktopPluginTest {
    @TempDir lateinit var dir: File

    private val kmp = "apply plugin: 'org.jetbrains.kotlin.multiplatform'\n"
    private val plugin = "apply plugin: 'org.elnolin.kotlin.native.desktop'\n"

    /**
     * Every call overwrites build.gradle in the same folder, so each project sees only the latest
     * script.
     */
    private fun project(script: String) = GradleRunner.evaluate(dir.apply { resolve("build.gradle").writeText(script) })

    @Test
    fun addsMsvcInEitherOrderAndOnlyToMultiplatform() {
        listOf(kmp + plugin, plugin + kmp).forEach { project(it + "kotlin.msvc { }") }
        val failure = assertFailsWith<Exception> { project(plugin) }
        // The whole cause chain is searched, so the text is found however deeply the exception is
        // wrapped.
        assertContains(generateSequence<Throwable>(failure) { it.cause }.joinToString { "${it.message}" }, "works on Kotlin Multiplatform projects")
    }

    @Test
    fun checkMsvcToolchainLogsOrExplains() {
        val logged = StringBuilder()
        (LoggerFactory.getILoggerFactory() as OutputEventListenerBackedLoggerContext).setOutputEventListener { logged.append((it as? LogEvent)?.message) }
        // Default settings log the toolset 14.40.33807 found here. Requiring 14.41 instead fails,
        // and the failure message is appended to logged.
        for ((settings, expected) in listOf("" to "MSVC toolset 14.40.33807, Windows SDK 10.0.22621.0", "minimumToolset = '14.41'" to "14.41 or above")) {
            logged.clear()
            runCatching { GradleRunner.run(project(kmp + plugin + "kotlin.msvc { $settings }").tasks.getByName("checkMsvcToolchain")) }
                .onFailure { logged.append(it.message) }
            assertContains(logged, expected)
        }
    }

    @Test
    fun generatesTheEntryWrapperAndLinksWithMsvc() {
        // Copies the example project, including its Main.kt, into the temporary folder.
        File("example").copyRecursively(dir)
        // A local Maven repository at repo holds b:n:1, whose bundle zip has an empty lib/n.lib
        // and properties naming user32 and kernel32.
        zip(File(dir, "repo/b/n/1").apply { mkdirs() }.resolve("n-1-msvc.zip"), "lib/n.lib=", "msvc-link.properties=systemLibraries=user32,kernel32")
        File(dir, "repo/b/n/1/n-1.pom").writeText("<project><groupId>b</groupId><artifactId>n</artifactId><version>1</version></project>")
        File(dir, "extra.lib").writeText("")
        val project = project(File(dir, "build.gradle").readText() + """
            repositories { maven { url = 'repo' } }
            kotlin.sourceSets.mingwX64Main.dependencies { implementation 'b:n:1' }
            kotlin.msvc { libraries.from('extra.lib'); linkBundles = ['b:n'] }""")
        // The task name is built from the DebugExecutableMingwX64 suffix.
        GradleRunner.run(project.tasks.getByName("generateMsvcEntryDebugExecutableMingwX64"))
        val wrappers = File(dir, "build/generated/msvcEntry/DebugExecutableMingwX64")
        // The wrapper passes arguments because the example's main takes args: Array<String>.
        assertContains(wrappers.resolve("KotlinMsvcEntry_kotlin_msvc_entry_DebugExecutableMingwX64.kt").readText(), "example.main(Array(argc)")
        assertContains(project.extensions.getByType(KotlinMultiplatformExtension::class.java).sourceSets.getByName("mingwX64Main").kotlin.srcDirs, wrappers)

        val library = "lib${dir.name}.a"
        // Kotlin/Native's link is skipped, so its output is pre-made as an archive with only the
        // magic; the rewrite loop finds no member and copies it unchanged.
        File(dir, "build/bin/mingwX64/msvcDebugStatic").apply { mkdirs() }.resolve(library).writeText("!<arch>\n")
        GradleRunner.run(project.tasks.getByName("msvcLinkDebugExecutableMingwX64"))
        val arguments = File(dir, "build/bin/mingwX64/debugExecutableMsvc/${dir.name}.exe").readLines()
        // Each argument is reduced to its last path segment. The three x64 entries are the LIBPATH
        // folders; icon.res and app.manifest come from the example's settings; user32 and kernel32
        // come from the bundle.
        assertEquals(
            "NOLOGO ${dir.name}.exe SUBSYSTEM:WINDOWS ENTRY:mainCRTStartup ALTERNATENAME:main=kotlin_msvc_entry_DebugExecutableMingwX64 " +
                "x64 x64 x64 $library icon.res n.lib extra.lib libcmt.lib libvcruntime.lib libucrt.lib user32.lib kernel32.lib " +
                "libcpmt.lib MANIFEST:EMBED app.manifest",
            arguments.joinToString(" ") { it.substringAfterLast('/') },
        )
        // The library that is linked is the copy in the task's temporary folder, not
        // Kotlin/Native's output.
        assertContains(arguments, File(dir, "build/tmp/msvcLinkDebugExecutableMingwX64/$library").path)
    }
}
