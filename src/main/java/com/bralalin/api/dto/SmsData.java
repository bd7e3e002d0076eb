/*
 * Plain holder with one public msg string and no behavior.
 */
package com.bralalin.api.dto;

public class SmsData {

    public String msg;
}
