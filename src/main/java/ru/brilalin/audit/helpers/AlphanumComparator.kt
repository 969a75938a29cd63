/*
 * Orders objects by their sortableId so that digit runs compare as numbers and other runs as text,
 * e.g. "item2" sorts before "item10". compare walks both strings in step, cutting each into
 * alternating digit and non-digit chunks with getChunk, and returns at the first chunk pair that
 * differs.
 */
package ru.brilalin.audit.helpers

class AlphanumComparator<T : SortableId> : Comparator<T> {
    private fun isDigit(ch: Char): Boolean = ch in '0'..'9'

    /**
     * Returns the longest run starting at marker that is all digits or all non-digits, chosen by
     * its first character; marker must be below slength.
     */
    private fun getChunk(s: String, slength: Int, marker: Int): String {
        val chunk = StringBuilder()
        var c = s[marker]
        chunk.append(c)
        var i = marker + 1
        if (isDigit(c)) {
            while (i < slength) {
                c = s[i]
                if (!isDigit(c)) {
                    break
                }
                chunk.append(c)
                i++
            }
        } else {
            while (i < slength) {
                c = s[i]
                if (isDigit(c)) {
                    break
                }
                chunk.append(c)
                i++
            }
        }
        return chunk.toString()
    }

    override fun compare(o1: T?, o2: T?): Int {
        val s1 = o1?.sortableId
        val s2 = o2?.sortableId

        if (s1 == null || s2 == null) return 0

        val s1Length = s1.length
        val s2Length = s2.length

        var thisMarker = 0
        var thatMarker = 0

        while (thisMarker < s1Length && thatMarker < s2Length) {
            val thisChunk = getChunk(s1, s1Length, thisMarker)
            thisMarker += thisChunk.length

            val thatChunk = getChunk(s2, s2Length, thatMarker)
            thatMarker += thatChunk.length
            var result: Int
            // If both chunks contain numeric characters, sort them numerically
            if (isDigit(thisChunk[0]) && isDigit(thatChunk[0])) {
                // Simple chunk comparison by length.
                val thisChunkLength = thisChunk.length
                // A longer digit run is the larger number: "10" against "9" gives 2 - 1 = 1.
                result = thisChunkLength - thatChunk.length
                // If equal, the first different number counts
                if (result == 0) {
                    for (i in 0 until thisChunkLength) {
                        // The runs have the same length, so the first differing digit decides, by
                        // the difference of their char codes.
                        result = thisChunk[i] -thatChunk[i]
                        if (result != 0) {
                            return result
                        }
                    }
                }
            } else {
                // A text chunk, or a digit chunk paired with a text chunk, is compared as a
                // case-sensitive string.
                result = thisChunk.compareTo(thatChunk)
            }

            if (result != 0)
                return result
        }

        // Every compared chunk matched, so the shorter string sorts first: "a1" comes before
        // "a1b".
        return s1Length - s2Length
    }
}
