package com.rentevan.pos.library.cardswipe;

/**
 * The card interface the reader reported. The ordinal is sent to the reader (IC_CARD is 1).
 */
public enum ReadMode {
    ALL_CARD, IC_CARD, MAGNETIC_CARD, RF_CARD
}
