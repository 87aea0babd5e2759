package com.zenrebex.pos.library.swipe;

/**
 * The card interface the reader reported. The ordinal is sent to the reader (IC_CARD is 1).
 */
public enum CardType {
    ALL_CARD, IC_CARD, MAGNETIC_CARD, RF_CARD
}
