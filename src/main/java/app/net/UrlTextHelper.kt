/*
 * Downloads a web page as one string over HTTP GET and stores it in the mutable text field.
 * joinWith later uses that same field as the separator between list elements. fetch is the entry
 * point: it resets text and swallows failures, so callers get an empty string on error. The
 * companion's readCodecTag reads a few header bytes from a ParsableBitArray. It returns a new
 * instance whose text holds a codec string, or null for profiles it does not handle.
 */
package app.net

import androidx.media3.common.util.ParsableBitArray
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class UrlTextHelper(
    var text: String = "",
) {
    /**
     * The result goes through the text field, so fetch and joinWith share that state.
     */
    fun fetch(url: String): String {
        text = ""
        try {
            download(url)
        } catch (e: Exception) {
        }

        return text
    }

    fun download(url: String) {
        try {
            val url = URL(url)
            val urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.requestMethod = "GET"
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0")    // User-Agent 설정

            // Any status other than 200 leaves text as it was. When called from fetch, that is the
            // empty string.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 연결 정상(Stream connect)
                val isStream = urlConnection.inputStream // 웹문서를 읽어옴
                val streamReader = InputStreamReader(isStream)
                val reader = BufferedReader(streamReader)
                val responseStrBuilder = StringBuffer()

                var inputStr: String?
                try {
                    // readLine strips line endings and the lines are appended without separators.
                    // For example, a body of "a\nb" becomes "ab".
                    while (reader.readLine().also { inputStr = it } != null) {
                        // 문서의 내용을 읽음
                        responseStrBuilder.append(inputStr)
                        // 버퍼에 읽어온 내용을 넣음
                    }
                } finally {
                    reader.close()
                }

                text = responseStrBuilder.toString() // 읽은 내용을 저장
            }
        } catch (e: Exception) {
            text = ""
        }
    }

/**
 * Elements are joined with text between them, and an empty list gives an empty string. For
 * example, with text "," the list [1, "b"] becomes "1,b".
 */
fun joinWith(list: List<Any>): String {
    val builder: StringBuilder = StringBuilder()
    val it = list.iterator()

    try {
        if (it.hasNext()) {
            val next = it.next()
            val firstText: CharSequence? = if (next is CharSequence) next else null
            if (firstText != null) {
                builder.append(firstText)
            } else {
                builder.append(next.toString())
            }

            // 이후 항목은 text를 구분자로 붙임
            while (it.hasNext()) {
                builder.append(text)
                val element = it.next()
                val elementText: CharSequence? = if (element is CharSequence) element else null
                if (elementText != null) {
                    builder.append(elementText)
                } else {
                    builder.append(element.toString())
                }
            }
        }

        return builder.toString()
    } catch (e: IOException) {
        throw AssertionError(e)
    }
}

    companion object {
        @JvmStatic
        fun readCodecTag(bitReader: ParsableBitArray): UrlTextHelper? {
            bitReader.skipBytes(2) // dv_version_major and dv_version_minor, one byte each
            val generalProfileSpace = bitReader.readBits(8)
            // The profile is the upper seven bits of the first read byte. For example, 0x10 gives
            // 8, which selects "hev1".
            val generalProfileIdc = generalProfileSpace shr 1
            // 첫 바이트의 최하위 비트와 두 번째 바이트의 상위 5비트로 구성
            val generalProfileCompatibilityFlags =
                (generalProfileSpace and 1 shl 5) or ((bitReader.readBits(8) shr 3) and 31)
            val codecPrefix: String = when (generalProfileIdc) {
                4, 5, 7 -> "dvhe"
                8 -> "hev1"
                9 -> "avc3"
                else -> return null
            }

            // The profile is prefixed with ".0", and flags below 10 get ".0" as well. So profile 8
            // with flags 5 yields "hev1.08.05", and flags 12 would yield ".12".
            val codec = (codecPrefix + ".0"
                    + generalProfileIdc + (if (generalProfileCompatibilityFlags >= 10) "." else ".0") + generalProfileCompatibilityFlags)

            return UrlTextHelper(codec)

        }
    }
}
