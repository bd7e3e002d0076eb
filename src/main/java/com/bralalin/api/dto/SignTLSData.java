/*
 * Plain holder with one public sig string and no behavior.
 */
package com.bralalin.api.dto;

public class SignTLSData {

    public String sig;
}
