/*
 * Mutable holder for one row: name, type, code, count, price and info.
 */
package com.belsarix.scanginebarcodesdk;

class ListItem {
	String name = null;
	String barcodeType = null;
	String code = null;
	int count = 0;
	double price = 0.0;
	String info = null;
}
