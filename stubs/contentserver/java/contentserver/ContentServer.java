// Stand-in for the content server that the library talks to, which can't be had here: a small working
// replacement, for the tests and the README example.
// Serves the contents listed in <content folder>/catalogue.json, records every POST, and answers GET on a
// POST path with what was recorded there. Uses only the JDK and org.json.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {
	private static final List<String> POST_PATHS = Arrays.asList("/contentserver/contentlist", "/gcm/register",
			"/gcm/register/canonical", "/contentserver/handshake", "/contentstats", "/contentstats/unmanaged",
			"/contentdownloadstats");
	private static final List<String> STATS_PATHS = Arrays.asList("/contentstats", "/contentstats/unmanaged",
			"/contentdownloadstats");

	private final File mFolder;
	private final Map<String, Long> mApplicationIds = new HashMap<>();
	private final List<JSONObject> mContents = new ArrayList<>();
	private final Map<String, JSONArray> mRecords = new LinkedHashMap<>();
	private final Map<String, List<String>> mRegistrations = new HashMap<>();
	private HttpServer mServer;
	private ExecutorService mExecutor;

	/** An answer ready to be sent: status and body (null for none). */
	private static final class Answer {
		final int mStatus;
		final String mBody;

		Answer(int pStatus, String pBody) {
			mStatus = pStatus;
			mBody = pBody;
		}
	}

	private ContentServer(File pContentFolder) throws IOException {
		mFolder = pContentFolder.getCanonicalFile();
		String lText = new String(Files.readAllBytes(new File(mFolder, "catalogue.json").toPath()), StandardCharsets.UTF_8);
		try {
			JSONObject lCatalogue = new JSONObject(lText);
			JSONArray lApplications = lCatalogue.getJSONArray("applications");
			for (int i = 0; i < lApplications.length(); i++) {
				JSONObject lApplication = lApplications.getJSONObject(i);
				mApplicationIds.put(lApplication.getString("clientKey"), lApplication.getLong("applicationId"));
			}
			JSONArray lContents = lCatalogue.getJSONArray("contents");
			for (int i = 0; i < lContents.length(); i++) {
				mContents.add(lContents.getJSONObject(i));
			}
		} catch (JSONException e) {
			throw new IOException("Bad catalogue.json in " + mFolder + ": " + e.getMessage(), e);
		}
		for (String lPath : POST_PATHS) {
			mRecords.put(lPath, new JSONArray());
		}
	}

	/** Starts a server on 127.0.0.1 at pPort (0 = any free port) serving pContentFolder. */
	public static ContentServer start(int pPort, File pContentFolder) throws IOException {
		ContentServer lServer = new ContentServer(pContentFolder);
		lServer.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
		lServer.mExecutor = Executors.newFixedThreadPool(8);
		lServer.mServer.setExecutor(lServer.mExecutor);
		lServer.mServer.createContext("/", lServer::handle);
		lServer.mServer.start();
		return lServer;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] pArgs) throws IOException {
		int lPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 8080;
		File lFolder = new File(pArgs.length > 1 ? pArgs[1] : "stubs/contentserver/content");
		ContentServer lServer = start(lPort, lFolder);
		System.out.println("http://127.0.0.1:" + lServer.getPort());
	}

	private void handle(HttpExchange pExchange) throws IOException {
		try {
			String lPath = pExchange.getRequestURI().getPath();
			String lMethod = pExchange.getRequestMethod();
			Answer lAnswer;
			if (POST_PATHS.contains(lPath) && lMethod.equals("POST")) {
				String lBody = new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				lAnswer = post(lPath, lBody, pExchange.getRequestHeaders().getFirst("Host"));
			} else if (POST_PATHS.contains(lPath) && lMethod.equals("GET")) {
				synchronized (this) {
					lAnswer = new Answer(200, mRecords.get(lPath).toString());
				}
			} else if (POST_PATHS.contains(lPath)) {
				lAnswer = error(405, "INVALID_REQUEST", lMethod + " not allowed on " + lPath);
			} else {
				File lFile = fileAt(lPath);
				if (lFile == null) {
					lAnswer = error(404, "INVALID_REQUEST", "Nothing at " + lPath);
				} else if (!lMethod.equals("GET")) {
					lAnswer = error(405, "INVALID_REQUEST", lMethod + " not allowed on " + lPath);
				} else {
					sendFile(pExchange, lFile);
					return;
				}
			}
			byte[] lBytes = lAnswer.mBody == null ? null : lAnswer.mBody.getBytes(StandardCharsets.UTF_8);
			if (lBytes != null) {
				pExchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
			pExchange.sendResponseHeaders(lAnswer.mStatus, lBytes == null ? -1 : lBytes.length);
			if (lBytes != null) {
				try (OutputStream lOut = pExchange.getResponseBody()) {
					lOut.write(lBytes);
				}
			}
		} finally {
			pExchange.close();
		}
	}

	@SuppressWarnings("fallthrough")
	private synchronized Answer post(String pPath, String pBody, String pHost) {
		boolean lStats = STATS_PATHS.contains(pPath);
		Object lParsed;
		try {
			lParsed = lStats ? new JSONArray(pBody) : new JSONObject(pBody);
		} catch (JSONException e) {
			return error(400, "INVALID_REQUEST", "Body is not a JSON " + (lStats ? "array" : "object") + ": " + e.getMessage());
		}
		if (lStats) {
			JSONArray lElements = (JSONArray) lParsed;
			for (int i = 0; i < lElements.length(); i++) {
				mRecords.get(pPath).put(lElements.opt(i));
			}
			return new Answer(201, null);
		}
		JSONObject lRequest = (JSONObject) lParsed;
		mRecords.get(pPath).put(lRequest);
		String lClientKey = field(lRequest, "clientKey");
		String lGcmId = field(lRequest, "gcmRegistrationId");
		boolean lGcm = !pPath.equals("/contentserver/contentlist");
		if (lClientKey.isEmpty()) {
			return error(400, "MISSING_CLIENT_KEY", "clientKey is missing");
		} else if (field(lRequest, "trackingId").isEmpty()) {
			return error(400, "MISSING_TRACKING_ID", "trackingId is missing");
		} else if (lGcm && lGcmId.isEmpty()) {
			return error(400, "MISSING_GCM_ID", "gcmRegistrationId is missing");
		} else if (pPath.equals("/gcm/register/canonical") && field(lRequest, "deprecatedGcmRegistrationId").isEmpty()) {
			return error(400, "MISSING_DEPRECATED_GCM_ID", "deprecatedGcmRegistrationId is missing");
		} else if (!mApplicationIds.containsKey(lClientKey)) {
			return error(400, "INVALID_CLIENT_KEY", "Unknown clientKey " + lClientKey);
		}
		List<String> lIds = mRegistrations.computeIfAbsent(lClientKey + "\n" + field(lRequest, "deviceId"), k -> new ArrayList<>());
		switch (pPath) {
			case "/contentserver/contentlist":
				return new Answer(200, contentList(mApplicationIds.get(lClientKey), pHost).toString());
			case "/gcm/register/canonical":
				String lDeprecated = field(lRequest, "deprecatedGcmRegistrationId");
				if (!lIds.contains(lDeprecated)) {
					lIds.add(lDeprecated);
				}
				// fall through: the canonical id becomes the newest
			case "/gcm/register":
				lIds.remove(lGcmId);
				lIds.add(lGcmId);
				return new Answer(200, "[]");
			default: // handshake
				if (!lIds.contains(lGcmId)) {
					return error(400, "DEVICE_NOT_REGISTERED", "gcmRegistrationId " + lGcmId + " was never registered for this device");
				}
				String lNewest = lIds.get(lIds.size() - 1);
				return lNewest.equals(lGcmId) ? new Answer(200, "[]") : error(409, "DEVICE_HAS_MULTIPLE_REGISTRATIONS", lNewest);
		}
	}

	private JSONArray contentList(long pApplicationId, String pHost) {
		JSONArray lList = new JSONArray();
		try {
			for (JSONObject lContent : mContents) {
				if (lContent.getLong("applicationId") != pApplicationId) {
					continue;
				}
				JSONObject lItem = new JSONObject();
				for (String lKey : new String[] {"contentId", "applicationId", "contentGroupId", "name", "type", "tags",
						"timeCreatedMs", "timeUpdatedMs"}) {
					lItem.put(lKey, lContent.opt(lKey));
				}
				String lFile = lContent.getString("file");
				lItem.put("sizeInBytes", new File(mFolder, lFile).length());
				lItem.put("uri", "http://" + pHost + "/" + lFile);
				lList.put(lItem);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Bad content in catalogue.json", e);
		}
		return lList;
	}

	/** The file at pPath inside the content folder, or null when absent or outside it. */
	private File fileAt(String pPath) throws IOException {
		File lFile = new File(mFolder, pPath.startsWith("/") ? pPath.substring(1) : pPath).getCanonicalFile();
		boolean lInside = lFile.getPath().startsWith(mFolder.getPath() + File.separator);
		return lInside && lFile.isFile() ? lFile : null;
	}

	private static void sendFile(HttpExchange pExchange, File pFile) throws IOException {
		String lName = pFile.getName().toLowerCase();
		String lType = lName.endsWith(".png") ? "image/png" : lName.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		pExchange.getResponseHeaders().set("Content-Type", lType);
		pExchange.sendResponseHeaders(200, pFile.length());
		try (InputStream lIn = Files.newInputStream(pFile.toPath()); OutputStream lOut = pExchange.getResponseBody()) {
			lIn.transferTo(lOut);
		}
	}

	/** The value of pKey as a string, "" when absent or null. */
	private static String field(JSONObject pRequest, String pKey) {
		return pRequest.isNull(pKey) ? "" : pRequest.optString(pKey, "");
	}

	private static Answer error(int pStatus, String pCode, String pDescription) {
		try {
			JSONObject lError = new JSONObject().put("code", pCode).put("description", pDescription).put("category", "error");
			return new Answer(pStatus, new JSONArray().put(lError).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
