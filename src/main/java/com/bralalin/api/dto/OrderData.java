/*
 * Plain holder with one public count field, kept as a String.
 */
package com.bralalin.api.dto;

public class OrderData {

    public String count;
}
