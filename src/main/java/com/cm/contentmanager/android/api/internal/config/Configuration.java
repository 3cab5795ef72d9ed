package com.cm.contentmanager.android.api.internal.config;

public class Configuration {
	
	public final static String CURRENT_SDK_VERSION = "1.2";
	
	public final static String LOG_LEVEL = "WARN";
	
	/* GCM */
	public final static boolean GCM_ENABLED = true;
	public final static String GOOGLE_API_PROJECT_NUMBER = "YOUR_GOOGLE_API_PROJECT_NUMBER";
	
	/* Unmanaged Content */
	/**
	 * This cache limit is 2^31 bytes (2 GiB). That is one more than Integer.MAX_VALUE, so it
	 * needs the L suffix and must be held in a long.
	 */
	public final static long UNMANAGED_CONTENT_CACHE_SIZE_IN_BYTES = 2147483648L;
	public final static float UNMANAGED_CONTENT_CACHE_SIZE_FACTOR = 0.75F;
	
    /* Servers */
    /**
     * A setting: the system property com.cm.contentmanager.android.api.BASE_URL, read once, when
     * the class initialises.
     */
    public final static String BASE_URL = System.getProperty("com.cm.contentmanager.android.api.BASE_URL", "https://contentmanager.example");
    
    /**
     * Every server URL is built from BASE_URL when the class initialises, so changing BASE_URL
     * moves all endpoints together.
     */
    public final static String CONTENT_SERVER_CONTENT_REQUEST_URL = BASE_URL + "/contentserver/contentlist";
    public final static String CONTENT_SERVER_HANDSHAKE_URL = BASE_URL + "/contentserver/handshake";
    public final static String CONTENT_SERVER_SERVING_URL = BASE_URL + "/contentserver/servingurl";

    public final static String GCM_REGISTER_URL = BASE_URL + "/gcm/register";
    public final static String GCM_REGISTER_CANONICAL_URL = BASE_URL + "/gcm/register/canonical";

    public final static String CONTENTSTATS_UPLOAD_URL = BASE_URL + "/contentstats";
    public final static String UNMANAGED_CONTENTSTATS_UPLOAD_URL = BASE_URL + "/contentstats/unmanaged";
    public final static String CONTENTDOWNLOADSTATS_UPLOAD_URL = BASE_URL + "/contentdownloadstats";
    
    /* Retry and backoff strategy */        
    /**
     * Both timeouts are in milliseconds: the socket timeout is 45 seconds and the connection
     * timeout is 60 seconds.
     */
    public final static int HTTP_SOCKET_TIMEOUT = 45000;
    public final static int HTTP_CONNECTION_TIMEOUT = 60000;
    /**
     * An HTTP request is tried at most 5 times, with a 2000 ms (2 second) backoff value between
     * attempts.
     */
    public final static int HTTP_MAX_ATTEMPTS = 5;
    public final static int HTTP_BACKOFF_MS = 2000;
    
    /* Storage */
    public final static String STORAGE_DIR_NAME = "com_cm_contentmanager";
    public final static String STORAGE_DIR_NAME_EXTERNAL = "external_com_cm_contentmanager";
    
    /* Message types and bundles */            
    public final static String MESSAGE_TYPE = "MESSAGE_TYPE";
    public final static String MESSAGE_TYPE_CONTENT_LIST = "MESSAGE_TYPE_CONTENT_LIST";
    public final static String MESSAGE_TYPE_SEND_TO_SYNC = "MESSAGE_TYPE_SEND_TO_SYNC";
    public final static String MESSAGE_TYPE_DISPLAY_NOTIFICATION = "MESSAGE_TYPE_DISPLAY_NOTIFICATION";

    /* Workflow interval times */
    /**
     * The three stats intervals are one hour (3,600,000 ms). The handshake runs every 15 minutes
     * (900,000 ms) and unmanaged-content cleanup every 5 minutes (300,000 ms).
     */
    public final static int CONTENTSTATS_SYNC_INTERVAL_MS = 3600000;
    public final static int UNMANAGED_CONTENTSTATS_SYNC_INTERVAL_MS = 3600000;
    public final static int CONTENTDOWNLOADSTATS_SYNC_INTERVAL_MS = 3600000;
    public final static int HANDSHAKE_INTERVAL_MS = 900000;
    public final static int CLEANUP_UNMANAGED_CONTENT_INTERVAL_MS = 300000;
    
    /* Shared Preferences */
    public final static String SHARED_PREFERENCES = "com.cm.contentmanager.android.api.SHARED_PREFERENCES";

    public final static String TRACKING_ID_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.tracking_id";
    public final static String CLIENT_KEY_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.client_key";
    public final static String GCM_REGISTRATION_ID_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.gcm_registration_id";
    public final static String APP_VERSION_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.application_version";
    public final static String LAST_KNOWN_TIMESTAMP_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.last_known_timestamp";
    public final static String PARTIAL_SUCCESS_MESSAGE_SHARED_PREF_NAME = "com.cm.contentmanager.android.api.download.StatusCode.PARTIAL_SUCCESS";
    
    /* Content Manager Images Server configuration */
    public final static int IMAGES_SERVICE_RESIZE_IMAGE_LONGEST_SIDE    = 1600;
}
