package t3.utils.executable;

import com.google.common.base.Strings;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for a named external executable. Equality covers name, location and version, and subclasses
 * may add fields.
 */
public abstract class Tool {

    protected final String name;
    protected final ToolLocation location;
    private final ToolVersion version;

    protected Tool(String name, ToolLocation location, ToolVersion version) {
        this.name = Objects.requireNonNull(name);
        // A null version becomes AUTO, so getVersionString, equals and hashCode never see null.
        this.version = version != null ? version : ToolVersion.AUTO; //Always be explicit
        // Location is not null-checked, but hashCode and getKey dereference it, so callers must
        // pass one.
        this.location = location;
    }

    public String getName() {
        return name;
    }

    /**
     * Defaults to false; only subclasses that can check presence override it.
     */
    public boolean isAvailable() { return false; }

    public String getVersionString() { return version.getVersionString(); }

    public ToolVersion getVersion() { return this.version; }

    public ToolLocation getLocation() { return location; }

    public abstract String getPath();

    public abstract String resolveExecutable() throws ToolException;

    @Deprecated
    public static String keyFor(String name, ToolLocation tl) {
        return name + ":" + tl.getPropertiesKey();
    }

    @Deprecated
    public final String getKey() {
        return keyFor(this.name, this.location);
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match keeps subclass equals symmetric, and lets UserSpecifiedTool cast
        // without checking.
        if (o == null || getClass() != o.getClass()) return false;

        Tool tool = (Tool) o;

        if (!this.name.equals(tool.name)) return false;
        if (this.location != tool.location) return false;
        // Identity comparison is correct because ToolVersion is an enum.
        return this.version == tool.version;
    }

    @Override
    public int hashCode() {
        int result = this.name.hashCode();
        result = 31 * result + this.location.hashCode();
        result = 31 * result + this.version.hashCode();
        return result;
    }

    /**
     * A string representation used internally by the application to store user specified tool settings.
     * The application won't be able to parse the value unless this function is used to generate it.
     *
     * @return The string keeping the persisted tool state
     */
    public String toConfigString() {
        // A null path is stored as empty, so the part after '|' is always present and parseKey's
        // pattern still matches.
        String path = StringUtils.trimToEmpty(getPath());
        // Produces "name:location:version|path", for example
        // "mongo:user_specified:AUTO|/path/to/mongo". Name and location must not contain ':' and
        // version must not contain '|'.
        return String.format("%s:%s:%s|%s", name, location.getPropertiesKey(), Strings.nullToEmpty(version.getPropertyString()), path);
    }

    /**
     * A user-friendly string that explains the nature of this Tool instance. This can return the version string or a
     * user-friendly binary location indicator.
     *
     * @return user-friendly string that describes the current Tool
     */
    public abstract String getDisplayName();

}
