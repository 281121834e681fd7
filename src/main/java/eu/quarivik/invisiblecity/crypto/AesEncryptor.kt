/*
 * Encrypts a string into one Base64 token: AES-CBC with a fresh random IV, an HMAC-SHA256 tag over
 * the Base64 IV and ciphertext, and the three values packed as JSON before a final Base64 pass.
 * Main_Application.targetServer equal to 2 selects one key string and any other value selects the
 * other, and the same string keys both the cipher and the MAC.
 */
package eu.quarivik.invisiblecity.crypto

import android.os.Build
import android.util.Base64

import com.google.android.gms.common.util.Hex
import com.google.gson.JsonObject

import eu.quarivik.invisiblecity.Main_Application

import java.nio.charset.Charset
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesEncryptor {

    companion object {

        var TRANSFORMATION: String = "AES/CBC/PKCS5Padding"
            private set

        val CHARSET: Charset = Charsets.UTF_8


        fun encrypt(data: String): String {

            val c = Cipher.getInstance(TRANSFORMATION)

            val secretKeySpec: SecretKeySpec = if (Main_Application.targetServer == 2) {
                SecretKeySpec("SERVER2_KEY_PLACEHOLDER_32_BYTES".toByteArray(CHARSET), "AES")
            } else {
                SecretKeySpec("DEFAULT_KEY_PLACEHOLDER_32_BYTES".toByteArray(CHARSET), "AES")
            }

            // 16 bytes matches the AES block size that CBC needs for its IV; a new random IV on
            // each call makes equal inputs give different outputs.
            val iv = ByteArray(16)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    val strong = SecureRandom.getInstanceStrong()
                    strong.nextBytes(iv) // the buffer now contains a strong random sequence
                } catch (ex: NoSuchAlgorithmException) {
                    val rnd = SecureRandom()
                    rnd.nextBytes(iv)
                }

            } else {
                val rnd = SecureRandom()
                rnd.nextBytes(iv)
            }

            c.init(Cipher.ENCRYPT_MODE, secretKeySpec, IvParameterSpec(iv))

            val plain = data.toByteArray(CHARSET)

            // PKCS5 padding always adds 1 to 16 bytes, so a 5-byte input gives 16 bytes of
            // ciphertext and a 16-byte input gives 32.
            val encMessage = c.doFinal(plain)

            val iv64 = Base64.encode(iv, Base64.NO_WRAP)
            val encMessage64 = Base64.encode(encMessage, Base64.NO_WRAP)

            // Plain array concatenation with no separator: the MAC input is the 24 ASCII
            // characters of the IV's Base64 followed directly by the ciphertext's Base64.
            val iv64AndEnc64 = iv64 + encMessage64

            val mac = Mac.getInstance("HmacSHA256")
            if (Main_Application.targetServer == 2) {
                mac.init(SecretKeySpec("SERVER2_KEY_PLACEHOLDER_32_BYTES".toByteArray(CHARSET), mac.algorithm))
            } else {
                mac.init(SecretKeySpec("DEFAULT_KEY_PLACEHOLDER_32_BYTES".toByteArray(CHARSET), mac.algorithm))
            }

            val macResult = mac.doFinal(iv64AndEnc64)

            val rslt = JsonObject()
            rslt.addProperty("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            rslt.addProperty("value", Base64.encodeToString(encMessage, Base64.NO_WRAP))
            // The 32-byte HMAC-SHA256 result becomes 64 lowercase hex characters, while iv and
            // value carry the same Base64 text that the MAC covered.
            rslt.addProperty("mac", Hex.bytesToStringLowercase(macResult))

            val rsltStr = rslt.toString()

            val rsltStrEncoded = rsltStr.toByteArray(CHARSET)
            val rsltB64 = Base64.encodeToString(rsltStrEncoded, Base64.NO_WRAP)


            return rsltB64.trim()
        }


    }
}
