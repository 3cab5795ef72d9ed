/*
 * Groups string constants used as message type tags; each value is the lowercase form of its
 * constant's name, for example HANDSHAKE holds handshake, and the class has no state or behaviour
 * beyond these fixed values.
 */
package com.cm.contentmanager.android.api.internal.config;

public class MessageType {

    public final static String CONNECTIVITY_CHANGE = "connectivity_change";
    public final static String RETRY = "retry";
    public final static String DOWNLOAD_AND_PROCESS = "download_and_process";
    public final static String PROCESS = "process";
    public final static String DOWNLOAD_MISSING_CREATIVE = "download_missing_creative";
    public final static String HANDSHAKE = "handshake";
    public final static String CONTENTSTATS_SYNC = "contentstats_sync";
    public final static String CONTENTDOWNLOADSTATS_SYNC = "contentdownloadstats_sync";
    public final static String REGISTER = "register";
    public final static String CLEANUP_UNMANAGED_CONTENT = "cleanup_unmanaged_content";
    public final static String UNMANAGED_CONTENTSTATS_SYNC = "unmanaged_contentstats_sync";
}
