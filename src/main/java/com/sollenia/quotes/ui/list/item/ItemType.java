/*
 * Kinds of list rows; each item carries one, which selects its view.
 */
package com.sollenia.quotes.ui.list.item;

public enum ItemType {
    NONE,
    HEADER,
    DIVIDER,
    QUOTE,
    QUOTE_GROUP,
    LOADING,
    MORE
}
