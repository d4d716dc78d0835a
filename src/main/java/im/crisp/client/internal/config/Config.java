package im.crisp.client.internal.config;

/**
 * Constants configured for the SDK project.
 */
public final class Config {

    /**
     * Flag to control execution of code fragments that should only appear in debug builds.
     */
    public static final boolean DEBUG = false;

    /**
     * The base package for the SDK code.
     */
    public static final String BASE_PACKAGE = "im.crisp.client";

    /**
     * The build type used to generate the dependant application.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * The product flavor used to generate the dependant application.
     */
    public static final String FLAVOR = "sdk";
}
