/*
 * One no-argument hook, onComplete, that an implementer runs when work finishes.
 */
package com.dortevio.mySpace;

public interface Callback {
	public void onComplete();
}
