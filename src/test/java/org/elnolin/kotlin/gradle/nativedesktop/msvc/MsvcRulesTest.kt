/*
 * Unit-tests the MSVC rules on small hand-built inputs. They cover choosing a toolchain from a
 * folder tree laid out like Visual Studio and Windows Kits, the entry-function signature check,
 * the in-place archive rewrite, and the refusal of bundles that cannot be linked. zip is shared
 * with the plugin test, which uses it to build bundle zips.
 */
package org.elnolin.kotlin.gradle.nativedesktop.msvc

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

/** [entries] are `name=text`. */
internal fun zip(file: File, vararg entries: String): File = file.apply {
    // Each entry splits at its first '='; the rest, possibly empty, becomes the entry's content.
    ZipOutputStream(outputStream()).use { out -> entries.forEach { out.putNextEntry(ZipEntry(it.substringBefore('='))); out.write(it.substringAfter('=').toByteArray()) } }
}

class MsvcRulesTest {
    @TempDir lateinit var dir: File

    /** A MinGW object: a `.ctors` section and a symbol `___chkstk_ms`, named in the string table. */
    private fun mingwObject(): ByteArray = ByteBuffer.allocate(95).order(ByteOrder.LITTLE_ENDIAN).putShort(0x8664.toShort()).putShort(1)
        .putInt(0).putInt(60).putInt(1).putInt(0).put(".ctors".toByteArray()).position(64).putInt(4).position(78).putInt(17).put("___chkstk_ms".toByteArray()).array()

    /**
     * Each header puts "m.o/" in a 48-character field, then a 10-character size and the two
     * closing characters, 60 bytes in all; odd data gets one newline byte of padding.
     */
    private fun arArchive(vararg members: ByteArray): ByteArray = members.fold("!<arch>\n".toByteArray()) { archive, data ->
        archive + "%-48s%-10d`\n".format("m.o/", data.size).toByteArray() + data + ByteArray(data.size % 2) { 10 }
    }

    private val sdk = "PF/Windows Kits/10/Lib/10.0.22621.0/um/x64/kernel32.lib"

    /** The toolchain in [dir], vswhere reporting A and B. */
    private fun found(minimum: String?, clangCl: Boolean) = locateMsvcToolchain(
        object : MsvcHost by LocalMsvcHost { override val programFilesX86 = "$dir/PF" }, listOf("$dir/A", "$dir/B"), minimum, clangCl,
    )?.run { "$toolsetVersion $windowsSdkVersion ${this.clangCl != null}" }

    @Test
    fun toolchainIsTheHighestThatFits() {
        // A/14.50 lacks link.exe, and only B has clang-cl.
        ("A/14.9 A/14.40 B/14.38 A/14.50".split(' ').flatMap { v -> listOf("cl", "link").map { "${v.replace("/", "/VC/Tools/MSVC/")}/bin/Hostx64/x64/$it.exe" } }.dropLast(1) +
            "B/VC/Tools/Llvm/x64/bin/clang-cl.exe" + sdk + sdk.replace("22621", "19041") +
            "PF/Windows Kits/10/Lib/10.0.26100.0/ucrt/x64/libucrt.lib").forEach { File(dir, it).apply { parentFile.mkdirs() }.writeText("") }
        // A's 14.40 beats 14.9 and B's 14.38 by number, and a minimum of 14.39 still gives 14.40.
        // Requiring clang-cl leaves only B's 14.38. SDK 22621 beats 19041, and 26100 lacks
        // kernel32.lib.
        assertEquals(List(2) { "14.40 10.0.22621.0 false" } + "14.38 10.0.22621.0 true", listOf(found(null, false), found("14.39", false), found(null, true)))
        // 14.41 is above every usable toolset.
        assertEquals(null, found("14.41", false))
        File(dir, "PF").deleteRecursively()
        // Without any SDK the answer is null, even though toolsets exist.
        assertEquals(null, found(null, false))
    }

    @Test
    fun mainSignatureLooksInTheEntryPointsPackage() {
        val sources = listOf("package a.b\n\nfun main(args: Array<String>) {}", "package c\nfun main() {}\nclass K {\n    fun main(x: Int) {}\n}", "fun main( ) {}")
        // a.b.main matches the first source. c.main's top-level main has no parameter, and its
        // one-parameter main is indented. "main" matches only the package-less source, whose
        // parentheses hold just a space. No source is in package a.
        assertEquals(listOf(true, false, false, false), listOf("a.b.main", "c.main", "main", "a.main").map { MainSignature.takesArguments(it, sources) })
    }

    @Test
    fun rewriteRenamesInPlaceAndKeepsOtherMembers() {
        // The object is padded from 95 to 96 bytes, and the 13-byte text member is padded to 14.
        val archive = arArchive(mingwObject(), "not an object".toByteArray())
        val rewritten = rewriteMingwArchive(archive)
        // Object data starts at 68, so the section name lies at 88 and the symbol name at 128; the
        // size is unchanged.
        assertEquals(listOf(archive.size, ".CRT\$XCU", "__chkstk"), listOf(rewritten.size, String(rewritten, 88, 8), String(rewritten, 128, 8)))
        // From the object's pad byte on, including the whole text member, nothing changes.
        assertContentEquals(archive.copyOfRange(163, archive.size), rewritten.copyOfRange(163, rewritten.size))
    }

    @Test
    fun bundlesThatCannotBeLinkedAreRefused() {
        // Cases: an entry leading outside the target folder, a zip with nothing to link, and one
        // with a runtime/ entry; each message must name its problem.
        for ((entries, message) in listOf("../x.lib=" to "outside", "a.txt=" to "nothing to link", "lib/a.lib= runtime/a=" to "runtime/")) {
            val zip = zip(File(dir, "b.zip"), *entries.split(' ').toTypedArray())
            assertContains(assertFailsWith<MsvcLinkException> { MsvcLinkBundle.unpack(zip, File(dir, "b")) }.message!!, message)
        }
    }
}
