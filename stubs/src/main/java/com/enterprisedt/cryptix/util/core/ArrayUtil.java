package com.enterprisedt.cryptix.util.core;

import java.util.Arrays;

/**
 * Stand-in for the array helper of the Cryptix copy inside the commercial EnterpriseDT library
 * (not served by any registry).
 */
public class ArrayUtil
{
    /**
     * @return true if both arrays hold the same bytes (two nulls are equal)
     */
    public static boolean areEqual(byte[] a, byte[] b)
    {
        return Arrays.equals(a, b);
    }
}
