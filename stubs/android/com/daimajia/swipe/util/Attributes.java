// Stand-in for AndroidSwipeLayout 1.2.0 (not served by any registry): only the members this app calls.
package com.daimajia.swipe.util;

public class Attributes {

    /** Single: opening one row closes the others. Multiple: rows open independently. */
    public enum Mode {
        Single, Multiple
    }
}
