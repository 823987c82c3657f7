/*
 * Fixed values for the local OIDC redirect server: a loopback base URL built from DEFAULT_PORT,
 * request paths, and resource paths of the success and failure pages.
 */
package t3.common.oidc;

public class OidcConstants {
    public static final int DEFAULT_PORT = 27097;
    public static final String THANK_YOU_URL = "https://product.example/thank-you";
    public static final String LOCALHOST_URL = "http://localhost:"+ DEFAULT_PORT;
    public static final String REDIRECT_BASE_URL = LOCALHOST_URL;
    public static final String REDIRECT_PATH = "/redirect";
    public static final String SUCCESS_PATH = "/success";
    public static final String FAILURE_PATH = "/failure";
    public static final String SUCCESS_PAGE = "t3/common/oidc/OIDC_login_success.html";
    public static final String FAILURE_PAGE = "t3/common/oidc/OIDC_login_failed.html";
}
