/*
 * Waits for the tutorial page to finish loading, then builds one script from the page's origin,
 * title, subtitle, video, steps, button text and checkbox in that order. It runs the script in the
 * browser in a single call.
 */
package t3.utils.tutorial;

import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;

/**
 * Fills the loaded page with the tutorial's content.
 */
class BrowserProgressListener extends ProgressAdapter {
    final TutorialPage page;

    BrowserProgressListener(TutorialPage page) {
        this.page = page;
    }

    @Override
    public void completed(ProgressEvent event) {
        StringBuilder script = new StringBuilder();
        page.appendOrigin(script);
        page.appendTitle(script);
        page.appendSubtitle(script);
        page.appendVideo(script);
        page.appendSteps(script);
        page.appendButtonText(script);
        page.appendCheckbox(script);
        page.evaluateScript(script.toString());
    }
}
