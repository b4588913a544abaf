/*
 * A single class with two uses, chosen by the constructor, and each method casts the shared fields
 * to the types that one constructor sets. Built from an activity, it is a string vault: values are
 * AES-GCM encrypted with a key from KeyStoreKeyProvider and kept in the private "vault"
 * preferences. Built from a supplier and writer, it loads a versioned JSON list of radio anchors,
 * rejects the whole list on any bad entry, and writes it back through the writer. Static helpers
 * filter scanned signals, score an anchor against a scan and give great-circle distances.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import app.ralteria.mobile.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AnchorStore {
    /**
     * MAX_STORE_CHARS is 524288 characters, and input longer than that is not parsed.
     */
    private static final int CHECKPOINT_VERSION = 1, MIN_SHARED_SIGNALS = 3, MAX_SIGNALS = 20, MAX_ANCHORS = 100, MAX_STORE_CHARS = 512 * 1024;
    private static final int MIN_CONFIRMATIONS = 1, FULL_CONFIRMATIONS = 2, MAX_SIGNAL_RSSI = -85;
    private static final double ANCHOR_ACCEPTANCE_RATIO = 0.6, MAX_RSSI_MEAN_ABS_DELTA = 12, MAX_ACCURACY = 35;
    /**
     * A key is "w" or "b", a colon, then exactly 64 lowercase hex digits.
     */
    private static final Pattern SIGNAL_KEY = Pattern.compile("^[wb]:[0-9a-f]{64}$");
    // Preferences for the secure vault, or the anchors writer for the anchor store.
    public final Object storage;
    // Key provider for the secure vault, or the loaded anchor list for the anchor store.
    public final Object anchors;

    /**
     * Vault mode, so only encryptAndStore and decryptString may be used on this instance.
     */
    public AnchorStore(MainActivity activity) {
        storage = activity.getSharedPreferences("vault", Context.MODE_PRIVATE);
        anchors = new KeyStoreKeyProvider();
    }

    /**
     * Anchor mode, loaded all-or-nothing: any invalid entry or exception leaves the list empty
     * instead of partly filled.
     */
    public AnchorStore(AnchorsSupplier readAnchors, RadioAnchorsWriter writeAnchors) {
        var list = new ArrayList<Anchor>();
        anchors = list;
        storage = writeAnchors;
        try {
            var source = (String) readAnchors.get();
            // A missing source or one over MAX_STORE_CHARS leaves the store empty.
            if (source == null || source.length() > MAX_STORE_CHARS) return;
            var root = new JSONObject(source);
            // A missing "v" reads as 0, so checkpoints without a version are rejected.
            if (root.optInt("v", 0) != CHECKPOINT_VERSION) return;
            var stored = root.optJSONArray("anchors");
            if (stored == null || stored.length() > MAX_ANCHORS) return;
            for (var i = 0; i < stored.length(); i++) {
                var item = stored.optJSONObject(i);
                if (item == null) {
                    list.clear();
                    return;
                }
                var lat = item.optDouble("lat", Double.NaN);
                var lon = item.optDouble("lon", Double.NaN);
                var time = item.optLong("time", -1);
                var accuracy = (float) item.optDouble("accuracy", -1);
                var confirmations = item.optInt("confirmations", 0);
                var signals = parseSignals(item.optJSONObject("signals"));
                // An entry must have a valid coordinate, a non-negative time, accuracy from 0 to
                // 35, confirmations of exactly 1 or 2, and at least 3 signals that survive
                // parseSignals.
                if (!isValidCoordinate(lat, lon) || time < 0 || !Float.isFinite(accuracy) || accuracy < 0 || accuracy > MAX_ACCURACY || (confirmations != MIN_CONFIRMATIONS && confirmations != FULL_CONFIRMATIONS) || signals.size() < MIN_SHARED_SIGNALS) {
                    list.clear();
                    return;
                }
                var anchor = new Anchor(lat, lon, signals, accuracy, time);
                // The confirmation count is not a constructor argument, so it is set afterwards.
                anchor.confirmations = confirmations;
                list.add(anchor);
            }
        } catch (Exception e) {
            // Catches JSON errors, and also a ClassCastException when the supplier returns
            // something other than a String.
            list.clear();
        }
    }
    /**
     * Serializes with toJson and returns the writer's result, and any exception from either step
     * gives false.
     */
    public boolean persist() {
        try { return ((RadioAnchorsWriter) storage).test(toJson()); } catch (Exception e) { return false; }
    }

    /**
     * Values over 16384 characters are refused before encrypting. The preference name is used as
     * AAD, so a payload copied under another name fails the GCM check. The stored form is base64
     * IV, a colon, then base64 ciphertext with its tag. commit() writes synchronously, and a
     * failed write throws.
     */
    public synchronized void encryptAndStore(String name, String value) throws Exception {
        if (value.length() > 16 * 1024) throw new Exception("SECURE_VALUE_TOO_LARGE");
        var cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, ((KeyStoreKeyProvider) anchors).getOrCreateKey(true));
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        var payload = Base64.getEncoder().encodeToString(cipher.getIV()) + ":"
                + Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        if (!((SharedPreferences) storage).edit().putString(name, payload).commit()) throw new Exception("SECURE_STORAGE_UNAVAILABLE");
    }

    /**
     * An absent entry gives "" without touching the key. A payload with no colon, a tag mismatch
     * or a key error all surface as SECURE_STORAGE_UNAVAILABLE, with a 128-bit tag expected.
     */
    public synchronized String decryptString(String name) throws Exception {
        var payload = ((SharedPreferences) storage).getString(name, "");
        if (payload.isEmpty()) return "";
        try {
            var parts = payload.split(":", 2);
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, ((KeyStoreKeyProvider) anchors).getOrCreateKey(false), new GCMParameterSpec(128, Base64.getDecoder().decode(parts[0])));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Exception("SECURE_STORAGE_UNAVAILABLE");
        }
    }

    /**
     * Writes the same field names that the anchor-mode constructor reads, so its output loads back
     * under version 1.
     */
    public String toJson() throws JSONException {
        var root = new JSONObject().put("v", CHECKPOINT_VERSION);
        var array = new JSONArray();
        for (var anchor : (ArrayList<Anchor>) anchors) {
            var signals = new JSONObject();
            for (var signal : anchor.observedSignals.entrySet()) signals.put(signal.getKey(), signal.getValue());
            array.put(new JSONObject().put("lat", anchor.latitude).put("lon", anchor.longitude).put("time", anchor.lastSeenMs).put("accuracy", anchor.accuracy).put("confirmations", anchor.confirmations).put("signals", signals));
        }
        return root.put("anchors", array).toString();
    }

    /**
     * Each copy gets its own signal map, so callers can change the copies without touching the
     * stored list.
     */
    public ArrayList<Anchor> copyAnchors() {
        var list = (ArrayList<Anchor>) anchors;
        var copies = new ArrayList<Anchor>(list.size());
        for (var anchor : list) {
            var copy = new Anchor(anchor.latitude, anchor.longitude, new HashMap<>(anchor.observedSignals), anchor.accuracy, anchor.lastSeenMs);
            copy.confirmations = anchor.confirmations;
            copies.add(copy);
        }
        return copies;
    }

    public static boolean isValidCoordinate(double lat, double lon) {
        return Double.isFinite(lat) && Double.isFinite(lon) && lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180;
    }

    // Great-circle distance in metres.
    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        // The result is 6371000 metres times the central angle in radians, so one degree of
        // latitude along a meridian gives about 111195 m.
        var halfLatitudeDelta = (lat2 - lat1) * (Math.PI / 180) / 2;
        var sinLatitude = Math.sin(halfLatitudeDelta);
        var halfLatitudeHaversine = sinLatitude * sinLatitude;
        var cosLatitude1 = Math.cos(lat1 * (Math.PI / 180));
        var cosLatitudes = cosLatitude1 * Math.cos(lat2 * (Math.PI / 180));
        var halfLongitudeDelta = (lon2 - lon1) * (Math.PI / 180) / 2;
        var sinLongitude = Math.sin(halfLongitudeDelta);
        var totalHaversine = halfLatitudeHaversine + cosLatitudes * sinLongitude * sinLongitude;
        var centralAngle = 2 * Math.atan2(Math.sqrt(totalHaversine), Math.sqrt(1 - totalHaversine));
        return 6371000 * centralAngle;
    }

    /**
     * More than 20 keys gives an empty map rather than a shortened one. Non-numeric values are
     * skipped, and numbers are cut to int, so -70.9 becomes -70.
     */
    public static Map<String, Integer> parseSignals(JSONObject source) {
        if (source == null || source.length() > MAX_SIGNALS) return Collections.emptyMap();
        var signals = new HashMap<String, Integer>();
        var keys = source.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            var value = source.opt(key);
            if (value instanceof Number number) signals.put(key, number.intValue());
        }
        return topSignals(signals);
    }
    // Keeps well-formed Wi-Fi/Bluetooth keys with usable RSSI, at most MAX_SIGNALS of them in comparator order.
    public static Map<String, Integer> topSignals(Map<String, Integer> signals) {
        // A null map gives an empty result.
        if (signals == null) return Collections.emptyMap();
        var entries = new ArrayList<>(signals.entrySet());
        entries.removeIf(value -> {
            var key = value.getKey();
            // Together the bounds keep only RSSI from -85 to -1, so -90 is dropped and -60 kept.
            return key == null || !SIGNAL_KEY.matcher(key).matches() || value.getValue() == null || value.getValue() < -127 || value.getValue() > -1 || value.getValue() < MAX_SIGNAL_RSSI;
        });
        // The result is a HashMap, so the sort only decides which 20 entries survive, not the
        // order they come back in.
        entries.sort(new EntryComparator(0));
        var top = new HashMap<String, Integer>();
        for (var entry : entries) {
            if (top.size() == MAX_SIGNALS) break;
            top.put(entry.getKey(), entry.getValue());
        }
        return top;
    }
    /**
     * Only keys in both maps count. The ratio divides by the larger map, so an anchor with 5
     * signals and a scan with 4 sharing 3 gives 3/5 = 0.6 and passes. The mean RSSI gap over the
     * shared keys must be at most 12, otherwise the result is null.
     */
    public static AnchorMatch matchAnchor(Anchor anchor, Map<String, Integer> observed) {
        var shared = 0;
        var delta = 0d;
        for (var signal : observed.entrySet()) {
            var rssi = anchor.observedSignals.get(signal.getKey());
            if (rssi == null) continue;
            shared++;
            delta += Math.abs(rssi - signal.getValue());
        }
        var ratio = (double) shared / Math.max(anchor.observedSignals.size(), observed.size());
        // With no shared key the mean is infinite, so the match is rejected even when both maps
        // are empty and the ratio is NaN.
        var meanAbsoluteDelta = shared == 0 ? Double.POSITIVE_INFINITY : delta / shared;
        return shared >= MIN_SHARED_SIGNALS && ratio >= ANCHOR_ACCEPTANCE_RATIO && meanAbsoluteDelta <= MAX_RSSI_MEAN_ABS_DELTA ? new AnchorMatch(anchor, shared, ratio, meanAbsoluteDelta) : null;
    }
}
