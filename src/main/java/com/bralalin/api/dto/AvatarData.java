/*
 * Plain holder with one public String field, id, and no behavior.
 */
package com.bralalin.api.dto;

public class AvatarData {

    public String id;
}
