/*
 * Bit helper: setBits(0b1010, 0b0101, 0b0011) keeps 0b1000 from value and takes 0b0001 from bits,
 * giving 0b1001.
 */
package app.core.lib.common;

public final class IntUtils {

    private IntUtils() {}

    /**
     * Sets the bits of value selected by mask to those of bits; the other bits keep their value.
     */
    public static int setBits(int value, int bits, int mask) {
        return (value & ~mask) | (bits & mask);
    }
}
