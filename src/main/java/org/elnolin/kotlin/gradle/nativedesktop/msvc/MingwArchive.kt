/*
 * Works on a copy of an ar archive, one member at a time, patching section names and symbol names
 * inside each x86-64 COFF object. Every other byte is left exactly as it was, so offsets and sizes
 * stay valid.
 */
package org.elnolin.kotlin.gradle.nativedesktop.msvc

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A copy of the GNU `ar` archive [library] whose COFF x86-64 objects are patched in place, no size
 * changed: section `.ctors` becomes `.CRT$XCU`, so that the MSVC C runtime runs the static
 * initializers, and MinGW's stack probe `___chkstk_ms` becomes MSVC's `__chkstk`.
 */
internal fun rewriteMingwArchive(library: ByteArray): ByteArray {
    // The caller's bytes are never written; only the copy is patched and returned.
    val bytes = library.copyOf()
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    fun text(at: Int, length: Int) = String(bytes, at, length, Charsets.ISO_8859_1).trimEnd('\u0000', ' ')
    var member = 8 // past "!<arch>\n"; a member is a 60-byte header, then data padded to even
    // The loop stops when a full header no longer fits, so trailing bytes are ignored.
    while (member + 60 <= bytes.size) {
        val start = member + 60
        // The decimal size field sits at offset 48 of the header, padded with spaces that text
        // trims.
        val size = text(member + 48, 10).toInt()
        // A member counts as an object only if it holds at least a 20-byte file header whose
        // machine field is 0x8664; text and other members are skipped.
        if (size >= 20 && buffer.getShort(start) == 0x8664.toShort()) {
            // Section headers follow the file header and an optional header whose size is at
            // offset 16. There are (offset 2) of them, 40 bytes each, name first.
            val sections = start + 20 + buffer.getShort(start + 16)
            for (at in (0 until buffer.getShort(start + 2)).map { sections + 40 * it }) {
                // Both names are 8 bytes long, so the rename fills the name field exactly.
                if (text(at, 8) == ".ctors") ".CRT\$XCU".toByteArray().copyInto(bytes, at)
            }
            // The symbol table's offset (at 8) counts from the object's start; its record count is
            // at 12.
            val symbols = start + buffer.getInt(start + 8)
            val count = buffer.getInt(start + 12)
            var at = symbols
            while (at < symbols + 18 * count) {
                // A name of over 8 bytes is an offset into the string table after the symbols.
                val name = symbols + 18 * count + buffer.getInt(at + 4)
                // A zero first word marks a long name. Reading 13 bytes and trimming the NUL
                // matches exactly ___chkstk_ms; the 8-byte __chkstk then overwrites the zero word
                // and the offset, making it a short name.
                if (buffer.getInt(at) == 0 && text(name, minOf(13, bytes.size - name)) == "___chkstk_ms") "__chkstk".toByteArray().copyInto(bytes, at)
                // Byte 17 of a record counts its auxiliary records, which are 18 bytes each.
                at += 18 * (1 + bytes[at + 17]) // the symbol and its auxiliary records
            }
        }
        // For example, a 13-byte member is followed by one pad byte, so the next header begins at
        // start + 14.
        member = start + size + size % 2
    }
    return bytes
}
