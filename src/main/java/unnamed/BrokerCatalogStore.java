package unnamed;

import app.ralteria.mobile.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Two roles chosen by constructor: the structured catalog cache of the broker data (one file), or
 * the folder of per-user personal data (one file per uid, named by the uid's SHA-256). Missing
 * data reads as "".
 */
public final class BrokerCatalogStore {
    public final File catalogFile;
    public final File folder;

    public BrokerCatalogStore(MainActivity activity) {
        catalogFile = new File(activity.getFilesDir(), "broker-catalog-v1.json");
        folder = activity.getFilesDir();
    }

    public BrokerCatalogStore(File folder) {
        this.folder = folder;
        catalogFile = null;
    }

    public synchronized String readCatalog() throws Exception {
        return read(catalogFile);
    }

    public synchronized void writeCatalog(String payload) throws Exception {
        write(catalogFile, payload);
    }

    public synchronized String readPersonalData(String uid) throws Exception {
        return read(personalFile(uid));
    }

    public synchronized void writePersonalData(String uid, String payload) throws Exception {
        write(personalFile(uid), payload);
    }

    private File personalFile(String uid) throws Exception {
        return new File(folder, MediaCache.sha256Hex(uid) + ".json");
    }

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    // A temporary file renamed into place, so a reader never sees half a write.
    private static void write(File file, String payload) throws Exception {
        file.getParentFile().mkdirs();
        File temporary = new File(file.getPath() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(payload.getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new Exception("STORAGE_WRITE_FAILED");
        }
    }
}
