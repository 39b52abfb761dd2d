// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have: a
// KeyStore that holds keys in memory (shared by every KeyStore instance in the process) and an AES
// KeyGenerator that takes the alias from a KeyGenParameterSpec and stores a software AES key under
// it. Keys are ordinary SecretKeySpec objects, so the JDK's own AES/GCM cipher can use them.
package com.obtazo.rider.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    private val keys = ConcurrentHashMap<String, Pair<Key, Date>>()

    /** Adds the provider once; later calls do nothing. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StubProvider())
    }

    /** Forgets every stored key, as if the app were reinstalled. */
    fun clear() = keys.clear()

    private class StubProvider : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
        init {
            // Services build their SPIs directly instead of by class name, so the class loader
            // that loaded this provider (Robolectric's sandbox, say) does not matter.
            putService(object : Service(this, "KeyStore", NAME, StubKeyStoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StubKeyStoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesKeyGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesKeyGeneratorSpi()
            })
        }
    }

    private class StubKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first

        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

        override fun engineGetCertificate(alias: String): Certificate? = null

        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.second

        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key to Date()
        }

        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("Encoded key entries are not supported")

        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw KeyStoreException("Certificate entries are not supported")

        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())

        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)

        override fun engineSize(): Int = keys.size

        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate): String? = null

        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The Android keystore cannot be written to a stream")

        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            // Like the real one, it only accepts load(null): the keys live in the store itself.
            if (stream != null) throw IllegalArgumentException("The Android keystore is loaded with load(null)")
        }
    }

    private class AesKeyGeneratorSpi : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random: SecureRandom = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw InvalidParameterException("Initialize with a KeyGenParameterSpec naming the key alias")

        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw InvalidParameterException("Initialize with a KeyGenParameterSpec naming the key alias")

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // android.security.keystore.KeyGenParameterSpec is read reflectively, so a spec class
            // from another class loader than this one still works.
            val spec = params ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            val name = runCatching { spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String? }.getOrNull()
            if (name.isNullOrEmpty()) throw InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec, got ${spec.javaClass.name}")
            val size = runCatching { spec.javaClass.getMethod("getKeySize").invoke(spec) as Int }.getOrDefault(-1)
            if (size != -1 && size !in setOf(128, 192, 256)) throw InvalidAlgorithmParameterException("Unsupported AES key size $size")
            alias = name
            bits = if (size == -1) 256 else size
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = alias ?: throw IllegalStateException("KeyGenerator is not initialized")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            keys[name] = key to Date()
            return key
        }
    }
}
