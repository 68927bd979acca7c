package unnamed

import java.io.InputStream
import java.security.MessageDigest

object FileHasher {
    /**
     * Reads the stream to its end and closes it; the digest is given as lowercase hex.
     */
    fun md5(input: InputStream?): String {
        val digest = MessageDigest.getInstance("MD5")
        input?.use {
            val buffer = ByteArray(8192)
            var read = it.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = it.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
