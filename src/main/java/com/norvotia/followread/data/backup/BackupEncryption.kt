/*
 * Encrypts backup streams with a password and decrypts .juke files written in either of two
 * formats. On export, openEncryptingStream derives keys, writes the v2 header, and returns a
 * wrapper stream that encrypts each write with AES-CTR and MACs the ciphertext. The truncated tag
 * is appended only on close. On import, decryptJukeFileToOutputStream checks the magic and version
 * byte, then hands the open stream to the v1 (GCM) or v2 (CTR+HMAC) body reader. The v2 body
 * length is computed from the file size.
 */
package com.norvotia.followread.data.backup

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * 句刻 .juke 备份加密：PBKDF2-SHA256 派生密钥。
 * 新版 (v2) 为 AES-CTR 流式正文 + HMAC-SHA256（取前 16 字节）；MAC 密钥为
 * SHA-256(AES 密钥 ‖ "followread.juke.mac.v2")。
 * 解密仍支持旧版 v1（AES-GCM）。
 *
 * 文件格式：
 *      Byte0-3 = "JKE1"
 *      Byte4    = 2 (v2) / 1 (v1)
 *  v2:  Byte5-20 = salt (16)
 *       Byte21-36 = AES-CTR IV (16)
 *       正文 = CTR 密文
 *       末尾 16 字节 = 对正文密文的 HMAC-SHA256 前 16 字节
 *  v1:  Byte5-20 = salt, Byte21-32 = GCM IV(12)，正文 + GCM Tag 16
 */
object BackupEncryption {

    /** 旧版：AES-GCM */
    const val CRYPTO_VERSION_V1: Byte = 1
    /** AES-CTR + HMAC-SHA256 */
    const val CRYPTO_VERSION_V2: Byte = 2
    /**
     * The four ASCII bytes are compared byte for byte against the first four bytes read from the
     * file.
     */
    val MAGIC: ByteArray = byteArrayOf('J'.code.toByte(), 'K'.code.toByte(), 'E'.code.toByte(), '1'.code.toByte())
    const val SALT_LEN = 16
    const val GCM_IV_LEN = 12
    const val CTR_IV_LEN = 16
    const val GCM_TAG_BITS = 128
    private const val KEY_BITS = 256
    const val PBKDF2_ITERATIONS = 120_000
    const val MIN_PASSWORD_LENGTH = 6
    /**
     * The v1 header is 33 bytes and the v2 header is 37 bytes. The smaller v1 value is used as the
     * first minimum-length check before the version is known.
     */
    const val CRYPTO_HEADER_BYTES_V1 = 4 + 1 + SALT_LEN + GCM_IV_LEN
    const val CRYPTO_HEADER_BYTES_V2 = 4 + 1 + SALT_LEN + CTR_IV_LEN
    const val EXPORT_CRYPTO_HEADER_BYTES = CRYPTO_HEADER_BYTES_V2
    const val HMAC_TRUNC_LEN = 16

    /**
     * One shared generator supplies a fresh salt and IV for each export stream.
     */
    private val secureRandom = SecureRandom()

    fun deriveAesKeyFromPassword(password: CharArray, salt: ByteArray): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS)
        val keyBytes = factory.generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * The AES key is the raw PBKDF2 output. The MAC key is SHA-256 over those same bytes followed
     * by a fixed label, so both keys depend only on password and salt. Changing the label or the
     * iteration count makes existing v2 files fail the tag check.
     */
    private fun deriveV2AesAndMacKeys(password: CharArray, salt: ByteArray): Pair<SecretKeySpec, SecretKeySpec> {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = factory.generateSecret(PBEKeySpec(password, salt, PBKDF2_ITERATIONS, KEY_BITS)).encoded
        val aes = SecretKeySpec(keyBytes, "AES")
        val md = MessageDigest.getInstance("SHA-256")
        md.update(keyBytes)
        md.update("followread.juke.mac.v2".toByteArray(Charsets.UTF_8))
        val macK = md.digest()
        return aes to SecretKeySpec(macK, "HmacSHA256")
    }

    /**
     * 向 [underlying] 写入 37 字节 v2 头（魔数、版本、salt、IV）后返回加密输出流；
     * 正文为 CTR 密文，[close] 时追加 16 字节 HMAC。
     */
    fun openEncryptingStream(password: String, underlying: OutputStream): OutputStream {
        if (password.length < MIN_PASSWORD_LENGTH) {
            throw IllegalArgumentException("密码至少 $MIN_PASSWORD_LENGTH 位")
        }
        // A new salt and IV per call means that two exports with the same password still use
        // different keys and keystreams.
        val salt = ByteArray(SALT_LEN).also { secureRandom.nextBytes(it) }
        val iv = ByteArray(CTR_IV_LEN).also { secureRandom.nextBytes(it) }
        val pwd = password.toCharArray()
        val (aes, mack) = deriveV2AesAndMacKeys(pwd, salt)
        // The order (magic, version, salt, IV) must match what decryptJukeFileToOutputStream and
        // decryptV2Body read back.
        underlying.write(MAGIC)
        underlying.write(CRYPTO_VERSION_V2.toInt())
        underlying.write(salt)
        underlying.write(iv)
        // CTR without padding keeps ciphertext length equal to plaintext length. Decryption
        // depends on this to derive the body length from the file size.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aes, IvParameterSpec(iv))
        val mac = Mac.getInstance("HmacSHA256").apply { init(mack) }
        return AesCtrHmacStreamingEncryptOutputStream(underlying, cipher, mac)
    }

    /**
     * Loops because a single read may return fewer bytes than asked. End of stream before size
     * bytes raises EOFException.
     */
    private fun readFully(input: InputStream, size: Int): ByteArray {
        val b = ByteArray(size)
        var o = 0
        while (o < size) {
            val n = input.read(b, o, size - o)
            if (n < 0) throw EOFException("期望 $size 字节的头，只读到 $o")
            o += n
        }
        return b
    }

    /**
     * Fills an existing buffer instead of allocating, for the 64 KiB body chunks.
     */
    private fun readFullyInto(input: InputStream, buf: ByteArray, off: Int, len: Int) {
        var o = off
        var r = len
        while (r > 0) {
            val n = input.read(buf, o, r)
            if (n < 0) throw EOFException()
            o += n
            r -= n
        }
    }

    /**
     * 流式解密 .juke 到 [output]，返回写出的明文字节数。
     */
    fun decryptJukeFileToOutputStream(password: String, file: File, output: OutputStream): Long {
        if (password.length < MIN_PASSWORD_LENGTH) {
            throw IllegalArgumentException("密码至少 $MIN_PASSWORD_LENGTH 位")
        }
        val flen = file.length()
        // Files shorter than 33 bytes are rejected before opening.
        if (flen < CRYPTO_HEADER_BYTES_V1) {
            throw IllegalArgumentException("不是句刻 .juke 备份文件，或已损坏")
        }
        FileInputStream(file).use { fis ->
            val magicRead = readFully(fis, 4)
            if (!magicRead.contentEquals(MAGIC)) {
                throw IllegalArgumentException("不是句刻 .juke 备份文件，或已损坏")
            }
            val one = fis.read()
            if (one < 0) throw EOFException()
            when (one.toByte()) {
                CRYPTO_VERSION_V1 -> {
                    return decryptV1Body(password, fis, output)
                }
                CRYPTO_VERSION_V2 -> {
                    // A v2 file needs at least 53 bytes: a 37-byte header plus a 16-byte tag, with
                    // an empty body allowed.
                    if (flen < 4 + 1 + SALT_LEN + 16 + HMAC_TRUNC_LEN) {
                        throw IllegalArgumentException("备份文件过短或已损坏")
                    }
                    // Example: a 1,000-byte v2 file holds 947 ciphertext bytes between header and
                    // tag.
                    val cipherLen = flen - 4 - 1 - SALT_LEN - 16 - HMAC_TRUNC_LEN
                    if (cipherLen < 0) {
                        throw IllegalArgumentException("备份文件已损坏")
                    }
                    return decryptV2Body(password, fis, output, cipherLen)
                }
                else -> {
                    throw IllegalArgumentException("不支持的加密版本: $one")
                }
            }
        }
    }

    /**
     * The GCM tag sits at the end of the stream and is consumed by the cipher along with the body.
     * doFinal throws AEADBadTagException when it does not match the key and data.
     */
    private fun decryptV1Body(password: String, fis: FileInputStream, output: OutputStream): Long {
        val h = readFully(fis, SALT_LEN + GCM_IV_LEN)
        val salt = h.copyOfRange(0, SALT_LEN)
        val iv = h.copyOfRange(SALT_LEN, h.size)
        val key = deriveAesKeyFromPassword(password.toCharArray(), salt)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        }
        var plainBytes = 0L
        val buffer = ByteArray(8192)
        val buffered = BufferedInputStream(fis, 8192)
        while (true) {
            val n = buffered.read(buffer)
            if (n < 0) break
            if (n == 0) continue
            // update may return null or an empty array. Both are skipped without counting bytes.
            val out = cipher.update(buffer, 0, n) ?: continue
            if (out.isEmpty()) continue
            output.write(out)
            plainBytes += out.size
        }
        val fin = cipher.doFinal() ?: ByteArray(0)
        if (fin.isNotEmpty()) {
            output.write(fin)
            plainBytes += fin.size
        }
        return plainBytes
    }

    /**
     * Reads exactly cipherBodyLen bytes so that the trailing 16 tag bytes are never fed to the
     * cipher or MAC. The tag is compared only after the whole body has been decrypted into output.
     */
    private fun decryptV2Body(password: String, fis: FileInputStream, output: OutputStream, cipherBodyLen: Long): Long {
        val h = readFully(fis, SALT_LEN + CTR_IV_LEN)
        val salt = h.copyOfRange(0, SALT_LEN)
        val iv = h.copyOfRange(SALT_LEN, h.size)
        val (aes, macK) = deriveV2AesAndMacKeys(password.toCharArray(), salt)
        val cipher = Cipher.getInstance("AES/CTR/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aes, IvParameterSpec(iv))
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(macK)
        var plainBytes = 0L
        var mem = cipherBodyLen
        val buf = ByteArray(64 * 1024)
        while (mem > 0) {
            // Example: a 100,000-byte body is read as one 65,536-byte chunk and then one
            // 34,464-byte chunk.
            val tc = minOf(buf.size.toLong(), mem).toInt()
            readFullyInto(fis, buf, 0, tc)
            // The MAC covers ciphertext exactly as read, matching the encrypting stream, which
            // MACs its cipher output.
            mac.update(buf, 0, tc)
            val out = cipher.update(buf, 0, tc)
            if (out != null && out.isNotEmpty()) {
                output.write(out)
                plainBytes += out.size
            }
            mem -= tc
        }
        val tagIn = readFully(fis, HMAC_TRUNC_LEN)
        val computed = mac.doFinal()
        val tag10 = computed.copyOfRange(0, HMAC_TRUNC_LEN)
        // MessageDigest.isEqual compares the first 16 bytes of the computed HMAC with the stored
        // tag.
        if (!MessageDigest.isEqual(tag10, tagIn)) {
            throw AEADBadTagException()
        }
        val fin = cipher.doFinal() ?: ByteArray(0)
        if (fin.isNotEmpty()) {
            output.write(fin)
            plainBytes += fin.size
        }
        return plainBytes
    }

    /**
     * Every write is encrypted and sent straight to sink, and its ciphertext is fed into the MAC.
     * If close is never called, the file has no tag and fails verification on import.
     */
    private class AesCtrHmacStreamingEncryptOutputStream(
        private val sink: OutputStream,
        private val cipher: Cipher,
        private val mac: Mac
    ) : OutputStream() {
        private var closed = false
        private val single = ByteArray(1)

        override fun write(b: Int) {
            // Reuses one buffer for single-byte writes, which go through the same chunked path.
            single[0] = (b and 0xff).toByte()
            write(single, 0, 1)
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed) throw IllegalStateException("Stream closed")
            var o = off
            var remaining = len
            // Input is processed in 8,192-byte slices, so a single large write is encrypted one
            // slice at a time.
            val cap = 8192
            while (remaining > 0) {
                val chunk = minOf(remaining, cap)
                val out = cipher.update(b, o, chunk)
                if (out != null && out.isNotEmpty()) {
                    sink.write(out)
                    mac.update(out)
                }
                o += chunk
                remaining -= chunk
            }
        }

        override fun flush() {
            sink.flush()
        }

        /**
         * Runs only once. Later calls return at once, and writes after close throw. The finally
         * block closes sink even if finishing the cipher or MAC fails.
         */
        override fun close() {
            if (closed) return
            closed = true
            try {
                val fin = cipher.doFinal()
                if (fin.isNotEmpty()) {
                    sink.write(fin)
                    mac.update(fin)
                }
                val tag = mac.doFinal()
                // Only the first 16 of the 32 HMAC-SHA256 bytes are written, matching
                // HMAC_TRUNC_LEN on the read side.
                sink.write(tag, 0, HMAC_TRUNC_LEN)
                sink.flush()
            } finally {
                sink.close()
            }
        }
    }
}
