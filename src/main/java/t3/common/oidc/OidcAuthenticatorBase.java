/*
 * Base for authenticators; it builds the space-separated scope string sent to the provider.
 */
package t3.common.oidc;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pmw.tinylog.Logger;

import t3.common.net.oidc.model.ProviderMetadata;

public abstract class OidcAuthenticatorBase {

    public String buildScopes(
            final List scopes,
            ProviderMetadata discovery) {

        Set<String> internalScopes = new HashSet<>(scopes);
        List discoveryScopes =
                List.of(
                        discovery.getScopes());

        Set<String> requestScopes = new HashSet<>();

        // Each standard scope is added only if the provider advertises it, or always when the
        // advertised list is empty.
        if (discoveryScopes.contains("openid") || discoveryScopes.isEmpty()) {
            requestScopes.add("openid");
        }
        if (discoveryScopes.contains("offline_access") || discoveryScopes.isEmpty()) {
            requestScopes.add("offline_access");
        }
        if (discoveryScopes.contains("profile") || discoveryScopes.isEmpty()) {
            requestScopes.add("profile");
        }

        // Caller scopes are added without a check against the provider's list. The HashSet drops
        // duplicates but has no fixed order, so "openid profile" may come out as "profile openid".
        requestScopes.addAll(internalScopes);

        String scope = String.join(" ", requestScopes);
        Logger.info("OIDC scope attached to URL: " + scope);
        return scope;

    }
}
