/*
 * Collects a tutorial page's title, subtitle and steps behind a fixed parent, host and origin, and
 * hands itself to the TutorialPage constructor in build.
 */
package t3.utils.tutorial;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

/**
 * Collects the content of a {@link TutorialPage}; see {@link TutorialPage#create}.
 */
public class TutorialPageBuilder {
    final Composite parent;
    final TutorialHost host;
    final String origin;
    String title;
    String subtitle;
    String videoUrl;
    /**
     * Steps keep the order in which withStep was called.
     */
    final List<TutorialStep> steps = new ArrayList<>();

    /**
     * Package-private, so builders are only made within this package.
     */
    TutorialPageBuilder(Composite parent, TutorialHost host, String origin) {
        this.parent = parent;
        this.host = host;
        this.origin = origin;
    }

    public TutorialPageBuilder withTitle(String title) {
        this.title = title;
        return this;
    }

    public TutorialPageBuilder withSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public TutorialPageBuilder withStep(TutorialStep step) {
        steps.add(step);
        return this;
    }

    /**
     * The page reads this builder's fields directly.
     */
    public TutorialPage build() {
        return new TutorialPage(this);
    }
}
