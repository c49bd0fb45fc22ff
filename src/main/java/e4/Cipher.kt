/*
 * Encrypts bytes with a new cipher on each call, so each encryption gets its own IV from the
 * cipher's initialisation.
 */
package e4

import javax.crypto.Cipher
import javax.crypto.SecretKey

// The storage cipher: AES-GCM under the key from the device's key store; encrypt gives the IV, then
// the sealed bytes.
class StorageCipher(private val key: SecretKey) {
    fun encrypt(bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The result is the IV followed by the ciphertext with its GCM tag, so decryption must
        // split the IV off first.
        return cipher.iv + cipher.doFinal(bytes)
    }
}
