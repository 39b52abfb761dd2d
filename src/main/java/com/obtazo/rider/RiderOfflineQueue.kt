/*
 * Keeps a bounded queue of rider delivery-status commands as one AES-GCM encrypted JSON array
 * under a single SharedPreferences key. Each public method is synchronized on the instance and
 * works read-modify-write: readAll decrypts, parses and validates the whole list, the method
 * changes it in memory, and write re-serializes, re-encrypts and commits it. The encryption key
 * lives in the Android Keystore and is created on first use. Entries can carry a failure message:
 * enqueue returns an existing entry with the same chain key and status instead of adding another,
 * but throws if that entry has failed, and discardFailedChains drops every chain that holds a
 * failure.
 */
package com.obtazo.rider

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Encrypts queued rider status commands in SharedPreferences with an Android
 * Keystore key. Queue entries are never logged by this class.
 */
internal class RiderOfflineQueue(context: Context) {
  /**
   * Private-mode file; the whole queue is one encrypted string under QUEUE_KEY.
   */
  private val preferences =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  @Synchronized
  fun readAll(): List<QueuedRiderStatus> {
    // No stored value means an empty queue; write removes the key whenever the list becomes empty.
    val encoded = preferences.getString(QUEUE_KEY, null) ?: return emptyList()
    // Any decryption failure, including a GCM tag mismatch from a changed ciphertext, AAD or key,
    // becomes IOException and leaves the stored value untouched.
    val serialized =
      try {
        decrypt(encoded)
      } catch (error: Exception) {
        throw IOException(
          "Saved delivery updates could not be unlocked safely. Keep this app installed and contact support.",
          error
        )
      }

    val array =
      try {
        JSONArray(serialized)
      } catch (error: Exception) {
        throw IOException("Saved delivery updates are damaged and were kept for support review.", error)
      }

    // Checked before any entry is built, so an oversized stored array is rejected outright rather
    // than truncated.
    if (array.length() > MAX_COMMANDS) {
      throw IOException("Saved delivery update queue exceeds its safety limit.")
    }
    return buildList {
      for (index in 0 until array.length()) {
        // optJSONObject gives null for non-object elements, so one bad element fails the whole
        // read. Validation failures from require surface as IllegalArgumentException, not
        // IOException.
        val item = array.optJSONObject(index)
        if (item == null) {
          throw IOException("Saved delivery updates contain an unreadable entry.")
        }
        val command = item.toCommand()
        command.validate()
        add(command)
      }
    }
  }

  @Synchronized
  fun enqueue(
    ownerId: String,
    baseUrl: String,
    orgCode: String,
    orderId: String,
    status: String
  ): QueuedRiderStatus {
    // Inputs are normalized before validation and the duplicate check, for example orgCode " Shop1
    // " becomes "shop1"; status is not trimmed, so it must exactly match an allowed value.
    val command =
      QueuedRiderStatus(
        id = UUID.randomUUID().toString(),
        ownerId = ownerId.trim(),
        baseUrl = baseUrl.trim().trimEnd('/'),
        orgCode = orgCode.trim().lowercase(Locale.ROOT),
        orderId = orderId.trim(),
        status = status,
        createdAtMs = System.currentTimeMillis()
      )
    command.validate()

    val current = readAll()
    // A repeated enqueue with the same chain key and status returns the queued entry with its
    // original id and timestamp.
    val existing = current.firstOrNull { it.chainKey == command.chainKey && it.status == command.status }
    if (existing != null) {
      if (existing.failedMessage != null) {
        throw IOException("A previous update for this delivery was rejected. Review the failed update before continuing.")
      }
      return existing
    }
    // The limit counts the entries of every owner together.
    if (current.size >= MAX_COMMANDS) {
      throw IOException("The offline queue is full. Reconnect to sync saved delivery updates.")
    }
    write(current + command)
    return command
  }

  @Synchronized
  fun remove(id: String) {
    // An id that is not queued rewrites the list unchanged.
    write(readAll().filterNot { it.id == id })
  }

  @Synchronized
  fun markFailed(id: String, message: String) {
    write(
      readAll().map { command ->
        if (command.id == id) {
          // Truncated to MAX_FAILURE_MESSAGE so the entry still passes validate on the next read.
          command.copy(failedMessage = message.trim().take(MAX_FAILURE_MESSAGE))
        } else {
          command
        }
      }
    )
  }

  @Synchronized
  fun discardFailedChains(ownerId: String, baseUrl: String): Int {
    // Normalized the same way enqueue stores baseUrl so the comparison can match; ownerId is
    // compared as given, without trimming.
    val trimmedBaseUrl = baseUrl.trim().trimEnd('/')
    val current = readAll()
    // Example: for the same owner and server, chain X holds A and B (B failed) and chain Y holds
    // C; X is collected, A and B are removed, C stays, and 2 is returned.
    val failedChainKeys =
      current
        .filter { it.ownerId == ownerId && it.baseUrl == trimmedBaseUrl && it.failedMessage != null }
        .map { it.chainKey }
        .toSet()
    val remaining =
      current.filterNot {
      it.ownerId == ownerId && it.baseUrl == trimmedBaseUrl && it.chainKey in failedChainKeys
    }
    write(remaining)
    return current.size - remaining.size
  }

  private fun write(commands: List<QueuedRiderStatus>) {
    val editor = preferences.edit()
    if (commands.isEmpty()) {
      editor.remove(QUEUE_KEY)
    } else {
      val encoded =
        JSONArray().apply {
          commands.forEach { put(it.toJson()) }
        }.toString()
      editor.putString(QUEUE_KEY, encrypt(encoded))
    }
    // commit writes synchronously and reports failure, which becomes IOException so a caller does
    // not treat an unsaved change as stored.
    if (!editor.commit()) {
      throw IOException("Could not save the delivery update securely on this device.")
    }
  }

  /**
   * Output is Base64(iv) + ":" + Base64(ciphertext with tag); no IV is supplied because the key
   * requires randomized encryption, so the cipher generates a fresh one on each call.
   */
  private fun encrypt(value: String): String {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    cipher.init(Cipher.ENCRYPT_MODE, key())
    cipher.updateAAD(AAD)
    val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
    return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) +
      ":" +
      Base64.encodeToString(ciphertext, Base64.NO_WRAP)
  }

  private fun decrypt(value: String): String {
    // limit = 2 splits at the first colon only; Base64 output contains no colon, so exactly two
    // parts are expected.
    val parts = value.split(':', limit = 2)
    if (parts.size != 2) {
      throw IOException("Invalid encrypted queue format")
    }
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // 128 is the GCM tag length in bits, matching the tag appended during encrypt.
    cipher.init(
      Cipher.DECRYPT_MODE,
      key(),
      GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP))
    )
    cipher.updateAAD(AAD)
    val plaintext = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP))
    return String(plaintext, Charsets.UTF_8)
  }

  private fun key(): SecretKey {
    // Reuses the key under KEY_ALIAS when present; otherwise generates an AES-GCM key inside the
    // Keystore and returns its handle.
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

    val generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
          KEY_ALIAS,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build()
    )
    return generator.generateKey()
  }

  private fun QueuedRiderStatus.toJson(): JSONObject =
    JSONObject()
      .put("", id)
      .put("ownerId", ownerId)
      .put("baseUrl", baseUrl)
      .put("orgCode", orgCode)
      .put("orderId", orderId)
      .put("status", status)
      .put("createdAtMs", createdAtMs)
      .put("failedMessage", failedMessage ?: JSONObject.NULL)

  /**
   * Missing fields become empty strings or 0, which validate then rejects; blank text or the
   * literal "null" read back for JSONObject.NULL means no failure message.
   */
  private fun JSONObject.toCommand(): QueuedRiderStatus =
    QueuedRiderStatus(
      id = optString(""),
      ownerId = optString("ownerId"),
      baseUrl = optString("baseUrl"),
      orgCode = optString("orgCode"),
      orderId = optString("orderId"),
      status = optString("status"),
      createdAtMs = optLong("createdAtMs"),
      failedMessage = optString("failedMessage").takeIf { it.isNotBlank() && it != "null" }
    )

  private fun QueuedRiderStatus.validate() {
    require(id.length in 1..64) { "Invalid offline command ID." }
    require(ownerId.length in 1..128) { "Rider identity is unavailable for offline updates." }
    require(baseUrl.length in 1..300) { "Delivery server URL is invalid." }
    // A lowercase letter or digit, then up to 63 lowercase letters, digits, dots, underscores or
    // hyphens, for 1 to 64 characters in all.
    require(orgCode.matches(Regex("[a-z0-9][a-z0-9._-]{0,63}"))) { "Store code is invalid." }
    require(orderId.length in 1..80) { "Delivery order is invalid." }
    require(status in ALLOWED_STATUSES) { "This delivery action cannot be queued offline." }
    require(createdAtMs > 0L) { "Offline command timestamp is invalid." }
    require(failedMessage == null || failedMessage.length <= MAX_FAILURE_MESSAGE) {
      "Offline failure details are too long."
    }
  }

  private companion object {
    const val PREFERENCES = "rider_offline_queue"
    const val QUEUE_KEY = "encrypted_status_queue_v1"
    const val KEY_ALIAS = "obtazo.rider.offline-queue.v1"
    const val TRANSFORMATION = "AES/GCM/NoPadding"
    /**
     * Applies both when reading the stored array and when enqueueing.
     */
    const val MAX_COMMANDS = 100
    const val MAX_FAILURE_MESSAGE = 240
    val AAD = "obtazo-rider-status-queue-v1".toByteArray(Charsets.UTF_8)
    val ALLOWED_STATUSES =
      setOf("ready_to_ship", "picked_up", "in_transit", "out_for_delivery", "delivered")
  }
}
