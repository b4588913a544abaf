/*
 * Checks a signed update manifest, downloads the release archive it names and hands that archive
 * to the system installer, verifying it at each step. fetchManifest verifies an ECDSA signature
 * over the manifest payload and returns a summary; downloadUpdate later reads that summary's
 * sha256, bytes, url and versionCode keys. downloadUpdate stores the archive in sharesDir, matches
 * its size and SHA-256 to the summary, checks the package identity and records the summary in
 * lastUpdate. installApk accepts only a file whose size, hash and signer match lastUpdate, so it
 * must follow a successful downloadUpdate on the same instance.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.ralteria.mobile.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdater {
  /**
   * X.509-encoded EC public key that must have signed each manifest payload; verifiedManifest also
   * requires its curve to be 256-bit.
   */
  private static final String APK_PUBLIC_KEY_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEdDrwqhIQwZK/pdtzAIO/vBPEn4U+bTLWjPXKTEB6jP5WKna/k8YmLL0HRvf00utOZ7WLaQmGurjbngm1JkaHQ==";
  /**
   * The envelope's keyId must equal this exactly, or the manifest is rejected before any signature
   * work.
   */
  private static final String MANIFEST_KEY_ID = "x-map-20261008";
  /**
   * Cap on the raw manifest response, checked while reading so reading stops at the first chunk
   * that would cross it.
   */
  private static final long MAX_MANIFEST_BYTES = 256L * 1024L;
  /**
   * Manifests declaring a larger archive are invalid, and downloadFile aborts once more than this
   * has been copied.
   */
  private static final long MAX_APK_BYTES = 80L * 1024L * 1024L;
  private static final int MANIFEST_SCHEMA = 2;
  /**
   * verifyPackageSignature refuses any archive whose version code is at or below this floor.
   */
  private static final long RELEASE_PACKAGE_MIN_VERSION = 0x5AL;
  /**
   * Lowercase hex SHA-256 of the one signing certificate an accepted archive may carry.
   */
  private static final String RELEASE_SIGNING_SHA256 =
      "00a0779826f34a5da375197f52e4ee0f0c217a1e7b2013e602ce180f85404ceb";

  public final String manifestUrl;
  public final int currentVersionCode;
  public final String currentVersionName;
  public final String applicationId;
  public final PackageManager packageManager;
  public final File sharesDir;
  /**
   * Copy of the summary for the last archive that downloadUpdate accepted; installApk refuses to
   * run while it is null.
   */
  public JSONObject lastUpdate;

  /**
   * Missing update or identity sections leave empty strings and zero. An empty manifestUrl makes
   * fetchManifest fail, and a zero currentVersionCode makes any valid manifest count as available.
   */
  public AppUpdater(MainActivity activity, JSONObject bootstrapConfig) {
    packageManager = activity.getPackageManager();
    sharesDir = new File(activity.getCacheDir(), "shares");
    JSONObject update = bootstrapConfig.optJSONObject("update");
    manifestUrl = update == null ? "" : update.optString("manifestUrl", "");
    JSONObject identity = bootstrapConfig.optJSONObject("identity");
    currentVersionCode = identity == null ? 0 : identity.optInt("versionCode", 0);
    currentVersionName = identity == null ? "" : identity.optString("version", "");
    applicationId = identity == null ? "" : identity.optString("applicationId", "");
  }

  /**
   * Streams the file in 64 KiB blocks and returns 64 lowercase hex characters, the form
   * fetchManifest normalizes manifest hashes to, so plain equals comparisons work.
   */
  public static String computeSha256(File file) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) != -1) {
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) {
      hex.append(String.format("%02x", value));
    }
    return hex.toString();
  }

  /**
   * Returns a summary rather than the manifest: the manifest's apk key becomes url, and available
   * is true only when the signed versionCode exceeds currentVersionCode, e.g. 42 against 41.
   */
  public JSONObject fetchManifest() throws Exception {
    if (manifestUrl.isEmpty()) throw new Exception("UPDATE_CHANNEL_MISSING");
    HttpURLConnection connection = (HttpURLConnection) new URL(manifestUrl).openConnection();
    try {
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
      connection.setInstanceFollowRedirects(true);
      if (connection.getResponseCode() != 200) throw new Exception("UPDATE_CHECK_FAILED");
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Checked before writing, so a 262,145-byte body fails on the chunk that would pass 256
          // KiB.
          if (output.size() + read > MAX_MANIFEST_BYTES) throw new Exception("UPDATE_MANIFEST_INVALID");
          output.write(buffer, 0, read);
        }
        String body = new String(output.toByteArray(), "UTF-8");
        // Field checks run only on the verified payload; the unsigned envelope supplies nothing
        // but schema, keyId and the two Base64 blocks.
        JSONObject payload = verifiedManifest(new JSONObject(body));
        int versionCode = payload.optInt("versionCode", 0);
        String apk = payload.optString("apk", "");
        String sha256 = payload.optString("sha256", "").toLowerCase(Locale.ROOT);
        long bytes = payload.optLong("bytes", 0);
        // Any failed check rejects the whole payload: the version must be positive, the archive
        // URL https, the hash 64 hex digits after lowercasing, and the size from 1 byte to
        // MAX_APK_BYTES.
        if (versionCode <= 0 || apk.isEmpty() || !apk.startsWith("https://")
            || !sha256.matches("[a-f0-9]{64}") || bytes <= 0 || bytes > MAX_APK_BYTES) {
          throw new Exception("UPDATE_MANIFEST_INVALID");
        }
        return new JSONObject()
            .put("available", payload.optInt("versionCode", 0) > currentVersionCode)
            .put("currentVersionCode", currentVersionCode)
            .put("currentVersionName", currentVersionName)
            .put("versionCode", versionCode)
            .put("versionName", payload.optString("versionName", ""))
            .put("notes", payload.optString("notes", ""))
            .put("bytes", bytes)
            .put("sha256", sha256)
            .put("url", apk)
            .put("mandatory", payload.optBoolean("mandatory", false));
      }
    } finally {
      // Runs on every exit, including the size and validation throws inside the stream block.
      connection.disconnect();
    }
  }

  private JSONObject verifiedManifest(JSONObject signed) throws Exception {
    try {
      if (signed.optInt("schema", 0) != MANIFEST_SCHEMA
          || !MANIFEST_KEY_ID.equals(signed.optString("keyId", ""))) {
        throw ShareHelper.manifestRejected();
      }
      byte[] payload = Base64.getDecoder().decode(signed.getString("payloadBase64"));
      byte[] signature = Base64.getDecoder().decode(signed.getString("signatureBase64"));
      // Empty blocks and decoded payloads over 64 KiB are rejected before any cryptography.
      if (payload.length == 0 || payload.length > 65536 || signature.length == 0) {
        throw ShareHelper.manifestRejected();
      }
      KeyFactory factory = KeyFactory.getInstance("EC");
      PublicKey key = factory.generatePublic(
          new X509EncodedKeySpec(Base64.getDecoder().decode(APK_PUBLIC_KEY_BASE64)));
      // The embedded key must decode to an EC key on a 256-bit curve, matching the SHA256withECDSA
      // verifier below.
      if (!(key instanceof ECPublicKey)
          || ((ECPublicKey) key).getParams().getCurve().getField().getFieldSize() != 256) {
        throw ShareHelper.manifestRejected();
      }
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(key);
      // The signature covers the exact decoded bytes, so the JSON is parsed only after verify
      // succeeds.
      verifier.update(payload);
      if (!verifier.verify(signature)) throw ShareHelper.manifestRejected();
      JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      ShareHelper.checkManifestApplication(applicationId, manifest);
      return manifest;
    } catch (IllegalArgumentException illegal) {
      throw illegal;
    } catch (Exception ignored) {
      throw ShareHelper.manifestRejected();
    }
  }

  /**
   * Expects the summary from fetchManifest. A stored file with a matching size and hash is reused
   * after the package check. Otherwise the archive is written to a .part file, checked, and then
   * renamed to the final name.
   */
  public File downloadUpdate(
      JSONObject payload, BridgeIntConsumer progress) throws Exception {
    String sha256 = payload.getString("sha256").toLowerCase(Locale.ROOT);
    long expectedBytes = payload.getLong("bytes");
    sharesDir.mkdirs();
    // The name carries the version code, e.g. update-42.apk, so archives for different versions
    // don't collide.
    File target =
        new File(sharesDir, "update-" + payload.getInt("versionCode") + ".apk");
    // A cached file still goes through verifyPackageSignature, which deletes it if the signer or
    // version is wrong.
    if (target.isFile() && target.length() == expectedBytes
        && sha256.equals(computeSha256(target))) {
      verifyPackageSignature(target, payload.getInt("versionCode"));
      lastUpdate = new JSONObject(payload.toString());
      return target;
    }
    String url = payload.getString("url");
    if (!url.startsWith("https://")) throw new Exception("UPDATE_URL_INVALID");
    File partial = new File(sharesDir, target.getName() + ".part");
    Exception lastError = null;
    // Two attempts are made. A failed attempt deletes the partial file so the retry starts empty,
    // and the second failure's exception is rethrown.
    for (int attempt = 1; attempt <= 2; attempt += 1) {
      try {
        downloadFile(url, partial, expectedBytes, progress);
        lastError = null;
        break;
      } catch (Exception error) {
        lastError = error;
        partial.delete();
      }
    }
    if (lastError != null) throw lastError;
    // downloadFile only bounds the size by MAX_APK_BYTES, so the exact declared length and the
    // hash are checked here.
    if (partial.length() != expectedBytes || !sha256.equals(computeSha256(partial))) {
      partial.delete();
      throw new Exception("UPDATE_CHECKSUM_MISMATCH");
    }
    verifyPackageSignature(partial, payload.getInt("versionCode"));
    // If the rename fails, the partial copy is dropped and an existing file under the final name
    // is returned; the call fails only when neither file exists.
    if (!partial.renameTo(target)) {
      partial.delete();
      if (!target.isFile()) {
        throw new Exception("UPDATE_STORE_FAILED");
      }
    }
    // Parsed from text so later edits to payload don't reach lastUpdate, which installApk relies
    // on.
    lastUpdate = new JSONObject(payload.toString());
    return target;
  }

  /**
   * Overwrites output with the response body and reports progress in 5 percent steps.
   */
  public void downloadFile(
      String url, File output, long expectedBytes, BridgeIntConsumer progress)
      throws Exception {
    // Holds the URL of the current hop. At most five requests are made, so up to four redirects
    // can be followed before the loop gives up.
    String current = url;
    // Redirects are followed by hand so that each hop can be required to stay on https.
    for (int redirect = 1; redirect <= 5; redirect += 1) {
      HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
      try {
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(120000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "HousingMap/" + currentVersionName + " (Android)");
        connection.setRequestProperty("Accept", "application/octet-stream");
        int code = connection.getResponseCode();
        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null || location.isEmpty()) throw new Exception("UPDATE_DOWNLOAD_FAILED");
          current = new URL(new URL(current), location).toString();
          if (!current.startsWith("https://")) throw new Exception("UPDATE_DOWNLOAD_FAILED");
          continue;
        }
        // A 206 response is accepted like a 200; the body is written from offset zero either way.
        if (code != 200 && code != 206) throw new Exception("UPDATE_DOWNLOAD_FAILED");
        // Uses the larger of the header length and the declared size. An absent length (-1)
        // therefore falls back to expectedBytes, and the percentage stays at or below 100.
        long total = Math.max(connection.getContentLengthLong(), expectedBytes);
        try (InputStream input = connection.getInputStream();
            FileOutputStream out = new FileOutputStream(output)) {
          byte[] buffer = new byte[64 * 1024];
          int read;
          long copied = 0;
          int lastPercent = -1;
          while ((read = input.read(buffer)) != -1) {
            copied += read;
            if (copied > MAX_APK_BYTES) throw new Exception("UPDATE_TOO_LARGE");
            out.write(buffer, 0, read);
            // Integer division puts the initial -1 in the same bucket as 0 to 4, so the first
            // report comes at 5 percent. With a total of 10,000,000 and 600,000 bytes copied, 6 is
            // reported, and the next report comes at 10.
            int percent = (int) Math.min(100L, copied * 100L / Math.max(1L, total));
            if (percent / 5 != lastPercent / 5) {
              lastPercent = percent;
              progress.accept(percent);
            }
          }
        }
        return;
      } finally {
        connection.disconnect();
      }
    }
    // Reached only when the fifth response is still a redirect.
    throw new Exception("UPDATE_DOWNLOAD_FAILED");
  }

  /**
   * Re-checks the file against lastUpdate instead of trusting the caller: it must sit directly in
   * sharesDir, match the recorded size and hash, and pass the package check.
   */
  public void installApk(Context context, File apk) throws Exception {
    if (!apk.isFile()) throw new Exception("UPDATE_NOT_DOWNLOADED");
    JSONObject trusted = lastUpdate;
    if (trusted == null || !apk.getCanonicalFile().getParentFile().equals(sharesDir.getCanonicalFile())
        || apk.length() != trusted.getLong("bytes")
        || !computeSha256(apk).equals(trusted.getString("sha256"))) {
      throw new SecurityException("UPDATE_CHECKSUM_MISMATCH");
    }
    verifyPackageSignature(apk, trusted.getInt("versionCode"));
    // Without permission to install packages, the settings screen is opened and the call fails, so
    // the caller has to request install again afterwards.
    if (!context.getPackageManager().canRequestPackageInstalls()) {
      openInstallSettings(context);
      throw new Exception("UPDATE_PERMISSION_REQUIRED");
    }
    // The URI holds only the file name, which the parent-directory check above ties to sharesDir;
    // the read grant lets the installer open it.
    Uri uri = new Uri.Builder()
        .scheme("content")
        .authority(applicationId + ".files")
        .appendPath(apk.getName())
        .build();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, "application/vnd.android.package-archive");
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    context.startActivity(intent);
  }

  /**
   * Failures to start the settings screen are swallowed, so callers can't tell whether it opened.
   */
  public void openInstallSettings(Context context) {
    try {
      Intent intent = new Intent(
          Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + applicationId));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  // Checks package name, version and the single signing certificate of the archive; deletes it on mismatch.
  public void verifyPackageSignature(File apk, int versionCode) {
    try {
      // From API 28 the signer list comes from signingInfo; earlier releases use the older
      // signatures array.
      int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? PackageManager.GET_SIGNING_CERTIFICATES
          : PackageManager.GET_SIGNATURES;
      PackageInfo info = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
      if (info == null) throw new SecurityException();
      android.content.pm.Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.signingInfo.getApkContentsSigners()
          : info.signatures;
      // Exactly one signer is allowed, so archives with none or with several are refused.
      if (signatures == null || signatures.length != 1) throw new SecurityException();
      // The fingerprint is the SHA-256 of the certificate bytes in lowercase hex, the same form as
      // RELEASE_SIGNING_SHA256.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
      StringBuilder fingerprint = new StringBuilder();
      for (byte value : digest) {
        fingerprint.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
      }
      long archiveVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? info.getLongVersionCode()
          : info.versionCode;
      // The expected version must equal the archive's own code and exceed the floor, so a summary
      // cannot vouch for an archive whose version differs from the one it names.
      if (!"app.ralteria.mobile".equals(info.packageName)
          || versionCode != archiveVersion
          || versionCode <= RELEASE_PACKAGE_MIN_VERSION
          || !RELEASE_SIGNING_SHA256.equals(fingerprint.toString())) {
        throw new SecurityException();
      }
    } catch (Exception ignored) {
      apk.delete();
      throw new SecurityException("UPDATE_PACKAGE_IDENTITY_INVALID");
    }
  }
}
