/*
 * Shows a tutorial inside an embedded SWT Browser. It loads an HTML template from the classpath
 * and fills its {{STYLING}} and {{JQUERY}} placeholders. The page content (origin, title,
 * subtitle, video, steps, button, checkbox) is then sent as JavaScript calls, which the append
 * methods build into a StringBuilder and evaluateScript runs on the UI thread. handleAction takes
 * action strings sent back from the page. It either closes through the host or updates
 * dontShowAgain, which is saved to the host when this composite is disposed.
 */
package t3.utils.tutorial;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringSubstitutor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.jetbrains.annotations.NotNull;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.welcome.BrowserShowOnResize;
import t3.eldanex.gui.welcome.PanelHost;
import t3.utils.Platform;
import t3.utils.gui.Page;
import t3.utils.gui.theming.Theme;
import t3.utils.gui.theming.ThemeManager;
import t3.utils.registry.StateMap;
import t3.utils.widgets.FutureUtils;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;
import t3.utils.swt.widgets.BaseComposite;

public class TutorialPage extends BaseComposite implements Page, PanelHost {

    /**
     * Created in the constructor before loadTutorialPage, which needs it for setText.
     */
    private final Browser browser;
    private final TutorialHost host;
    private final String title;
    private final String subtitle;
    private final String videoUrl;
    private final List<TutorialStep> steps;
    private final String origin;

    /**
     * Starts true, so if the page never sends a checkbox action, true is what gets saved on
     * dispose.
     */
    private boolean dontShowAgain = true;

    /**
     * Returns a new, empty TutorialStateMap on each call. getPageState uses it too.
     */
    public TutorialStateMap createBuilder() {
        return new TutorialStateMap();
    }

    public static TutorialPageBuilder create(Composite parent,
                                             TutorialHost host,
                                             String origin) {
        return new TutorialPageBuilder(parent, host, origin);
    }

    /**
     * The builder's fields are copied before the browser is created. The dispose listener is added
     * last and reports the current dontShowAgain to the host.
     */
    TutorialPage(TutorialPageBuilder builder) {
        super(builder.parent, SWT.NONE);
        host = builder.host;
        title = builder.title;
        subtitle = builder.subtitle;
        videoUrl = builder.videoUrl;
        steps = builder.steps;
        origin = builder.origin;
        setLayout(LayoutBuilder.create().build());
        // Falls back to system white when the theme defines no quickstart-background.
        setBackground(Theme.getColor(
            "quickstart-background",
            getDisplay().getSystemColor(SWT.COLOR_WHITE)));
        browser = createBrowser();
        loadTutorialPage();

        addDisposeListener(e -> host.saveTutorialDontShowAgain(dontShowAgain));
    }

    /**
     * If SWT cannot create a browser, this composite is disposed and the SWTError is rethrown, so
     * construction fails.
     */
    @NotNull
    private Browser createBrowser() {
        Browser browser;
        try {
            browser = new Browser(this, SWT.NONE);
        } catch (SWTError e) {
            Logger.error(e, "Failed to initialize the Browser");
            dispose();
            throw e;
        }
        // kept hidden until the first script has run, shown again in evaluateScript
        if (ThemeManager.INSTANCE.currentThemeIsDark()) {
            browser.setVisible(false);
        }
        // The two resize listeners are only added on Windows.
        if (Platform.isWindows()) {
            addControlListener(new ResizeListener(this, browser));
            browser.addControlListener(new BrowserShowOnResize(this, browser));
        }
        browser.setLayoutData(GridDataBuilder.create().grab(true, true).build());
        browser.setJavascriptEnabled(true);

        // Cancels the browser's context menu.
        browser.addMenuDetectListener(e -> { e.doit = false; });

        // Both listeners get this page, which lets them call back into methods such as
        // evaluateScript and handleAction.
        browser.addProgressListener(new BrowserProgressListener(this));
        browser.addLocationListener(new BrowserLocationListener(this));
        return browser;
    }

    /**
     * Any failure while reading or filling the template, including one from loadJquery, is logged
     * and leaves the browser without content.
     */
    private void loadTutorialPage() {
        try (InputStream is = TutorialPage.class
            .getResourceAsStream("/t3/eldanex/3ttutorial/index.html")) {
            String html = IOUtils.toString(is, StandardCharsets.UTF_8);
            Map<String, String> templatePlaceholders = new HashMap<>();
            templatePlaceholders.put("STYLING", ThemeManager.INSTANCE.getStyleSheet());
            templatePlaceholders.put("JQUERY", loadJquery());
            // With "{{" and "}}" as delimiters, {{STYLING}} becomes the theme's stylesheet and
            // {{JQUERY}} becomes the jQuery source.
            String finalHtml = StringSubstitutor
                .replace(html, templatePlaceholders, "{{", "}}");
            if (!FutureUtils.isDisposed(browser)) {
                browser.setText(finalHtml);
            }
        } catch (Exception e) {
            Logger.error(e, "Unable to initialize tutorial page.");
        }
    }

    final void openLink(String url) {
        try {
            Program.launch(url);
        } catch (Exception e) {
            Logger.error(e, "Failed to open a link from the tutorial page.");
        }
    }

    private void logBrowserError(Throwable e) {
        Logger.error(e, "interaction with the browser component has failed.");
    }

    /**
     * The IOException is not handled here; loadTutorialPage catches it.
     */
    private String loadJquery() throws IOException {
        try (InputStream is = TutorialPage.class.
            getResourceAsStream("/t3/eldanex/quickstart/scripts/jquery.js")) {
            return IOUtils.toString(is, StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns quietly if the composite or display is already disposed.
     */
    final void evaluateScript(String script) {
        if (isDisposed()) {
            return;
        }
        Display display = getDisplay();
        if (display.isDisposed()) {
            return;
        }
        // Runs later on the UI thread, so the browser may have been disposed in between, and that
        // is checked again inside.
        display.asyncExec(() -> {
            try {
                if (FutureUtils.isDisposed(browser)) {
                    return;
                }
                // Scripts run only once the browser has text. In a dark theme, the first script
                // that runs makes the hidden browser visible.
                if (StringUtils.isNotEmpty(browser.getText())) {
                    browser.evaluate(script);
                    if (ThemeManager.INSTANCE.currentThemeIsDark()) {
                        browser.setVisible(true);
                    }
                }
            } catch (Exception e) {
                logBrowserError(e);
            }
        });
    }

    /**
     * The value is escaped for a single-quoted JS string, and null becomes ''. For example, origin
     * it's gives setTutorialOrigin('it\'s');.
     */
    final void appendOrigin(StringBuilder sb) {
        sb.append("setTutorialOrigin('"
            + StringEscapeUtils.escapeEcmaScript(Strings.nullToEmpty(origin)) + "');");
    }

    final void appendTitle(StringBuilder sb) {
        sb.append("updateTitle('"
            + StringEscapeUtils.escapeEcmaScript(Strings.nullToEmpty(title)) + "');");
    }

    final void appendSubtitle(StringBuilder sb) {
        sb.append("updateSubtitle('"
            + StringEscapeUtils.escapeEcmaScript(Strings.nullToEmpty(subtitle)) + "');");
    }

    final void appendVideo(StringBuilder sb) {
        sb.append("updateTutorialVideo('"
            + StringEscapeUtils.escapeEcmaScript(Strings.nullToEmpty(videoUrl)) + "');");
    }

    /**
     * Two steps A/B and C/D produce updateSteps([{title:'A', text:'B'},{title:'C', text:'D'}]);.
     * An empty list gives updateSteps([]);.
     */
    final void appendSteps(StringBuilder sb) {
        StringBuilder script = new StringBuilder("updateSteps([");
        Function<TutorialStep, String> mapToJson =
            (s) -> "{title:'" + StringEscapeUtils.escapeEcmaScript(s.getTitle())
                + "', text:'" + StringEscapeUtils.escapeEcmaScript(s.getDescription()) + "'}";
        script.append(steps.stream()
            .map(mapToJson)
            .collect(Collectors.joining(",")));
        script.append("]);");
        sb.append(script.toString());
    }

    final void appendButtonText(StringBuilder sb) {
        sb.append("updateButtonText('" + "Close" + "');");
    }

    /**
     * Sends the current dontShowAgain value, so the checkbox matches what will be saved.
     */
    final void appendCheckbox(StringBuilder sb) {
        sb.append(checkboxScript(dontShowAgain));
    }

    private String checkboxScript(boolean checked) {
        return "updateCheckbox(" + checked + ");";
    }

    /**
     * "getstarted" closes the page. Any other action must contain '?', or splitted[1] throws
     * ArrayIndexOutOfBoundsException.
     */
    final void handleAction(String action) {

        if ("getstarted".equals(action)) {
            finish(true);
        } else {
            String[] splitted = action.split("\\?");
            String pageId = splitted[0];
            // The value is the text after the last '='. For "dont-show-again?checked=false" this
            // is "false", which sets dontShowAgain to false. parseBoolean turns anything other
            // than "true" (in any case) into false. A page id other than dont-show-again is parsed
            // and then ignored.
            String value = splitted[1].substring(splitted[1].lastIndexOf("=") + 1);
            boolean checked = Boolean.parseBoolean(value);
            if ("dont-show-again".equals(pageId)) {
                dontShowAgain = checked;
            }
        }
    }

    /**
     * Sends focus on to the browser while it exists, and always reports success.
     */
    @Override
    public boolean setFocus() {
        super.setFocus();
        if (!FutureUtils.isDisposed(browser)) {
            browser.setFocus();
        }
        return true;
    }

    public static TutorialStep createStep(String title, String description) {
        return new TutorialStep(title, description);
    }

    // -- Interface :: Page ------------------------------------------------------------------

    @Override
    public boolean finish(boolean next) {
        // Closes by disposing the host. The next flag is ignored and the result is always true.
        host.dispose();
        return true;
    }

    @Override
    public boolean hasNextPage() {
        // A tutorial is always a single page.
        return false;
    }

    @Override
    public StateMap getPageState() {
        return createBuilder();
    }
}
