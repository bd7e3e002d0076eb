/*
 * Name and gender default from the current time; gender is 0 or 1.
 */
package com.bralalin.call.pojo;

public class MatchedUser {
  public String name = "user" + System.currentTimeMillis();
  public int gender = (int) (System.currentTimeMillis() % 2);
  public String avatar;
}
