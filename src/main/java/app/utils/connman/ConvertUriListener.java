/*
 * Turns a connection configured by URI into the standard form with an explicit member list when
 * the convert checkbox is ticked. It copies the panel settings, fills the copy from the form and
 * connects through the panel's cluster builder. On success it builds a new configuration from the
 * copy with replica set and standard connection types and one member per discovered host, then
 * refreshes the panel. Unticking only refreshes the panel.
 */
package app.utils.connman;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.connman.server.ReplicaSetHost;
import app.utils.connman.server.ReplicaSetMember;
import app.utils.connman.server.ServerDescriptionException;
import t3.utils.gui.dialogs.MessageDialogs;

class ConvertUriListener extends SelectionAdapter {

  final ConnectionPanel panel;

    ConvertUriListener(ConnectionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!panel.convertCheck.getSelection()) {
            panel.refresh();
            return;
        }

        // Connects with what the form holds, not the config as the editor opened it.
        final ConnectionConfig form = new ConnectionConfig(panel.settings);
        try {
            // A form that cannot be read unticks the box and shows the error instead of
            // connecting.
            panel.readInto(form);
        } catch (ServerDescriptionException ex) {
            panel.convertCheck.setSelection(false);
            MessageDialogs.showError(panel.getShell(), "Convert the Seed List", ex);
            return;
        }
        panel.clusterBuilder.connect(panel.getShell(), form, (result) -> {
            // The checkbox ends up ticked only when discovery succeeded.
            panel.convertCheck.setSelection(result.isSuccess());
            if (result.isSuccess()) {

                final List<ReplicaSetHost> hosts = result.getDiscoveryResult().getHosts();
                final boolean noReplSet = Strings.isNullOrEmpty(result.getDiscoveryResult().getReplicaSetName());
                final boolean loadBalanced = result.getDiscoveryResult().isLoadBalanced();
                final boolean noHosts = hosts.isEmpty();

                // A load-balanced result with no replica set name and no hosts leaves nothing to
                // list as members, so conversion is refused and the checkbox disabled.
                if (loadBalanced && noReplSet && noHosts) {
                    MessageDialogs.showInfo(panel.getShell(), "Serverless Connection", "This URI is a serverless connection (load balanced) and cannot currently be converted into standard format.");
                    panel.convertCheck.setSelection(false);
                    panel.convertCheck.setEnabled(false);
                    return;
                }

                // build new model for use in GUI
                panel.clusterBuilder = new ConnectionConfig(form);
                panel.clusterBuilder.setReplicaSetType(ReplicaSetType.REPLICA_SET);
                panel.clusterBuilder.setConnectionType(ConnectionType.STANDARD);

                // set all hosts & ports
                final List<ReplicaSetMember> members = new ArrayList<ReplicaSetMember>();
                // Only host and port carry over, so each member gets default empty tags.
                for (ReplicaSetHost host : hosts) {
                    final ReplicaSetMember member = new ReplicaSetMember(host.getHost(), host.getPort());
                    members.add(member);
                }

                final ReplicaSetMember[] replicaSetMembers = new ReplicaSetMember[members.size()];
                members.toArray(replicaSetMembers);
                panel.clusterBuilder.setReplicaSetMembers(replicaSetMembers);
                panel.membersUnread = false;

                // refresh GUI
                panel.refresh();
            }
        });
    }
}
