package com.belsarix.scanginebarcodesdk;

import java.util.Comparator;

/**
 * Orders by label, ignoring case. Null items and null labels sort last.
 */
class NameComparator implements Comparator<ListItem> {
	@Override
	public int compare(ListItem lhs, ListItem rhs) {
		if (lhs == null)
			return 1;
		if (rhs == null)
			return -1;

		String lname = lhs.label;
		String rname = rhs.label;

		if (lname == null)
			return 1;
		if (rname == null)
			return -1;

		return lname.compareToIgnoreCase(rname);
	}
}
