/*
 * Holds one chat entry's state: the other party's id, a direction role, timestamps, an accept flag
 * and the other user's profile. hasChanged compares it with an earlier snapshot of the same entry.
 */
package com.bralalin.call.pojo;

public class ChatInfo {
  /**
   * Values for role; a role that was never set reads as 0, which equals ROLE_IN.
   */
  public static final int ROLE_IN = 0;
  public static final int ROLE_OUT = 1;

  private String oppositeId = "";
  private int role;
  private long updateTime;
  private Boolean accept;
  private int addTime;
  private UserInfo user;

  public String getOppositeId() {
    return oppositeId;
  }

  public void setOppositeId(String oppositeId) {
    this.oppositeId = oppositeId;
  }

  public int getRole() {
    return role;
  }

  public void setRole(int role) {
    this.role = role;
  }

  public long getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(long updateTime) {
    this.updateTime = updateTime;
  }

  public Boolean isAccept() {
    return accept;
  }

  public void setAccept(Boolean accept) {
    this.accept = accept;
  }

  public int getAddTime() {
    return addTime;
  }

  public void setAddTime(int addTime) {
    this.addTime = addTime;
  }

  public UserInfo getUser() {
    return user;
  }

  public void setUser(UserInfo user) {
    this.user = user;
  }

  /**
   * 判断 old 和当前的ChatInfo是否有区别
   *
   * @return true : 有区别
   */
  public boolean hasChanged(ChatInfo old) {
    // A null old always counts as changed. Only accept, addTime and the user's two follow flags
    // are compared, so a difference in oppositeId, role or updateTime alone returns false. Both
    // entries must have a user set.
    return old == null
        || accept != old.accept
        || addTime != old.addTime
        || user.isFollowed() != old.user.isFollowed()
        || user.isFollowing() != old.user.isFollowing();
  }

  @Override
  public String toString() {
    return "ChatInfo{" +
            "oppositeId='" + oppositeId + '\'' +
            ", role=" + role +
            ", updateTime=" + updateTime +
            ", accept=" + accept +
            ", addTime=" + addTime +
            ", user=" + user +
            '}';
  }

}
