package com.google.android.vending.licensing;

/*
 * Stand-in for the Play Licensing library's StrictPolicy (see README): allows access only
 * on the licence server's LICENSED answer, which the stand-in server never gives
 */

public class StrictPolicy {
}
