/*
 * Plain data for one group row: the adapter shows title and description and picks the row icon
 * from hot.
 */
package com.dortevio.mySpace;

public class GroupItem {
	public String title;
	public String description;
	public boolean hot;
}
