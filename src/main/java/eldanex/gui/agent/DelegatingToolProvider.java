package eldanex.gui.agent;

import dev.langchain4j.service.tool.ToolProvider;
import dev.langchain4j.service.tool.ToolProviderRequest;
import dev.langchain4j.service.tool.ToolProviderResult;

import java.util.HashMap;

/**
 * A ToolProvider that delegates to another ToolProvider instance.
 * This allows a stable ToolProvider instance for the AI service,
 * while the underlying provider (e.g. McpToolProvider) can be changed or disabled.
 */
public class DelegatingToolProvider implements ToolProvider {

    /**
     * Volatile so a provider set by chat is seen by the thread the AI service uses to request
     * tools.
     */
    private volatile ToolProvider delegate;
    @Override
    public ToolProviderResult provideTools(ToolProviderRequest request) {
        // This method is called by the AI service during each request.
        // If a delegate is set, the call is delegated; otherwise, an empty result is returned.
        ToolProvider currentDelegate = this.delegate;
        // A null delegate means no tools are offered, giving the model a plain chat.
        if (currentDelegate == null) {
            return ToolProviderResult.builder()
                    .addAll(new HashMap<>()) // Return empty map when disabled
                    .build();
        }
        return currentDelegate.provideTools(request);
    }

    /**
     * Method to set or change the ToolProvider delegate.
     * @param delegate the ToolProvider real implementation (e.g., McpToolProvider), or null to disable
     */
    public void setProvider(ToolProvider delegate) {
        this.delegate = delegate;
    }
}
