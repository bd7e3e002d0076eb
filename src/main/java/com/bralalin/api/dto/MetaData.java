/*
 * Holds chat start and end time strings, a record_report flag and download_qr_url.
 */
package com.bralalin.api.dto;

public class MetaData {
    public String chat_start_time;
    public String chat_end_time;
    public boolean record_report;
    public String download_qr_url;

}
