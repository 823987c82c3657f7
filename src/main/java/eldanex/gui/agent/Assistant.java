/*
 * Single-method contract that AiServices implements to send a question and return the reply.
 */
package eldanex.gui.agent;

public interface Assistant {
    String ask(String question);
}
