package com.zennono.light.util.Bitcoin;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Base58Check test of a Bitcoin address.
 */
public class BitcoinValidate {

    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /**
     * True when the address is Base58, decodes to 25 bytes and its last 4 bytes are the first 4
     * bytes of SHA-256(SHA-256(first 21 bytes)).
     */
    public static boolean isValid(String address) throws Exception {
        byte[] decoded = decodeBase58(address, 25);
        if (decoded == null) return false;

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(decoded, 0, 21);
        byte[] hash = sha.digest(sha.digest());

        return Arrays.equals(Arrays.copyOfRange(hash, 0, 4), Arrays.copyOfRange(decoded, 21, 25));
    }

    // Decodes into exactly len bytes (leading '1's are leading zero bytes); null if not Base58 or
    // the value does not fit in len bytes.
    private static byte[] decodeBase58(String input, int len) {
        if (input == null || input.isEmpty()) return null;

        BigInteger num = BigInteger.ZERO;
        BigInteger base = BigInteger.valueOf(58);
        for (int i = 0; i < input.length(); i++) {
            int digit = ALPHABET.indexOf(input.charAt(i));
            if (digit < 0) return null;
            num = num.multiply(base).add(BigInteger.valueOf(digit));
        }

        int zeros = 0;
        while (zeros < input.length() && input.charAt(zeros) == '1') zeros++;

        byte[] value = num.toByteArray();
        // drop the sign byte BigInteger may add
        int start = (value.length > 1 && value[0] == 0) ? 1 : 0;
        int valueLen = num.signum() == 0 ? 0 : value.length - start;

        if (zeros + valueLen != len) return null;

        byte[] result = new byte[len];
        System.arraycopy(value, start, result, zeros, valueLen);
        return result;
    }
}
