/*
 * Answers, from source text alone, whether the entry function takes arguments. It looks for a
 * top-level fun with the entry point's simple name in a source whose package line equals the entry
 * point's package.
 */
package org.elnolin.kotlin.gradle.nativedesktop.msvc

/** What the sources say about the entry function's parameters. */
internal object MainSignature {
    /** `true` when [entryPoint] (`a.b.main`: `main` of package `a.b`) is declared with a parameter. */
    fun takesArguments(entryPoint: String, sources: List<String>): Boolean {
        // For "main", with no dot, the package is empty, which matches only sources without a
        // package line.
        val packageName = entryPoint.substringBeforeLast('.', "")
        // Top-level means not indented; a parameter is anything but `)` after the opening `(`.
        val declaration = Regex("""^(\w+\s+)*fun\s+${Regex.escape(entryPoint.substringAfterLast('.'))}\s*\(\s*[^)\s]""", RegexOption.MULTILINE)
        val packageLine = Regex("""^package\s+([\w.]+)""", RegexOption.MULTILINE)
        return sources.any { source ->
            packageLine.find(source)?.groupValues?.get(1).orEmpty() == packageName && declaration.containsMatchIn(source)
        }
    }
}
