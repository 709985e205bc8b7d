/*
 * Holds four constant int arrays of attribute ids, with one, five, two and two entries.
 */
package com.sollenia.quotes;

public final class AttrIds {
    public static final int[] SINGLE_ATTRS = {2130903550};
    public static final int[] MULTI_ATTRS = {
            2130903311, 2130903312, 2130903360, 2130903361, 2130903521
    };
    public static final int[] PAIR_ATTRS = {2130903308, 2130903466};
    public static final int[] DUAL_ATTRS = {2130903448, 2130903456};
}
