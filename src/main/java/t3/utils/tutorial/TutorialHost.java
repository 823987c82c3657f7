package t3.utils.tutorial;

/**
 * The container of a {@link TutorialPage}: it keeps the user's "don't show again" choice and
 * closes when the tutorial is finished.
 */
public interface TutorialHost {
    /**
     * True when the user asked not to see the tutorial again.
     */
    void saveTutorialDontShowAgain(boolean dontShowAgain);

    void dispose();
}
