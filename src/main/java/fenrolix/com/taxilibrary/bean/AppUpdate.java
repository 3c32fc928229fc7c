/*
 * Plain data for the update check: one private field per value with a getter and setter each, and
 * a toString that lists every field except description.
 */
package fenrolix.com.taxilibrary.bean;

/** The server's newest app version: version code, name, notes, download path and force rules. */
public class AppUpdate {
    /**
     * When HttpService parses a typed callback's data with Gson, JSON keys are matched to these
     * field names, so renaming a field (vName included) stops that key from being filled; a
     * missing key leaves 0 or null.
     */
    private int version;
    private String vName;
    private String description;
    private String path;
    /** 1: versions below lowestVersion must update. */
    private int updateForce;
    private int lowestVersion;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getVName() {
        return vName;
    }

    public void setVName(String vName) {
        this.vName = vName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getUpdateForce() {
        return updateForce;
    }

    public void setUpdateForce(int updateForce) {
        this.updateForce = updateForce;
    }

    public int getLowestVersion() {
        return lowestVersion;
    }

    public void setLowestVersion(int lowestVersion) {
        this.lowestVersion = lowestVersion;
    }

    @Override
    public String toString() {
        return "AppUpdate{version=" + version + ", vName=" + vName + ", updateForce=" + updateForce
                + ", lowestVersion=" + lowestVersion + ", path=" + path + "}";
    }
}
