/*
 * Describes one effect entry parsed from the stored JSON list, with a download status derived from
 * local state. Identity is the id alone: equals and hashCode ignore zip, icon and status, so a
 * current effect restored from preferences matches the list entry with the same id.
 */
package com.kwai.buff.effect;

public class EffectInfo {

    public static final int STATUS_NOT_DOWNLOAD = 0;
    public static final int STATUS_DOWNLOADING = 1;
    public static final int STATUS_DOWNLOADED = 2;

    public String id;
    public String zip;
    public String tag;
    public String icon;

    public int status = STATUS_NOT_DOWNLOAD;

    public EffectInfo(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EffectInfo effectInfo = (EffectInfo) o;

        return id != null ? id.equals(effectInfo.id) : effectInfo.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
