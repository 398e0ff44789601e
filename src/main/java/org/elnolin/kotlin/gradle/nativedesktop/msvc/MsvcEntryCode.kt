package org.elnolin.kotlin.gradle.nativedesktop.msvc

/**
 * The Kotlin source of the C entry function a program linked with MSVC is started through.
 */
internal object MsvcEntryCode {

    /**
     * The source of a function exported as [symbol] that calls [entryPoint] and returns 0.
     *
     * @param passArguments `true` when [entryPoint] takes the program's arguments, `false`
     *   when it takes none.
     * @param symbol The C symbol the function is exported under.
     */
    fun kotlinSource(
        entryPoint: String,
        passArguments: Boolean,
        symbol: String = "kotlin_msvc_entry",
    ): String {
        // argc strings are read from argv; a null argv, or a null among its first argc entries,
        // throws instead of passing null on.
        val call = if (passArguments) {
            "$entryPoint(Array(argc) { argv!![it]!!.toKString() })"
        } else {
            "$entryPoint()"
        }
        // trimMargin cuts each line up to its "|", so the inserted call must stay on one line for
        // the generated source to keep its shape.
        return """
            |@file:OptIn(kotlin.experimental.ExperimentalNativeApi::class, kotlinx.cinterop.ExperimentalForeignApi::class)
            |
            |package kotlinmsvc.generated
            |
            |import kotlinx.cinterop.ByteVar
            |import kotlinx.cinterop.CPointer
            |import kotlinx.cinterop.CPointerVar
            |import kotlinx.cinterop.get
            |import kotlinx.cinterop.toKString
            |
            |@CName("$symbol")
            |fun $symbol(argc: Int, argv: CPointer<CPointerVar<ByteVar>>?): Int {
            |    $call
            |    return 0
            |}
            |""".trimMargin()
    }
}
