/*
 * Holds no data; each instance only marks one child row, whose panel the adapter fills from
 * AppState instead.
 */
package com.dortevio.mySpace;

public class ChildItem {
}
