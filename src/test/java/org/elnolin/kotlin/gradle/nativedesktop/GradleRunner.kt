/*
 * Runs a build script's tasks inside the test process. evaluate builds and evaluates a
 * ProjectBuilder project from a folder. run walks task dependencies depth first and records
 * visited tasks in done, so each task's actions run at most once per walk. It stops at
 * Kotlin/Native compile and link tasks. main evaluates the first argument's folder and runs the
 * named tasks in order, each starting with a fresh done set.
 */
package org.elnolin.kotlin.gradle.nativedesktop

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.jetbrains.kotlin.gradle.tasks.AbstractKotlinNativeCompile
import org.jetbrains.kotlin.gradle.tasks.KotlinNativeLink

/**
 * Stands in for Gradle's command line: ProjectBuilder evaluates a folder's `build.gradle`, and a
 * task's actions run after the tasks it depends on. Kotlin/Native's tasks are skipped.
 */
internal object GradleRunner {
    fun evaluate(folder: File) = ProjectBuilder.builder().withProjectDir(folder).withName(folder.name).build()
        .also { (it as ProjectInternal).evaluate() }

    fun run(task: Task, done: MutableSet<Task> = mutableSetOf()) {
        // add returns false for a task already seen, which also keeps a cycle from recursing
        // forever.
        if (!done.add(task)) return
        if (task is AbstractKotlinNativeCompile<*, *> || task is KotlinNativeLink) {
            println("Skipped ${task.path}: Kotlin/Native cannot run here")
            // A skipped link task's output folder is created and its file must already exist;
            // compile tasks leave made null and pass.
            val made = (task as? KotlinNativeLink)?.outputFile?.get()?.apply { parentFile.mkdirs() }
            return check(made?.isFile != false) { "${task.path} would make $made: put a stand-in there" }
        }
        // Dependencies run before this task's own actions.
        task.taskDependencies.getDependencies(task).forEach { run(it, done) }
        task.actions.forEach { it.execute(task) }
    }

    /** Arguments: the project folder, then the tasks to run. */
    @JvmStatic
    fun main(args: Array<String>) {
        // Any failure, whether while evaluating or inside a task, is caught, printed, and turned
        // into exit code 1.
        val result = runCatching { evaluate(File(args[0]).absoluteFile).run { args.drop(1).forEach { run(tasks.getByName(it)) } } }
        result.exceptionOrNull()?.printStackTrace()
        exitProcess(if (result.isSuccess) 0 else 1) // Gradle's threads would keep the process alive
    }
}
