/*
 * Holds one process-wide instance each of Environment, FileOperations and UrlReader. The static
 * initializer installs the defaults when the class is first used, so the getters return working
 * instances until a setter replaces them. Calling initDefaults restores the defaults later.
 */
package app.platform;

public class ServiceLocator {
    private static Environment environment;
    private static FileOperations fileOperations;
    private static UrlReader urlReader;

    public static Environment getEnvironment() {
        return environment;
    }

    public static FileOperations getFileOperations() {
        return fileOperations;
    }

    public static UrlReader getUrlReader() {
        return urlReader;
    }

    public static void setEnvironment(Environment env) {
        environment = env;
    }

    public static void setFileOperations(FileOperations fileOps) {
        fileOperations = fileOps;
    }

    public static void setUrlReader(UrlReader reader) {
        urlReader = reader;
    }

    public static void initDefaults() {
        environment = new DefaultEnvironment();
        fileOperations = new DefaultFileOperations();
        urlReader = new DefaultUrlReader();
    }

    static {
        ServiceLocator.initDefaults();
    }
}
