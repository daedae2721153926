/*
 * Stand-in for the maker's native request cipher, which can't be had here. It is not the maker's
 * algorithm: it seals text with AES-GCM under a key made from the trans seq and writes it as hex,
 * so that the SDK and the gateway stand-in in stubs/gateway can read each other's messages.
 */
package com.gardatec.android.jni;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypt {
	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Encrypts text under the trans seq; returns hex, or null on failure. */
	public String a(int transSeq, String text) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, transSeq, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return toHex(out);
		} catch (Exception e) {
			return null;
		}
	}

	/** Decrypts hex made by a() under the same trans seq; returns null for anything else. */
	public String b(int transSeq, String hex) {
		try {
			byte[] data = fromHex(hex);
			byte[] iv = Arrays.copyOf(data, IV_LENGTH);
			byte[] plain = cipher(Cipher.DECRYPT_MODE, transSeq, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, int transSeq, byte[] iv) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256")
				.digest(("trans_seq:" + transSeq).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not hex");
			}
			out[i] = (byte) (hi << 4 | lo);
		}
		return out;
	}
}
