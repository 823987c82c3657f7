/*
 * Edits one language-model service's settings at a time. createDialogArea builds the fields and
 * selects the service whose type matches the saved connection type, and show fills the fields from
 * that service's stored values, again on every change of the combo. okPressed checks the
 * temperature, writes the fields to the selected service, makes it the connection type and saves.
 * Edits made before switching to another service are dropped, since the switch refills the fields
 * from storage.
 */
package t3.eldanex.gui.ai;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.ai.model.AzureSettings;
import t3.eldanex.gui.ai.model.ClaudeSettings;
import t3.eldanex.gui.ai.model.OpenAiSettings;
import t3.eldanex.gui.ai.model.ProviderSettings;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.security.secret.SecureString;
import t3.utils.settings.AppSettings;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The language-model service of the AI chat and its API key, model, endpoint and temperature.
 * OK keeps them in the application settings.
 */
public class ProviderSettingsDialog extends Dialog {
    private final AppSettings settings;
    private final List<ProviderSettings> providers;
    Combo provider;
    Text apiKey;
    Text modelName;
    Text endpoint;
    Text temperature;
    private Label endpointHint;

    public ProviderSettingsDialog(Shell parent, AppSettings settings) {
        super(parent);
        this.settings = settings;
        // The list order fixes the combo order: item i of the combo is providers.get(i), which
        // every lookup by selection index relies on. Each of these wraps the same AppSettings, so
        // all reads and writes share one store.
        providers = List.of(new OpenAiSettings(settings), new ClaudeSettings(settings), new AzureSettings(settings));
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("AI Chat Settings");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayout(LayoutBuilder.create().numColumns(2).build());
        provider = new Combo(area, SWT.READ_ONLY);
        label(area, "Service:", provider);
        providers.forEach(p -> provider.add(p.getType().getTitle()));
        apiKey = text(area, "API key:", SWT.PASSWORD);
        modelName = text(area, "Model:", SWT.NONE);
        endpoint = text(area, "Endpoint:", SWT.NONE);
        // An empty label fills the first column, so the endpoint hint sits in the second column
        // under the endpoint field.
        new Label(area, SWT.NONE);
        endpointHint = new Label(area, SWT.NONE);
        temperature = text(area, "Temperature:", SWT.NONE);

        // Changing the service refills every field from stored values and drops unsaved edits.
        provider.addListener(SWT.Selection, event -> show(providers.get(provider.getSelectionIndex())));
        ProviderSettings current = providers.stream().filter(p -> p.getType() == settings.getConnectionType()).findFirst()
                .orElse(providers.get(0));
        provider.select(providers.indexOf(current));
        show(current);
        return area;
    }

    private static void label(Composite parent, String text, Control control) {
        Label label = new Label(parent, SWT.NONE);
        label.setText(text);
        // The control was created before its label, so moving the label above it puts the label
        // first in the grid's row order, giving a label-then-field row.
        label.moveAbove(control);
        control.setLayoutData(GridDataBuilder.create().grab(true, false).hint(360, SWT.DEFAULT).build());
    }

    private static Text text(Composite parent, String label, int style) {
        Text text = new Text(parent, SWT.BORDER | style);
        label(parent, label, text);
        return text;
    }

    private void show(ProviderSettings shown) {
        apiKey.setText(shown.getApiKey().reveal());
        modelName.setText(nonNull(shown.getModelName()));
        endpoint.setText(nonNull(shown.getEndpoint()));
        endpointHint.setText(shown.requiresEndpoint() ? "The address of your resource" : "Empty for the service's own address");
        temperature.setText(shown.getTemperature() == null ? "" : shown.getTemperature().toString());
        // The hint's text changes length, so the area is laid out again to size it.
        endpointHint.getParent().layout(true);
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }

    @Override
    protected void okPressed() {
        String temperatureText = temperature.getText().trim();
        // Empty means the service's default. For example, "0.2" passes, while "warm" shows the
        // error and returns, leaving the dialog open with its input.
        if (!temperatureText.isEmpty() && !NumberUtils.isCreatable(temperatureText)) {
            MessageDialogs.showError(getShell(), "AI Chat Settings", "The temperature must be a number, such as 0.2.");
            return;
        }
        ProviderSettings chosen = providers.get(provider.getSelectionIndex());
        // Only the key is trimmed here; the model and endpoint setters trim their values
        // themselves.
        chosen.setApiKey(new SecureString(apiKey.getText().trim()));
        chosen.setModelName(modelName.getText());
        chosen.setEndpoint(endpoint.getText());
        chosen.setTemperature(temperatureText.isEmpty() ? null : Double.valueOf(temperatureText));
        settings.setConnectionType(chosen.getType());
        // One save after all setters stores every change together.
        settings.save();
        super.okPressed();
    }
}
