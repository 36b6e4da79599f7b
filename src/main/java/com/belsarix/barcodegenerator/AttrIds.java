package com.belsarix.barcodegenerator;

/**
 * Integer id for the types attribute, referred to by name.
 */
public final class AttrIds {
    public static final int types = 2130903040;
}
