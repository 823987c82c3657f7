/*
 * Builds a ConnectionPanel over a copy of the config given to setConfig. On Save, the form is read
 * into a further copy, which becomes the result only when it has a name and the save validator
 * accepts it. The setters belong before open(), because configureShell reads the title and
 * createDialogArea reads the config, the connection id and the profile name. After OK, the caller
 * reads getConfig, getProfileName and isColorReset, and may call applyChanges to store the SSH
 * credentials as a profile. Test Connection connects with yet another copy and closes that
 * connection once its databases are counted.
 */
package app.utils.connman;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.pmw.tinylog.Logger;

import t3.eldanex.gui.profile.CredentialProfile;
import t3.eldanex.gui.profiles.service.manager.ProfileManager;
import t3.eldanex.gui.profiles.service.manager.ProfileManagerHolder;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.widgets.GridDataBuilder;

/**
 * Edits a copy of a connection's config: servers, sign-in, SSL, SSH with its credential profile,
 * and options. Test Connection connects with what the form holds.
 */
public class ConnectionEditor extends Dialog {
    /**
     * CLIENT_ID + 2 keeps the Test button apart from the standard ids; buttonPressed routes it by
     * this id.
     */
    private static final int TEST_ID = IDialogConstants.CLIENT_ID + 2;

    private final ConnectionManager manager;
    private final String initialName;
    private String title = "Connection";
    private List<? extends ConnectionNode> parents = List.of();
    private ConnectionConfig config;
    private UUID connectionId;
    /**
     * Accepts every save until setSaveValidator replaces it.
     */
    private BooleanSupplier saveValidator = () -> true;
    private String initialProfileName;
    /**
     * Stays empty until Save succeeds, and applyChanges saves nothing while it is empty.
     */
    private String profileName = "";
    private boolean colorReset;
    private ConnectionPanel panel;

    public ConnectionEditor(Shell shell, ConnectionManager manager) {
        this(shell, manager, null);
    }

    /**
     * @param name the name a new connection gets, or null to keep the config's
     */
    public ConnectionEditor(Shell shell, ConnectionManager manager, String name) {
        super(shell);
        this.manager = manager;
        this.initialName = name;
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setParents(List<? extends ConnectionNode> parents) {
        this.parents = parents;
    }

    /**
     * The editor works on a copy; the given config is not changed.
     */
    public void setConfig(ConnectionConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("No connection to edit.");
        }
        // Because the editor works on a copy, Cancel leaves the caller's config as it was. A name
        // passed to the constructor replaces the copy's name.
        this.config = new ConnectionConfig(config);
        if (initialName != null) {
            this.config.setName(initialName);
        }
    }

    public void setConnectionId(UUID connectionId) {
        this.connectionId = connectionId;
    }

    public void setSaveValidator(BooleanSupplier saveValidator) {
        this.saveValidator = saveValidator;
    }

    public void setInitialProfileName(String initialProfileName) {
        this.initialProfileName = initialProfileName;
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        final Composite area = (Composite) super.createDialogArea(parent);
        // Without a profile manager, the combo gets no names and every lookup returns null.
        final ProfileManager profiles = ProfileManagerHolder.getProfileManager().orElse(null);
        String profile = initialProfileName;
        // A non-empty initial profile name wins; otherwise the profile stored for this connection
        // id is used, if there is one.
        if (Strings.isNullOrEmpty(profile) && profiles != null && connectionId != null) {
            final CredentialProfile own = profiles.findProfile(connectionId);
            profile = own == null ? null : own.getName();
        }
        // The lookup returns null for an empty name, and the panel then applies no profile.
        panel = new ConnectionPanel(area, config,
                profiles == null ? List.of() : profiles.getProfileNames(),
                name -> profiles == null || Strings.isNullOrEmpty(name) ? null : (CredentialProfile) profiles.findProfileByName(name),
                profile);
        panel.setLayoutData(GridDataBuilder.create().grab(true, true).hint(520, 380).build());
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Test is not the default button, so Enter saves.
        createButton(parent, TEST_ID, "Test Connection", false);
        createButton(parent, IDialogConstants.OK_ID, "Save", true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == TEST_ID) {
            testConnection();
        } else {
            // OK and Cancel go to JFace, which calls okPressed or cancelPressed.
            super.buttonPressed(buttonId);
        }
    }

    /**
     * Connects with the form's values, reports the result and closes the connection again.
     */
    private void testConnection() {
        // The form is read into a copy of its own, so testing leaves config unchanged.
        final ConnectionConfig tested = new ConnectionConfig(config);
        try {
            panel.readInto(tested);
        } catch (Exception e) {
            MessageDialogs.showError(getShell(), "Test Connection", e);
            return;
        }
        final ProgressTrackerDialog progress = manager.createProgressDialog(getShell());
        progress.setConfig(tested);
        final ListenableFuture future = manager.startConnect(tested, ConnectionIntent.TEST_CONNECTION, progress, null);
        // A null future means no connect was started, so there is nothing to wait for.
        if (future == null) {
            return;
        }
        // A blocking open waits until the progress dialog closes. Any result other than OK, such
        // as a cancel, skips the report.
        progress.setBlockOnOpen(true);
        if (progress.open() != Window.OK) {
            return;
        }
        try {
            // The connection's databases are counted and the connection is closed straight away; a
            // null result reports nothing.
            final ActiveConnection connection = (ActiveConnection) future.get();
            if (connection != null) {
                final int databases = connection.getDatabases().size();
                manager.closeConnection(connection);
                MessageDialogs.showInfo(getShell(), "Test Connection",
                        String.format("Connected to %s: %d database(s).", String.join(", ", tested.getHosts()), databases));
            }
        } catch (Exception e) {
            MessageDialogs.showError(getShell(), "Test Connection", e);
        }
    }

    @Override
    protected void okPressed() {
        // Reading into a copy keeps config unchanged when the form has an error.
        final ConnectionConfig edited = new ConnectionConfig(config);
        try {
            panel.readInto(edited);
        } catch (Exception e) {
            MessageDialogs.showError(getShell(), "Invalid Connection", e);
            return;
        }
        // readInto trims the name, so a name made only of spaces is refused here too.
        if (edited.getName().isEmpty()) {
            MessageDialogs.showError(getShell(), "Invalid Connection", "Enter a name.");
            return;
        }
        final ConnectionConfig previous = config;
        // The candidate goes into config before the validator runs, because the validator takes no
        // argument and can only see it through getConfig. If it refuses, the previous config is
        // put back and the dialog stays open.
        config = edited;
        if (!saveValidator.getAsBoolean()) {
            config = previous;
            return;
        }
        // The profile name and colour reset are taken only on a successful save, while the panel's
        // widgets still exist.
        profileName = panel.getProfileName();
        colorReset = panel.isColorReset();
        super.okPressed();
    }

    public ConnectionConfig getConfig() {
        return config;
    }

    /**
     * Saves the SSH credentials of the form as the credential profile named in it.
     */
    public void applyChanges() {
        // Nothing is saved when no profile was named or the saved config does not use an SSH
        // tunnel.
        if (profileName.isEmpty() || !config.usesSshTunnel()) {
            return;
        }
        ProfileManagerHolder.getProfileManager().ifPresent(profiles -> {
            try {
                // An error while saving the profile is only logged, not shown to the user.
                profiles.putProfile(CredentialProfile.fromSshSettings(config.getSsh(), profileName));
            } catch (Exception e) {
                Logger.error(e, "Could not save the credential profile {0}", profileName);
            }
        });
    }

    /**
     * The folders from the connection's parent up to the root.
     */
    public List<ConnectionConfig> getParentPath() {
        final List<ConnectionConfig> folders = new ArrayList<>();
        // Only the parents that are ConnectionConfig instances are passed to resolvePath.
        parents.stream().filter(ConnectionConfig.class::isInstance).map(ConnectionConfig.class::cast).forEach(folders::add);
        try {
            // Wrapped in an ArrayList so the result can be changed. An IllegalStateException from
            // resolvePath gives an empty path.
            return new ArrayList<>(config.resolvePath(folders).stream().map(ConnectionConfig.class::cast).toList());
        } catch (IllegalStateException e) {
            return new ArrayList<>();
        }
    }

    public boolean isColorReset() {
        return colorReset;
    }

    public String getProfileName() {
        return profileName;
    }
}
