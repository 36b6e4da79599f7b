package com.belsarix.scanginebarcodesdk;

import java.util.Comparator;

/**
 * Orders by name, ignoring case. Null items and null names sort last.
 */
class NameComparator implements Comparator<ListItem> {
	@Override
	public int compare(ListItem lhs, ListItem rhs) {
		if (lhs == null)
			return 1;
		if (rhs == null)
			return -1;

		String lname = lhs.name;
		String rname = rhs.name;

		if (lname == null)
			return 1;
		if (rname == null)
			return -1;

		return lname.compareToIgnoreCase(rname);
	}
}
