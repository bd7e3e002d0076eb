/*
 * Declares an empty class with nothing beyond the members inherited from Object.
 */
package com.kwai.buff.model;

public class HollowModel {
}
