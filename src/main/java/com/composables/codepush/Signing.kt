/*
 * Wraps the JDK's Ed25519 support so that keys and signatures travel as base64 text. newKeyPair
 * produces the two strings that sign and verify take. sign throws on a bad key, while verify turns
 * every failure into false. sha256 gives the lowercase hex form that Manifest's pattern requires.
 */
package com.composables.codepush

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Ed25519 signatures for updates: [sign] with a private key, [verify] against a public key.
 */
object Signing {

    /** A key pair, the private half as base64 pkcs8 and the public half as base64 x509. */
    fun newKeyPair(): Pair<String, String> {
        val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val encoder = Base64.getEncoder()
        // The first string is the private key and the second the public one.
        return encoder.encodeToString(keys.private.encoded) to encoder.encodeToString(keys.public.encoded)
    }

    /** Signs [message] with the key in its base64 pkcs8 form. */
    fun sign(message: ByteArray, privateKey: String): String {
        val key = KeyFactory.getInstance("Ed25519")
            .generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey.trim())))
        val signature = Signature.getInstance("Ed25519")
        signature.initSign(key)
        signature.update(message)
        return Base64.getEncoder().encodeToString(signature.sign())
    }

    /** Whether [signature] over [message] was made by the key in [publicKey]. Any doubt is a `false`. */
    fun verify(message: ByteArray, signature: String, publicKey: String): Boolean = runCatching {
        val key = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKey.trim())))
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(key)
        verifier.update(message)
        verifier.verify(Base64.getDecoder().decode(signature.trim()))
    }.getOrDefault(false)

    /** The hex sha256 of [bytes], the form a manifest records a jar as. */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
