/*
 * Builds the editor's form from a config and keeps the servers part in two places: the server
 * widgets, and clusterBuilder, which readServers fills from those widgets and refresh writes back
 * into them. The selection listeners on the server radios, the deployment combo and the convert
 * box call readServers before the listeners added after them run. readInto checks the servers
 * first and then writes the name, the servers from clusterBuilder, sign-in, SSL, SSH and options
 * into the config it is given. The sign-in and trust combos list their enum's values in
 * declaration order, so an ordinal selects an item and values()[index] maps the item back.
 */
package app.utils.connman;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import app.utils.connman.server.ReplicaSetMember;
import app.utils.connman.server.ServerDescriptionException;
import t3.eldanex.gui.profile.CredentialProfile;
import t3.eldanex.gui.profile.SshProfileAdapter;
import t3.utils.security.secret.SecureString;
import t3.utils.ssh.SshCredentialContainer;
import t3.utils.widgets.GridDataBuilder;
import t3.utils.widgets.LayoutBuilder;

/**
 * The form of the connection editor, one tab each for the servers, sign-in, SSL, SSH and options.
 * The servers part is kept in the cluster builder, which converting a seed list replaces.
 */
class ConnectionPanel extends Composite {
    /** The config being edited. */
    final ConnectionConfig settings;
    /** The servers part of the config being edited. */
    ConnectionConfig clusterBuilder;

    private Text nameText;
    private Button standardRadio;
    private Button srvRadio;
    private Text membersText;
    private Text srvText;
    private Combo typeCombo;
    private Text replicaSetText;
    /**
     * Not private, so code in the package can read it. It is enabled only while the SRV kind is
     * chosen.
     */
    final Button convertCheck;

    private Combo authCombo;
    private Text userText;
    private Text passwordText;
    private Button savePasswordCheck;
    private Text awsSessionTokenText;
    private Text databaseText;

    private Button sslCheck;
    private Combo caSourceCombo;
    private Text caFileText;
    private Button invalidHostnamesCheck;
    private Button certificateCheck;
    private Text certificateText;
    private Text certificatePasswordText;

    private Button sshCheck;
    private Combo profileCombo;
    private Text sshHostText;
    private Text sshPortText;
    private Text sshUserText;
    private Combo sshAuthCombo;
    private Text sshPasswordText;
    private Text keyFileText;
    private Button keyPasswordCheck;
    private Text keyPasswordText;

    private Button readOnlyCheck;
    private Button colorResetCheck;
    /**
     * The tree colour as "r,g,b" text, or null when none is set.
     */
    private String color;
    /** Whether the members field holds lines that could not be read into the cluster builder. */
    boolean membersUnread;

    ConnectionPanel(Composite parent, ConnectionConfig settings, List<String> profileNames,
                    java.util.function.Function<String, CredentialProfile> profiles, String profileName) {
        super(parent, SWT.NONE);
        this.settings = settings;
        // The servers changed on the form reach a config only through copyServers in readInto.
        this.clusterBuilder = new ConnectionConfig(settings);
        this.color = settings.getAppearance().getColor();
        setLayout(LayoutBuilder.create().margins(0, 0, 0, 0).build());

        final Composite top = grid(this);
        top.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Each text helper adds a label and a field to a two-column grid.
        nameText = text(top, "Name:", settings.getName(), SWT.NONE);

        final CTabFolder tabs = new CTabFolder(this, SWT.BORDER);
        tabs.setLayoutData(GridDataBuilder.create().grab(true, true).build());

        final Composite server = tab(tabs, "Server");
        new Label(server, SWT.NONE).setText("Servers:");
        final Composite kinds = new Composite(server, SWT.NONE);
        kinds.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        standardRadio = new Button(kinds, SWT.RADIO);
        standardRadio.setText("Host and port");
        srvRadio = new Button(kinds, SWT.RADIO);
        srvRadio.setText("DNS seed list (SRV)");
        // Both radios share these listeners, because choosing one clears the other.
        for (Button radio : new Button[] { standardRadio, srvRadio }) {
            // Added before the RefreshListener. SWT calls listeners in the order they were added,
            // so the form is read into clusterBuilder before that listener runs.
            radio.addListener(SWT.Selection, event -> readServers());
            radio.addSelectionListener(new RefreshListener(this));
        }
        // Left empty here. refresh at the end of the constructor fills it from clusterBuilder, and
        // does the same for the seed list and replica set fields.
        membersText = text(server, "Members (host:port, one a line):", "", SWT.MULTI | SWT.V_SCROLL);
        ((org.eclipse.swt.layout.GridData) membersText.getLayoutData()).heightHint = 60;
        srvText = text(server, "Seed list name:", "", SWT.NONE);
        new Label(server, SWT.NONE).setText("Deployment:");
        typeCombo = new Combo(server, SWT.READ_ONLY);
        // Three items, matching the index cap that refresh applies.
        typeCombo.setItems("Standalone", "Replica set", "Sharded cluster");
        typeCombo.addListener(SWT.Selection, event -> readServers());
        typeCombo.addSelectionListener(new RefreshListener(this));
        replicaSetText = text(server, "Replica set name:", "", SWT.NONE);
        new Label(server, SWT.NONE);
        convertCheck = new Button(server, SWT.CHECK);
        convertCheck.setText("Convert the seed list to its members");
        convertCheck.addListener(SWT.Selection, event -> readServers());
        // The same order as for the radios: readServers runs before ConvertUriListener.
        convertCheck.addSelectionListener(new ConvertUriListener(this));

        final Composite auth = tab(tabs, "Authentication");
        new Label(auth, SWT.NONE).setText("Mechanism:");
        authCombo = new Combo(auth, SWT.READ_ONLY);
        // The items follow AuthMechanism's declaration order, so the config's ordinal is the combo
        // index; readInto maps the index back through values().
        authCombo.setItems(Arrays.stream(AuthMechanism.values()).map(AuthMechanism::getTitle).toArray(String[]::new));
        authCombo.select(settings.getAuthMode().ordinal());
        userText = text(auth, "User name:", settings.getUsername(), SWT.NONE);
        passwordText = text(auth, "Password:", settings.getPassword(), SWT.PASSWORD);
        new Label(auth, SWT.NONE);
        // The box's state is passed to setPassword together with the password.
        savePasswordCheck = check(auth, "Save the password", settings.isPasswordStored());
        awsSessionTokenText = text(auth, "AWS session token:", settings.getAwsSessionToken(), SWT.PASSWORD);
        databaseText = text(auth, "Database:", settings.getDatabase(), SWT.NONE);

        final Composite ssl = tab(tabs, "SSL");
        new Label(ssl, SWT.NONE);
        sslCheck = check(ssl, "Use SSL/TLS", settings.isSslEnabled());
        new Label(ssl, SWT.NONE).setText("Trust:");
        caSourceCombo = new Combo(ssl, SWT.READ_ONLY);
        caSourceCombo.setItems(Arrays.stream(CaSource.values()).map(CaSource::getTitle).toArray(String[]::new));
        caSourceCombo.select(settings.getCaSource().ordinal());
        caFileText = fileText(ssl, "CA file (PEM):", settings.getCaFile());
        new Label(ssl, SWT.NONE);
        invalidHostnamesCheck = check(ssl, "Allow invalid host names", settings.allowsInvalidHostnames());
        new Label(ssl, SWT.NONE);
        certificateCheck = check(ssl, "Use a client certificate", settings.usesClientCertificate());
        certificateText = fileText(ssl, "Certificate (PKCS#12):", settings.getClientCertificate());
        certificatePasswordText = text(ssl, "Certificate password:", settings.getPrivateKeyPassword(), SWT.PASSWORD);

        final Composite ssh = tab(tabs, "SSH");
        new Label(ssh, SWT.NONE);
        sshCheck = check(ssh, "Connect through an SSH tunnel", settings.getSsh().isEnabled());
        new Label(ssh, SWT.NONE).setText("Credential profile:");
        // DROP_DOWN rather than READ_ONLY, so a new profile name can be typed; getProfileName
        // returns whatever the text holds.
        profileCombo = new Combo(ssh, SWT.DROP_DOWN);
        profileCombo.setItems(profileNames.toArray(new String[0]));
        profileCombo.setText(profileName == null ? "" : profileName);
        profileCombo.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        // Picking a name fills the SSH fields from that profile. A name with no profile leaves the
        // fields as they are.
        profileCombo.addListener(SWT.Selection, event -> applyProfile(profiles.apply(profileCombo.getText())));
        sshHostText = text(ssh, "SSH host:", settings.getSsh().getServerDescription().getHost(), SWT.NONE);
        sshPortText = text(ssh, "SSH port:", Integer.toString(settings.getSsh().getServerDescription().getPort()), SWT.NONE);
        sshUserText = text(ssh, "SSH user:", settings.getSsh().getUsername(), SWT.NONE);
        new Label(ssh, SWT.NONE).setText("Sign in with:");
        sshAuthCombo = new Combo(ssh, SWT.READ_ONLY);
        sshAuthCombo.setItems("Password", "Private key");
        sshAuthCombo.select(settings.getSsh().getAuthMode().ordinal());
        // reveal() gives the stored secret as plain text for the password field.
        sshPasswordText = text(ssh, "SSH password:", settings.getSsh().getSshPassword().reveal(), SWT.PASSWORD);
        keyFileText = fileText(ssh, "Private key:", settings.getSsh().getPrivateKeyPath());
        new Label(ssh, SWT.NONE);
        keyPasswordCheck = check(ssh, "The private key has a passphrase", settings.getSsh().isUsePrivateKeyPassword());
        keyPasswordText = text(ssh, "Passphrase:", settings.getSsh().getPrivateKeyPassword().reveal(), SWT.PASSWORD);
        // Applied only after every SSH field exists, so a profile that is found replaces the
        // config's own SSH values when the form opens.
        final CredentialProfile own = profiles.apply(profileName);
        if (own != null) {
            applyProfile(own);
        }

        final Composite options = tab(tabs, "Options");
        new Label(options, SWT.NONE);
        readOnlyCheck = check(options, "Read-only", settings.isReadOnly());
        new Label(options, SWT.NONE).setText("Colour in the tree:");
        final Composite colors = new Composite(options, SWT.NONE);
        colors.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        final Button choose = new Button(colors, SWT.PUSH);
        choose.setText("Choose...");
        choose.addListener(SWT.Selection, event -> chooseColor());
        colorResetCheck = check(colors, "No colour", false);
        // No colour can be ticked only while a colour is set; chooseColor enables it once one is
        // picked.
        colorResetCheck.setEnabled(color != null);

        tabs.setSelection(0);
        // Fills the server fields from clusterBuilder and sets which of them are enabled.
        refresh();
    }

    private static Composite grid(Composite parent) {
        final Composite composite = new Composite(parent, SWT.NONE);
        // Two columns: a label on the left and a field on the right.
        composite.setLayout(LayoutBuilder.create().numColumns(2).margins(8, 8, 8, 8).build());
        return composite;
    }

    private static Composite tab(CTabFolder tabs, String title) {
        final CTabItem item = new CTabItem(tabs, SWT.NONE);
        item.setText(title);
        // The tab's composite is created on the folder and then set as the item's control.
        final Composite composite = grid(tabs);
        item.setControl(composite);
        return composite;
    }

    private static Text text(Composite parent, String label, String value, int style) {
        new Label(parent, SWT.NONE).setText(label);
        final Text text = new Text(parent, SWT.BORDER | style);
        text.setText(value);
        // The field grabs spare width, and the 300 hint sets its preferred width.
        text.setLayoutData(GridDataBuilder.create().grab(true, false).hint(300, SWT.DEFAULT).build());
        return text;
    }

    private static Button check(Composite parent, String label, boolean value) {
        final Button check = new Button(parent, SWT.CHECK);
        check.setText(label);
        check.setSelection(value);
        return check;
    }

    private Text fileText(Composite parent, String label, String value) {
        new Label(parent, SWT.NONE).setText(label);
        final Composite row = new Composite(parent, SWT.NONE);
        row.setLayout(LayoutBuilder.create().numColumns(2).margins(0, 0, 0, 0).build());
        row.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        final Text text = new Text(row, SWT.BORDER);
        text.setText(value);
        text.setLayoutData(GridDataBuilder.create().grab(true, false).build());
        final Button browse = new Button(row, SWT.PUSH);
        browse.setText("Browse...");
        browse.addListener(SWT.Selection, event -> {
            // FileDialog.open returns null on cancel, which keeps the old path.
            final String file = new FileDialog(getShell(), SWT.OPEN).open();
            if (file != null) {
                text.setText(file);
            }
        });
        return text;
    }

    private void chooseColor() {
        final ColorDialog dialog = new ColorDialog(getShell());
        final RGB rgb = dialog.open();
        if (rgb != null) {
            // Example: red 255, green 128 and blue 0 are stored as "255,128,0".
            color = rgb.red + "," + rgb.green + "," + rgb.blue;
            // A newly chosen colour unticks No colour, so the colour is kept.
            colorResetCheck.setSelection(false);
            colorResetCheck.setEnabled(true);
        }
    }

    private void applyProfile(CredentialProfile profile) {
        // A null profile, as for an unknown name, changes nothing.
        if (profile == null) {
            return;
        }
        sshHostText.setText(profile.getServerDescription().getHost());
        sshPortText.setText(Integer.toString(profile.getServerDescription().getPort()));
        sshUserText.setText(profile.getUsername());
        sshAuthCombo.select(profile.getAuthMode().ordinal());
        sshPasswordText.setText(profile.getSshPassword().reveal());
        keyFileText.setText(profile.getPrivateKeyPath());
        keyPasswordCheck.setSelection(profile.isUsePrivateKeyPassword());
        keyPasswordText.setText(profile.getPrivateKeyPassword().reveal());
    }

    /**
     * Takes the servers part of the form into the cluster builder, as far as it can be read.
     */
    private void readServers() {
        // The radio decides the kind. With SRV chosen, the type is DNS_SEEDLIST whatever the combo
        // shows.
        clusterBuilder.setConnectionType(srvRadio.getSelection() ? ConnectionType.SRV : ConnectionType.STANDARD);
        clusterBuilder.setSrvHost(srvText.getText().trim());
        clusterBuilder.setReplicaSetName(replicaSetText.getText().trim());
        // Math.max turns a missing combo selection (-1) into index 0, the first ReplicaSetType.
        clusterBuilder.setReplicaSetType(srvRadio.getSelection() ? ReplicaSetType.DNS_SEEDLIST
                : ReplicaSetType.values()[Math.max(0, typeCombo.getSelectionIndex())]);
        try {
            // When a line cannot be read, the builder keeps its old members and membersUnread is
            // set, so refresh does not overwrite what was typed.
            clusterBuilder.setReplicaSetMembers(parseMembers());
            membersUnread = false;
        } catch (ServerDescriptionException e) {
            // Kept as they were until the members can be read.
            membersUnread = true;
        }
    }

    private ReplicaSetMember[] parseMembers() throws ServerDescriptionException {
        final List<ReplicaSetMember> members = new ArrayList<>();
        // \R matches any line break, \r\n included. Blank lines are skipped and the rest are
        // trimmed, so "a:1\n\n b:2 " gives the two lines "a:1" and "b:2" to parse.
        for (String line : membersText.getText().split("\\R")) {
            if (!line.isBlank()) {
                members.add(ReplicaSetMember.parse(line.trim()));
            }
        }
        // An empty field gives an empty array, which readInto refuses for the host-and-port kind.
        return members.toArray(new ReplicaSetMember[0]);
    }

    /**
     * Shows the cluster builder's servers and enables the fields that its kind uses.
     */
    void refresh() {
        final boolean srv = clusterBuilder.getConnectionType() == ConnectionType.SRV;
        standardRadio.setSelection(!srv);
        srvRadio.setSelection(srv);
        // Skipped while membersUnread is set, so text that could not be read stays there for the
        // user to correct.
        if (!membersUnread) {
            membersText.setText(String.join("\n", clusterBuilder.getReplicaSetMembers().stream().map(ReplicaSetMember::getHostAndPort).toList()));
        }
        srvText.setText(clusterBuilder.getSrvHost());
        replicaSetText.setText(clusterBuilder.getReplicaSetName());
        // -1 clears the combo for SRV. Other types are capped at index 2, the last of the three
        // items, so an ordinal of 3 shows as 2.
        typeCombo.select(srv ? -1 : Math.min(2, clusterBuilder.getReplicaSetType().ordinal()));
        membersText.setEnabled(!srv);
        typeCombo.setEnabled(!srv);
        srvText.setEnabled(srv);
        // The replica set name is enabled only for the host-and-port kind with Replica set chosen.
        replicaSetText.setEnabled(!srv && clusterBuilder.getReplicaSetType() == ReplicaSetType.REPLICA_SET);
        convertCheck.setEnabled(srv);
        // Leaving SRV unticks the convert box, so it never stays ticked while disabled.
        if (!srv) {
            convertCheck.setSelection(false);
        }
    }

    /**
     * Writes the form into the config.
     *
     * @throws ServerDescriptionException when a member or port cannot be read
     */
    void readInto(ConnectionConfig config) throws ServerDescriptionException {
        readServers();
        // readServers swallows member errors, so for host and port the members are parsed again
        // here to let the error reach the caller. An empty member list is refused.
        if (!srvRadio.getSelection()) {
            clusterBuilder.setReplicaSetMembers(parseMembers());
            if (clusterBuilder.getReplicaSetMembers().isEmpty()) {
                throw new ServerDescriptionException("Enter at least one member.");
            }
        } else if (clusterBuilder.getSrvHost().isEmpty()) {
            throw new ServerDescriptionException("Enter the seed list name.");
        }
        // The server checks run before this line, so a bad member or a missing seed list leaves
        // config untouched.
        config.setName(nameText.getText().trim());
        // The servers come from clusterBuilder, not straight from the widgets.
        config.copyServers(clusterBuilder);

        config.setAuthMode(AuthMechanism.values()[authCombo.getSelectionIndex()]);
        config.setUsername(userText.getText().trim());
        // The second argument is the state of the save box.
        config.setPassword(passwordText.getText(), savePasswordCheck.getSelection());
        config.setAwsSessionToken(awsSessionTokenText.getText());
        config.setDatabase(databaseText.getText().trim());

        config.setSslEnabled(sslCheck.getSelection());
        config.setCaSource(CaSource.values()[caSourceCombo.getSelectionIndex()]);
        config.setCaFile(caFileText.getText().trim());
        config.setAllowInvalidHostnames(invalidHostnamesCheck.getSelection());
        config.setClientCertificateUsed(certificateCheck.getSelection());
        config.setClientCertificate(certificateText.getText().trim());
        config.setPrivateKeyPassword(certificatePasswordText.getText(), true);

        // parsePort gives null for text it cannot read. The fields above are already written into
        // config by then, which is why the editor passes copies.
        final Integer port = ReplicaSetMember.parsePort(sshPortText.getText().trim());
        if (port == null) {
            throw new ServerDescriptionException("Invalid SSH port: " + sshPortText.getText());
        }
        config.getSsh().setEnabled(sshCheck.getSelection());
        // The adapter is built over config.getSsh(), and the remaining SSH fields are written
        // through it.
        final SshProfileAdapter ssh = new SshProfileAdapter(config.getSsh());
        ssh.setServerDescription(new ReplicaSetMember(sshHostText.getText().trim(), port));
        ssh.setUsername(sshUserText.getText().trim());
        // The combo's index is mapped to AUTH_MODE by position.
        ssh.setAuthMode(SshCredentialContainer.AUTH_MODE.values()[sshAuthCombo.getSelectionIndex()]);
        ssh.setSshPassword(new SecureString(sshPasswordText.getText()));
        ssh.setPrivateKeyPath(keyFileText.getText().trim());
        ssh.setUsePrivateKeyPassword(keyPasswordCheck.getSelection());
        ssh.setPrivateKeyPassword(new SecureString(keyPasswordText.getText()));

        config.setReadOnly(readOnlyCheck.getSelection());
        // With No colour ticked, null is written; otherwise the chosen colour, or the config's own
        // if none was chosen.
        config.getAppearance().setColor(colorResetCheck.getSelection() ? null : color);
    }

    String getProfileName() {
        // Trimmed text; an empty result means no profile, and the editor then saves none.
        return profileCombo.getText().trim();
    }

    boolean isColorReset() {
        return colorResetCheck.getSelection();
    }
}
