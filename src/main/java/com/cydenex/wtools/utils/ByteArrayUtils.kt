/*
 * Converts between byte arrays and upper-case hex strings. It also reads integers from bytes in
 * little- or big-endian order, either by shifting bytes by hand or through ByteBuffer.
 */
package com.cydenex.wtools.utils

import java.nio.ByteBuffer
import java.util.Locale

class ByteArrayUtils {
    companion object {
        private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
        fun byteArrayToHexString(byteArray: ByteArray): String {
            val result = StringBuffer()

            byteArray.forEach {
                val octet = it.toInt()
                // Masking after toInt undoes sign extension. Byte 0xAB is -85; (-85 and 0xF0) ushr
                // 4 gives 10 and -85 and 0x0F gives 11, so the output is AB.
                val firstIndex = (octet and 0xF0).ushr(4)
                val secondIndex = octet and 0x0F
                result.append(HEX_CHARS[firstIndex])
                result.append(HEX_CHARS[secondIndex])
            }

            return result.toString()
        }

        fun hexStringToByteArray(hexString: String): ByteArray {
            val clean = hexString
                .uppercase(Locale.ROOT).toCharArray()

            val result = ByteArray(clean.size / 2)

            // Expects an even number of hex digits with no separators, in either case. For
            // example, "1f" becomes the single byte 31.
            for (idx in clean.indices step 2) {
                val high = HEX_CHARS.indexOf(clean[idx]).shl(4)
                val low = HEX_CHARS.indexOf(clean[idx + 1])
                result[idx.shr(1)] = high.or(low).toByte()
            }

            return result
        }

        fun littleEndianByteArrayToInt(bytes: ByteArray): Int {
            var ret = 0
            var i = 0
            while(i < bytes.size) {
                // Byte i lands at bit i*8, so [0x01, 0x02] gives 0x0201 = 513.
                ret = ret.or((bytes[i].toInt() and 0xFF).shl(i * 8))
                i++
            }
            return ret
        }


        fun bigEndianByteArrayToInt(originalBytes: ByteArray): Int {
            // Reversing first and reusing the little-endian loop gives [0x01, 0x02] = 0x0102 =
            // 258.
            val bytes = originalBytes.reversedArray()
            var ret = 0
            var i = 0
            while(i < bytes.size) {
                ret = ret.or((bytes[i].toInt() and 0xFF).shl(i * 8))
                i++
            }

            return ret
        }

        fun byteArrayToInt(bytes: ByteArray): Int {
            // ByteBuffer reads big-endian from the first four bytes and needs at least four of
            // them.
            val byteBuffer = ByteBuffer.wrap(bytes)
            return byteBuffer.int
        }

        fun reversedByteArrayToInt(bytes: ByteArray): Int {
            // Reversing first turns this into a little-endian read of the last four bytes.
            val byteBuffer = ByteBuffer.wrap(bytes.reversedArray())
            return byteBuffer.int
        }
    }
}
