package com.cm.contentmanager.android.api.internal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cm.contentmanager.android.api.internal.config.Configuration;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.EventType;
import com.cm.contentmanager.android.api.internal.contentstats.unmanaged.UnmanagedContentStatsHelper;
import com.cm.contentmanager.android.api.util.ExternalStorageNotReadyException;
import com.cm.contentmanager.android.api.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Manager class that receives {@link ImageView} and {@link VideoView} objects and content urls, and deliver drawable/
 * video content accordingly.
 */
public class UriManager {

	@Deprecated
	private InputStream fetch(String urlString) throws MalformedURLException, IOException {
		// Any url beginning with "http", including https, is fetched; all others yield null.
		if (!Utils.isEmpty(urlString) && urlString.startsWith("http")) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet request = new HttpGet(urlString);
			HttpResponse response = httpClient.execute(request);
			return response.getEntity().getContent();
		}
		return null;
	}

	private static UriManager mUriManager;

	/**
	 * Uri cache. Use softReferences to allow garbage collector to reuse memory and prevent OutOfMemoryException.
	 */
	private final Map<String, SoftReference<Uri>> mUriCache;

	/**
	 * Lock cache to make it so that the same Uri will not be downloaded multiple times.
	 */
	private final ConcurrentHashMap<String, String> mLockCache;
	private static final String DOT_PART = ".part";
	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	private UnmanagedContentStatsHelper mUnmanagedContentStatsHelper;

	/** Singleton constructor */
	private UriManager(Context context) {
		mContext = context;
		mUriCache = new ConcurrentHashMap<String, SoftReference<Uri>>();
		mLockCache = new ConcurrentHashMap<String, String>();
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		mUnmanagedContentStatsHelper = UnmanagedContentStatsHelper
				.getInstance(mContext);
	}

	/** Get singleton instance */
	public static synchronized UriManager getInstance(Context context) {
		if (mUriManager == null) {
			mUriManager = new UriManager(context);
		}
		return mUriManager;
	}

	/**
	 * Clear the cache for the particular url.
	 * @param pUrlString
	 */
	public void removeContent(String pUrlString) {
		// Only the memory entry is dropped; the file stays on disk, so the next lookup finds it
		// again.
		if (mUriCache != null) {
			if (Logger.isLogEnabled()) {
				Logger.log("Content Cache Cleared for " + pUrlString);
			}
			mUriCache.remove(pUrlString);
		}
	}

	/**
	 * Clear all cache.
	 */
	public void clear() {
		if (mUriCache != null) {
			mUriCache.clear();
			if (Logger.isLogEnabled()) {
				Logger.log("Drawable Cache Cleared!");
			}
		}
		if (mLockCache != null) {
			// Clearing the locks also ends the wait of any thread polling in downloadAndSetAsync.
			mLockCache.clear();
			if (Logger.isLogEnabled()) {
				Logger.log("Lock Cache Cleared!");
			}
		}
	}

	/**
	 * Fetch the {@link Uri} of a content. If uri is available locally, Uri will be returned immediately, otherwise the
	 * content is downloaded and cached. This method downloads and caches the file synchronously.
	 * 
	 * @param pUrlString
	 *            url of the content to download
	 * @return fully qualified {@link Uri}
	 * @throws ExternalStorageNotReadyException
	 */
	public Uri fetchUri(String pUrlString) throws ExternalStorageNotReadyException {

		Uri lUri = null;
		if (Logger.isLogEnabled()) {
			Logger.log("image url:" + pUrlString);
		}

		try {
			// ExternalStorageNotReadyException from the local lookup propagates to the caller.
			// Network and hashing errors are only logged, and null is returned.
			lUri = fetchLocally(pUrlString);
			if (lUri != null) {
				return lUri; // found it
			} else {
				lUri = fetchOverTheNetwork(pUrlString); // refresh cache
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.error(e.getMessage());
		} catch (ClientProtocolException e) {
			Logger.error(e.getMessage());
		} catch (IOException e) {
			Logger.error(e.getMessage());
		}

		return lUri;
	}

	/**
	 * Fetch the {@link Uri} of a content. If uri is available locally, Uri will be returned immediately, otherwise a
	 * background request will have been started to download and cache the {@link Uri}. This method downloads and caches
	 * the file asynchronously.
	 * 
	 * @param pUrlString
	 *            url of the content to download
	 * @param imageView
	 *            imageView to refresh upon download completion
	 * @param options
	 *            options configuration for the image
	 */
	public void fetchImageAsync(final String pUrlString, final ImageView imageView,
			final BitmapFactory.Options options) {

		Uri lUri;

		try {
			lUri = fetchLocally(pUrlString);
			if (lUri != null) {
				if (Logger.isLogEnabled()) {
					Logger.log("Cache hit: " + pUrlString);
					Logger.log("URI: " + lUri.toString());
				}
				// The cached Uri holds a plain file path, which is why its string form can be
				// passed to decodeFile and to new File.
				Bitmap lBitmap = BitmapFactory.decodeFile(lUri.toString(), options);
				imageView.setImageBitmap(lBitmap);
				return;
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.error(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Logger.error(e.getMessage());
		} catch (ExternalStorageNotReadyException e) {
			Logger.error(e.getMessage());
		}

		if (Logger.isLogEnabled()) {
			Logger.log("CACHE MISS: " + pUrlString);
		}
		// new Handler() binds to the calling thread's Looper, so this method must be called from a
		// Looper thread (normally the UI thread); setImageBitmap then runs there instead of on the
		// download thread.
		Handler lHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Uri lUri = (Uri) message.obj;

				// A failed download sends a null Uri, and the view is then left unchanged.
				if (lUri != null) {
					Bitmap lBitmap = BitmapFactory.decodeFile(lUri.toString(), options);
					imageView.setImageBitmap(lBitmap);
				}
			}
		};

		downloadAndSetAsync(pUrlString, lHandler);
	}

	/**
	 * Fetch the {@link Uri} of a video. If uri is available locally, it is set on the view immediately, otherwise the
	 * remote url is set on the view and a background request is started to download and cache the {@link Uri}.
	 * 
	 * @param pUrlString
	 *            url of the content to download
	 * @param videoView
	 *            videoView to play the content
	 */
	public void fetchVideoAsync(final String pUrlString, final VideoView videoView) {

		Uri lUri;

		try {
			lUri = fetchLocally(pUrlString);
			if (lUri != null) {
				if (Logger.isLogEnabled()) {
					Logger.log("Cache hit: " + pUrlString);
					Logger.log("URI: " + lUri.toString());
				}
				videoView.setVideoURI(lUri);
				return;
			}
		} catch (NoSuchAlgorithmException e) {
			Logger.error(e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Logger.error(e.getMessage());
		} catch (ExternalStorageNotReadyException e) {
			Logger.error(e.getMessage());
		}

		if (Logger.isLogEnabled()) {
			Logger.log("CACHE MISS: " + pUrlString);
		}

		// stream from the remote url and cache the content in the background
		videoView.setVideoURI(Uri.parse(pUrlString));
		// A null handler means the download only fills the cache; the view keeps streaming the
		// remote url.
		downloadAndSetAsync(pUrlString, null);
	}

	private void downloadAndSetAsync(final String pUrlString, final Handler pHandler) {
		Thread thread = new Thread() {
			@Override
			public void run() {

				// place the lock, or wait while the content is being downloaded already by some other thread
				while (mLockCache.putIfAbsent(pUrlString, pUrlString) != null) {
					if (Logger.isLogEnabled()) {
						Logger.log("URI download request in progress:" + pUrlString);
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Logger.error(e.getMessage(), e);
					}
				}

				try {
					Uri lUri = fetchOverTheNetwork(pUrlString);
					if (pHandler != null) {
						// what=1 is not read by the handler; only obj, the Uri or null, matters.
						Message message = pHandler.obtainMessage(1, lUri);
						pHandler.sendMessage(message);
					}
				} catch (NoSuchAlgorithmException e) {
					Logger.error(e.getMessage());
				} catch (UnsupportedEncodingException e) {
					Logger.error(e.getMessage());
				} catch (ExternalStorageNotReadyException e) {
					Logger.error(e.getMessage());
				} catch (ClientProtocolException e) {
					Logger.error(e.getMessage());
				} catch (IOException e) {
					Logger.error(e.getMessage());
				} catch (RuntimeException e) {
					Logger.error(e.getMessage());
				}
			}
		};
		thread.start();
	}

	/**
	 * Fetches the content locally. Inspects internal cache as well as the file system cache.
	 * 
	 * @param pUrlString
	 *            url referencing the content
	 * @return Uri if the content is present locally, null otherwise
	 * @throws ExternalStorageNotReadyException
	 */
	private Uri fetchLocally(String pUrlString) throws NoSuchAlgorithmException,
			UnsupportedEncodingException,
			ExternalStorageNotReadyException {

		// first check if we have downloaded and interned the requested image
		Uri lUri = null;
		// A stale memory entry, whether collected, pointing at a missing file, or pointing at an
		// empty file, is removed and the disk check below runs instead.
		if (mUriCache.containsKey(pUrlString)) {
			if (Logger.isLogEnabled()) {
				Logger.log("Returning Uri from Cache:" + pUrlString);
			}

			SoftReference<Uri> softReference = mUriCache.get(pUrlString);
			if (softReference != null && softReference.get() != null) {
				lUri = softReference.get();

				if (lUri == null) {
					if (Logger.isLogEnabled()) {
						Logger.log("Soft Reference has been Garbage Collected:" + pUrlString);
					}
					mUriCache.remove(pUrlString);
				} else {
					// check if the file actually exists
					File lCreativeFile = new File(lUri.toString());
					if (!lCreativeFile.exists() || !lCreativeFile.isFile() || lCreativeFile.length() == 0) {
						Logger.warn("Either the file does not exist or is not a File"
								+ lCreativeFile.getAbsolutePath());
						mUriCache.remove(pUrlString);
					} else {
						String lTrackingId = getTrackingId();
						if (lTrackingId == null) {
							Logger.error("Tracking Id is NULL");
						} else {
							// Each local hit records an IMPRESSION stat, so repeated lookups of
							// one url are each counted.
							String lUrlHash = Utils.SHA1(pUrlString);
							mUnmanagedContentStatsHelper.saveContentStat(lTrackingId, lUrlHash, pUrlString,
									EventType.IMPRESSION);
						}
						return lUri;
					}
				}
			}
		}

		// next check for new file name in cache directory, in case we previously cached it
		String lSha1 = Utils.SHA1(pUrlString);
		File lCreativeFile = new File(Utils.getStorageDirectoryForExternalContent()
				+ File.separator
				+ lSha1);
		if (lCreativeFile.exists() && lCreativeFile.isFile() && lCreativeFile.length() != 0) {
			lUri = Uri.parse(Utils.getStorageDirectoryForExternalContent()
					+ File.separator
					+ lSha1);
			// A disk hit repopulates the memory cache for later calls.
			mUriCache.put(pUrlString, new SoftReference<Uri>(lUri));

			String lTrackingId = getTrackingId();
			if (lTrackingId == null) {
				Logger.error("Tracking Id is NULL");
			} else {
				String lUrlHash = Utils.SHA1(pUrlString);
				mUnmanagedContentStatsHelper.saveContentStat(lTrackingId, lUrlHash, pUrlString, EventType.IMPRESSION);
			}
			return lUri;
		} else {
			Logger.warn("Either the file does not exist or is not a File" + lCreativeFile.getAbsolutePath());
		}

		return null;
	}

	/**
	 * Fetches the content over the network.
	 * 
	 * @param pUrlString
	 * @throws ExternalStorageNotReadyException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	private Uri fetchOverTheNetwork(String pUrlString) throws ExternalStorageNotReadyException,
			NoSuchAlgorithmException, ClientProtocolException, IOException {

		Uri lUri = null;

		OutputStream lOutputStream = null;
		// The lock is placed before any work and removed in the finally block, so threads polling
		// in downloadAndSetAsync are released whether the download succeeds, returns early on 492,
		// or throws.
		try {

			// place lock
			mLockCache.put(pUrlString, pUrlString);

			if (Logger.isLogEnabled()) {
				Logger.log("Begin Downloading:" + pUrlString);
			}

			// construct a file name for caching
			String lUrlHash = Utils.SHA1(pUrlString);

			// The first retry waits 2000 to 3999 ms and the wait doubles after each failure.
			// Starting at 3000 the sleeps are 3000, 6000, 12000 and 24000 ms (45 s in all); there
			// is no sleep after the fifth attempt.
			long lMaxAllowedBackoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);

			for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
				try {

					if (Logger.isLogEnabled()) {
						Logger.log("Attempt #" + i + " to download ");
					}

					// retry if network is disconnected
					if (!isNetworkConnected()) {
						int lStatusCode = retryIfNetworkDisconnected();
						if (lStatusCode == 492) {
							Logger.error("Network disconnected, aborting...");
							return null;
						}
					}

					// download the file
					File lCreativeFile = new File(Utils.getStorageDirectoryForExternalContent()
							+ File.separator
							+ lUrlHash + DOT_PART);
					if (lOutputStream != null) {
						lOutputStream.close();
					}
					lOutputStream = new FileOutputStream(lCreativeFile);

					final HttpParams httpParams = new BasicHttpParams();
					// Connection setup may take up to 60 s, and each read may then block for up to
					// 45 s.
					HttpConnectionParams.setConnectionTimeout(httpParams, Configuration.HTTP_CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParams, Configuration.HTTP_SOCKET_TIMEOUT);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

					HttpGet request = new HttpGet(pUrlString);
					HttpResponse response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						throw new IOException("HTTP status " + response.getStatusLine().getStatusCode() + " for " + pUrlString);
					}

					BufferedInputStream lBis = new BufferedInputStream(response.getEntity().getContent());

					final byte data[] = new byte[1024];
					int x = 0;
					// read returns -1 at end of stream; any other count, including 0, is written.
					while ((x = lBis.read(data, 0, 1024)) >= 0) {
						lOutputStream.write(data, 0, x);
					}

					if (Logger.isLogEnabled()) {
						Logger.log("End Downloading:" + pUrlString);
					}

					// A zero-byte download keeps its .part name, so later local lookups still
					// count it as a miss, and null is returned.
					if (lCreativeFile.length() == 0) {
						Logger.error("File was downloaded with ZERO bytes: " + lCreativeFile.getAbsolutePath());
						break;
					} else if (!revertFileNameToOriginal(lCreativeFile)) {
						// rename file name to original; when that fails, null is returned
						break;
					}

					// update content stats
					String lTrackingId = getTrackingId();
					// Without a tracking id the method returns null and skips the memory cache,
					// but the renamed file stays on disk and a later fetchLocally finds it there.
					if (lTrackingId == null) {
						Logger.error("Tracking Id is NULL");
						lUri = null;
						break;
					} else {
						mUnmanagedContentStatsHelper.saveContentStat(lTrackingId, lUrlHash, pUrlString,
								EventType.DOWNLOAD);
					}

					// add item to cache
					lUri = Uri.parse(Utils.getStorageDirectoryForExternalContent()
							+ File.separator
							+ lUrlHash);
					mUriCache.put(pUrlString, new SoftReference<Uri>(lUri));

					// everything looks good so bail out
					break;
				} catch (IOException e) {

					Logger.error("IOException on attempt " + i, e);

					// give up after the last attempt
					if (i == Configuration.HTTP_MAX_ATTEMPTS) {
						lUri = null;
						break;
					}

					// sleep, increase backoff exponentially and retry
					try {
						if (Logger.isLogEnabled()) {
							Logger.log("Sleeping for " + lMaxAllowedBackoff + " ms before retry");
						}

						Thread.sleep(lMaxAllowedBackoff);
					} catch (InterruptedException e2) {
						if (Logger.isLogEnabled()) {
							Logger.log("Thread interrupted: abort remaining retries!");
						}
						Thread.currentThread().interrupt();
					}
					lMaxAllowedBackoff *= 2;

				} catch (ExternalStorageNotReadyException e) {
					Logger.error("External storage not ready on attempt " + i, e);
					// give up after the last attempt
					if (i == Configuration.HTTP_MAX_ATTEMPTS) {
						lUri = null;
						break;
					}

					// sleep, increase backoff exponentially and retry
					try {
						if (Logger.isLogEnabled()) {
							Logger.log("Sleeping for " + lMaxAllowedBackoff + " ms before retry");
						}

						Thread.sleep(lMaxAllowedBackoff);
					} catch (InterruptedException e2) {
						if (Logger.isLogEnabled()) {
							Logger.log("Thread interrupted: abort remaining retries!");
						}
						Thread.currentThread().interrupt();
					}
					lMaxAllowedBackoff *= 2;
				}
			}
		} finally {
			if (lOutputStream != null) {
				try {
					lOutputStream.close();
				} catch (IOException e) {
					// do nothing
				}
			}

			// release the lock
			mLockCache.remove(pUrlString);
		}

		return lUri;
	}

	/**
	 * Renames file name to original name.
	 * 
	 * @param pFile
	 */
	private boolean revertFileNameToOriginal(File pFile) {
		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			// capture the old file name
			String lNewFileName = pFile.getAbsolutePath();

			// rename file back to original extension
			if (Logger.isLogEnabled()) {
				Logger.log("Begin reverting " + lNewFileName + " to original file name");
			}

			// split the filename into an array of parts using the DOT separator
			String[] lFileNameParts = pFile.getName().split("\\.");

			// this method should be called if and only if we receive exactly 2 parts, i.e. part with original file
			// name and a .part extension
			if (lFileNameParts.length == 2) {

				// first part is the file name
				String lFileNameWithoutAnyExtension = lFileNameParts[0];

				// create the original file name
				String lRevertedFileName = pFile.getParent() + File.separator
						+ lFileNameWithoutAnyExtension;

				// rename it back to original file name
				if (pFile.renameTo(new File(lRevertedFileName))) {
					if (Logger.isLogEnabled()) {
						Logger.log(lNewFileName + " renamed to " + pFile.getAbsolutePath());
					}

					return true;
				} else {
					Logger.error("Unable to revert file name " + lNewFileName + " to " + lRevertedFileName);
				}
			} else {
				Logger.error("Unable to parse file name into 2 parts");
			}
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}

		return false;
	}

	private int retryIfWifiDisconnected() {
		// sleep for a random time between 2,000ms to 4,000ms
		long lMaxAllowedBackoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);

		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {
				if (Logger.isLogEnabled()) {
					Logger.log("Attempt #" + i + " to check wifi connectivity");
				}

				// Returns 200 as soon as wifi is up, or 493 after five failed checks with doubling
				// waits.
				if (isConnectedToWifi()) {
					// we've got wifi
					i = Configuration.HTTP_MAX_ATTEMPTS;
					return HttpStatus.SC_OK;
				}

				// sleep, increase maxAllowedBackoff exponentially and retry
				try {
					Logger.error("Wifi disconnected. Sleeping for " + lMaxAllowedBackoff + " ms before retry");

					Thread.sleep(lMaxAllowedBackoff);
				} catch (InterruptedException e) {
					if (Logger.isLogEnabled()) {
						Logger.log("Thread interrupted: abort remaining retries!");
					}
					Thread.currentThread().interrupt();
				}
				lMaxAllowedBackoff *= 2;
			}

			return 493; // this is a Custom HTTP status code.
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private int retryIfNetworkDisconnected() {

		// sleep for a random time between 2,000ms to 4,000ms
		long lMaxAllowedBackoff = Configuration.HTTP_BACKOFF_MS + new Random().nextInt(Configuration.HTTP_BACKOFF_MS);

		try {
			if (Logger.isLogEnabled()) {
				Logger.log("Entering");
			}

			for (int i = 1; i <= Configuration.HTTP_MAX_ATTEMPTS; i++) {

				// Returns 200 as soon as a network is connected, or 492 after five failed checks,
				// which fetchOverTheNetwork treats as a reason to abort.
				if (isNetworkConnected()) {
					// we've got network
					i = Configuration.HTTP_MAX_ATTEMPTS;
					return HttpStatus.SC_OK;
				}

				// sleep, increase maxAllowedBackoff exponentially and retry
				try {
					Logger.error("Network disconnected. Sleeping for " + lMaxAllowedBackoff + " ms before retry");

					Thread.sleep(lMaxAllowedBackoff);
				} catch (InterruptedException e) {
					if (Logger.isLogEnabled()) {
						Logger.log("Thread interrupted: abort remaining retries!");
					}
					Thread.currentThread().interrupt();
				}
				lMaxAllowedBackoff *= 2;
			}

			return 492; // this is a Custom HTTP status code.
		} finally {
			if (Logger.isLogEnabled()) {
				Logger.log("Exiting");
			}
		}
	}

	private boolean isNetworkConnected() {
		// A null active network means no connectivity.
		if(mConnectivityManager.getActiveNetworkInfo() !=null && mConnectivityManager.getActiveNetworkInfo().isConnected()){
			return true;
		}
		else
			return false;
	}

	private boolean isConnectedToWifi() {
		return mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	private String getTrackingId() {
		SharedPreferences lSharedPreferences = mContext.getSharedPreferences(
				Configuration.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Null when no tracking id has been stored; callers then skip the stats.
		String lTrackingId = lSharedPreferences
				.getString(Configuration.TRACKING_ID_SHARED_PREF_NAME, null);

		if (lTrackingId == null) {
			Logger.error("Tracking Id is NULL");
		}

		return lTrackingId;
	}
}
