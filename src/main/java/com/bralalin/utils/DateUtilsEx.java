/*
 * Declares only the DateType enum of four date categories and holds no logic.
 */
package com.bralalin.utils;

public class DateUtilsEx {

    public enum DateType {
        TODAY, YESTERDAY, THIS_YEAR, OTHER_YEAR;
    }

}
