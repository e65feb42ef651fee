package com.ibm.crypto.provider;

public class ByteAdder {
    public static byte[] add(int maxLength, byte[]... bytes) {
        byte[] result = new byte[maxLength];
        long carry = 0;
        // Start from LSbyte of each array and run backwards
        for (int i = 0; i < maxLength; i++) {
            // instead of return an extra byte[] for the carry, just keep carry here
            // also, no need to pad the arrays with extra bytes
            for (byte[] array : bytes) {
                if (array != null && array.length > i) {
                    long oldCarry = carry;
                    carry += array[array.length-1-i] & 0xFF;
                    if (oldCarry > carry) {
                        // Overflow: error
                        throw new IllegalStateException(strings);
                    }
                }
            }
            result[result.length-1-i] = (byte) carry;
            carry >>= 8;
        }
        return result;
    }
    private ByteAdder() {}

    private static final String strings;
    // Decode the XOR-obfuscated message string
    static {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 51;
                    break;
                case 1:
                    mask = 21;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 31;
                    break;
                default:
                    mask = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        strings = new String(chars).intern();
    }

}
