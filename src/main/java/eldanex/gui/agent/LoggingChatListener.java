/*
 * Logs each chat-model request and response at info level, for use as a listener on the chat
 * models MongoAgent builds.
 */
package eldanex.gui.agent;

import dev.langchain4j.model.chat.listener.ChatModelListener;
import dev.langchain4j.model.chat.listener.ChatModelRequestContext;
import dev.langchain4j.model.chat.listener.ChatModelResponseContext;

import org.pmw.tinylog.Logger;

class LoggingChatListener implements ChatModelListener {

    final MongoAgent agent;

    LoggingChatListener(MongoAgent agent){
        this.agent = agent;
    }

    @Override
    public void onRequest(ChatModelRequestContext requestContext) {
        Logger.info("--- ChatModelListener intercepts the Request ---");
        // Writes the full message list, including the system prompt and user text, into the log on
        // every call.
        Logger.info("request.messages: " + requestContext.chatRequest().messages().toString());
        Logger.info("request.parameters: " + requestContext.chatRequest().parameters().toString());
    }

    @Override
    public void onResponse(ChatModelResponseContext responseContext) {
        Logger.info("--- ChatModelListener intercepts the Response ---");
        // Response logging reads aiMessage() and metadata() directly, so it relies on both being
        // present on every response.
        Logger.info("Response.aiMessage: " + responseContext.chatResponse().aiMessage().toString());
        Logger.info("Response.metadata: " + responseContext.chatResponse().metadata().toString());
    }
}
