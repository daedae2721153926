/*
 * Stateless static helpers used by the payment UI: triple-DES key building, MD5 hex digests,
 * resource ID lookup by name, money formatting, small file reads and deletes, ID-number
 * check-digit validation, a root check, hex and byte conversion, bitmap density scaling and regex
 * matching. No method keeps state between calls. ImageLoader and DownloadImageTask rely on
 * getDrawableId and scaleBitmap.
 */
package com.gardatec.android.oneclickpay.open.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class CommonUtils
{
	public static Key toDESedeKey(byte[] keyBytes)
	        throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        // DESedeKeySpec uses the first 24 bytes and throws InvalidKeyException if fewer are given.
        DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
        return factory.generateSecret(spec);
	}

	/**
	 * Returns "" for null input, null if the digest cannot be computed, otherwise 32 lowercase hex
	 * characters. getBytes uses the platform default charset, so non-ASCII input is hashed in that
	 * encoding.
	 */
	public static String md5Hex(String s) {
		if (s == null)
			return "";
		String result = null;
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			messagedigest.update(s.getBytes());
			char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
			byte digest[] = messagedigest.digest();
			char hex[] = new char[32];
			int i = 0;
			int pos = 0;
			for (; i < 16; i++) {
				byte value = digest[i];
				// The byte is sign-extended to int before the shift, and the mask keeps only four
				// bits. For example, 0xAB (-85) becomes 0xFFFFFFAB, and >>>4 then &0xf gives 0xA
				// and 'a'; the low nibble gives 'b'.
				hex[pos++] = hexDigits[value >>> 4 & 0xf];
				hex[pos++] = hexDigits[value & 0xf];
			}

			result = new String(hex);
		} catch (Exception e) {
			return null;
		}
		return result;
	}

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in the app's package,
	 * and the same holds for the three lookups below.
	 */
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout",
		        context.getPackageName());
	}

	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable",
		        context.getPackageName());
	}

	public static int getResourceId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id",
		        context.getPackageName());
	}

	public static int getStyleId(Context context, String name) {
		return context.getResources().getIdentifier(name, "style",
		        context.getPackageName());
	}

	/** Formats an amount given in cents with two fraction digits; returns "" if it cannot be parsed. */
	public static String formatMoney(String amount, int i) {
		try {
			// Locale.CHINA groups thousands with commas, so "1234567" becomes 12345.67 and is
			// formatted as "12,345.67". A null amount makes parseDouble throw, which is caught
			// below.
			double d = Double.parseDouble(amount) / 100D;
			NumberFormat numberformat = NumberFormat.getNumberInstance(Locale.CHINA);
			numberformat.setMaximumFractionDigits(2);
			numberformat.setMinimumFractionDigits(2);

			return numberformat.format(d);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The boolean returned by delete is ignored, so a file that cannot be deleted fails silently.
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists())
			try {
				file.delete();
			} catch (Exception e) {
			}
	}

	/**
	 * dir is joined to fileName without a separator, so it must end with one. Lines are joined
	 * with "\n" and the final line terminator is dropped. Returns null if the file is missing or
	 * reading fails.
	 */
	public static String readFileText(String dir, String fileName) {
		FileReader fileReader = null;
		try {
			File file = new File(dir + fileName);
			if (!file.exists()) {
				return null;
			}

			fileReader = new FileReader(file);
			BufferedReader bufferedreader = new BufferedReader(fileReader);
			StringBuffer stringbuffer = new StringBuffer();
			String line;
			while ((line = bufferedreader.readLine()) != null) {
				if (stringbuffer.length() > 0)
					stringbuffer.append("\n");
				stringbuffer.append(line);
			}

			String text = stringbuffer.toString();
			try {
				fileReader.close();
			} catch (IOException e) {
			}
			return text;
		} catch (FileNotFoundException e) {
			if (fileReader != null)
				try {
					fileReader.close();
				} catch (IOException e1) {
				}
			return null;
		} catch (IOException e) {
			if (fileReader != null)
				try {
					fileReader.close();
				} catch (IOException e1) {
				}
			return null;
		} catch (Throwable throwable) {
			if (fileReader != null)
				try {
					fileReader.close();
				} catch (IOException e1) {
				}
			throw throwable;
		}
	}

	/**
	 * A 15-character string passes with no content check. An 18-character string needs 17 digits
	 * and a matching check character. Every other length, and null, fails.
	 */
	public static boolean isValidIdCard(String idCard) {
		if (idCard == null)
			return false;
		switch (idCard.length()) {
			case 15:
				return true;
			default:
				return false;
			case 18:
			{
				// The first 17 digits are each multiplied by their weight and summed, and sum % 11
				// picks the expected last character. For example, seventeen zeros give sum 0 and
				// remainder 0, so the last character must be '1'.
				int weights[] = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
				char checkCodes[] = { '1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2' };
				int sum = 0;
				int last = (idCard.length() - 1);
				try {
					// Each character is parsed alone, so any non-digit among the first 17 throws
					// and the method returns false.
					for (int j = 0; j < last; j++)
						sum += Integer.parseInt(idCard.substring(j, j + 1)) * weights[j];

				} catch (NumberFormatException e) {
					return false;
				}
				int remainder = (sum % 11);
				char c = idCard.charAt(17);
				// Remainder 2 maps to 'X' in checkCodes, and this branch also accepts lowercase
				// 'x'.
				if (remainder == 2) {
					if (c != 'X' && c != 'x')
						return false;
				} else if (c != checkCodes[remainder])
					return false;
				return true;
			}
		}
	}

	/**
	 * Returns true as soon as a file named su exists in any of the five directories. An exception
	 * such as a SecurityException from exists() yields false.
	 */
	public static boolean isRooted() {
		String dirs[] = {"/system/bin/", "/system/xbin/", "/system/sbin/",
				"/sbin/", "/vendor/bin/" };
		try {
			int count = dirs.length;
			for (int j = 0; j < count; j++) {
				File file = new File(dirs[j] + "su");
				if (file.exists())
					return true;
			}

			return false;
		} catch (Exception e) {
		}
		return false;
	}

	public static byte[] hexToBytes(String s) {
		if (s == null || s.equals(""))
			return null;

		// Upper-casing lets lowercase digits match the upper-case table in hexCharToByte. With an
		// odd length the last character is ignored.
		s = s.toUpperCase(Locale.ENGLISH);
		int j = s.length() / 2;
		char[] chars = s.toCharArray();
		byte[] bs = new byte[j];

		for (int i = 0; i < j; i++) {
			// i << 1 is 2*i, so byte i comes from characters 2i (high nibble) and 2i+1 (low
			// nibble). For example, "1a" gives 0x1A.
			bs[i] = (byte) (hexCharToByte(chars[i << 1]) << 4 | hexCharToByte(chars[(i << 1) + 1]));
		}

		return bs;
	}

	private static byte hexCharToByte(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Null or empty input returns null rather than "". Otherwise each byte becomes two upper-case
	 * hex characters, e.g. {0x0F, (byte)0xA0} gives "0FA0".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuilder stringbuilder = new StringBuilder("");
		if (bytes == null || bytes.length <= 0)
			return null;

		for (int i = 0; i < bytes.length; i++) {
			int j = bytes[i] & 0xff;
			String s = Integer.toHexString(j).toUpperCase(Locale.ENGLISH);
			if (s.length() < 2)
				stringbuilder.append(0);
			stringbuilder.append(s);
		}

		return stringbuilder.toString();
	}

	/** Scales a bitmap designed for density 1.5 to the device's display density. */
	public static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
		float density = context.getResources().getDisplayMetrics().density;
		if (density == 1.5)
			return bitmap;

		// The cast truncates. For a 150x90 bitmap, density 2.0 gives 200x120 and density 1.0 gives
		// 100x60.
		int width = (int) (bitmap.getWidth() * density / 1.5);
		int height = (int) (bitmap.getHeight() * density / 1.5);
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Requires the whole input to match. An invalid regex, or a null input with a non-null regex,
	 * throws inside the try, and the method returns false after printing the stack trace.
	 */
	public static boolean matchesPattern(String input, String regex) {
		if (regex == null)
			return false;
		try {
			Pattern pattern = Pattern.compile(regex);
			return pattern.matcher(input).matches();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
