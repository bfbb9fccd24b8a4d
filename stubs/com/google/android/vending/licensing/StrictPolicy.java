package com.google.android.vending.licensing;

/*
 * Stand-in for the Play Licensing library's StrictPolicy (see README): the policy that the
 * checker is given; the stand-in's licence server never licenses, so it has nothing to decide
 */

public class StrictPolicy {
}
