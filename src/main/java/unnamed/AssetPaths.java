package unnamed;

import java.util.regex.Pattern;

public abstract class AssetPaths {
    /**
     * A bundled asset directly under /assets/: one name of letters, digits, dot, underscore or
     * hyphen, starting with a letter or digit, ending .html, .js, .png or .webmanifest. No slash
     * can follow, so no path climbs out of the asset folder.
     */
    public static final Pattern assetPattern =
            Pattern.compile("/assets/[A-Za-z0-9][A-Za-z0-9._-]*\\.(?:html|js|png|webmanifest)");
}
