package com.belsarix.scanginebarcodesdk;

import java.util.Comparator;

/**
 * Sorts items by count, highest first. Null items sort after others, and equal counts compare as
 * 0.
 */
class RankComparator implements Comparator<ListItem> {
	@Override
	public int compare(ListItem lhs, ListItem rhs) {
		if (lhs == null)
			return 1;
		if (rhs == null)
			return -1;

		int lcnt = lhs.count;
		int rcnt = rhs.count;

		if (rcnt < lcnt)
			return -1;
		if (lcnt < rcnt)
			return 1;
		return 0;
	}
}
