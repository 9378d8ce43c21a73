/*
 * Encrypts a sessions or configuration file with a password: a PBKDF2 key from the password and a
 * random salt, AES-GCM with a random IV. The file holds the salt, then the IV, then the cipher text.
 */
package org.prirolio.encrypter

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import java.security.SecureRandom

class Encrypter {
    static final int SALT_LENGTH = 16, IV_LENGTH = 12, ITERATIONS = 210000

    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) {
        def spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)
        def key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        def c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, key, new GCMParameterSpec(128, iv))
        return c
    }

    static void encryptFile(File inputFile, File outputFile, String password) {
        def random = new SecureRandom()
        byte[] salt = new byte[SALT_LENGTH], iv = new byte[IV_LENGTH]
        random.nextBytes(salt)
        random.nextBytes(iv)
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(inputFile.bytes)
        def out = new ByteArrayOutputStream()
        out.write(salt)
        out.write(iv)
        out.write(encrypted)
        outputFile.parentFile?.mkdirs()
        outputFile.bytes = out.toByteArray()
    }

    /** The decrypted bytes; a wrong password or a damaged file throws. */
    static ByteArrayOutputStream decryptFileToMemory(File file, String password) {
        byte[] data = file.bytes
        if (data.length <= SALT_LENGTH + IV_LENGTH) {
            throw new IllegalArgumentException("${file} is not an encrypted file")
        }
        byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH)
        byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH)
        def c = cipher(Cipher.DECRYPT_MODE, password, salt, iv)
        def out = new ByteArrayOutputStream()
        out.write(c.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH))
        return out
    }
}
