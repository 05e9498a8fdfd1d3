/*
 * Provides one method that always throws.
 */
package com.dortevio.mySpace;

public class StubPlaceholder {
    /**
     * Throwing null raises NullPointerException.
     */
    public void fail() { throw null; }
}
