package com.belsarix.barcodegenerator;

/**
 * Layout ids passed to setContentView and the inflaters.
 */
public final class LayoutIds {
    public static final int activity_generator = R.layout.activity_generator;
    public static final int labeldialog = R.layout.labeldialog;
    public static final int targetspiner = R.layout.targetspiner;
}
