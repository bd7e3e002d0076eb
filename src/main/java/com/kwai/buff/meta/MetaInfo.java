/*
 * Holds two meta settings: the URL of the download QR image and the video record flag. The
 * SerializedName keys match the MetaData field names, so JSON written from a MetaData response
 * parses back into this class.
 */
package com.kwai.buff.meta;

import com.google.gson.annotations.SerializedName;

public class MetaInfo {
    @SerializedName("download_qr_url")
    public String downloadQRUrl;

    @SerializedName("record_report")
    public boolean enableVideoRecord;

    public MetaInfo(String downloadQRUrl, boolean enableVideoRecord) {
        this.downloadQRUrl = downloadQRUrl;
        this.enableVideoRecord = enableVideoRecord;
    }

    @Override
    public String toString() {
        return "{ "
                + "downloadQRUrl=" + downloadQRUrl + ", "
                + "enableVideoRecord=" + enableVideoRecord
                + " }";
    }
}
