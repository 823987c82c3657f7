/*
 * Checks how ReplicaSetMember parses host and port, its port range check, and how a member is
 * written to and read from XML by an XStream set up by XmlSerializer and XStreamConfig. Bad input
 * is reported in two ways: parse throws ServerDescriptionException, while parsePort and
 * validatePort return null.
 */
package app.utils.connman.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.thoughtworks.xstream.XStream;

import org.junit.jupiter.api.Test;

import t3.utils.XStreamConfig;
import t3.utils.XmlSerializer;

class ReplicaSetMemberTest {

    @Test
    void readsHostAndPortWithTheDefaultPortAndBracketedIpv6() throws Exception {
        final ReplicaSetMember member = ReplicaSetMember.parse("db1:27018");
        assertEquals("db1", member.getHost());
        assertEquals(27018, member.getPort());
        assertEquals(27017, ReplicaSetMember.parse("db1").getPort());
        // getHostAndPort keeps the brackets so the colons inside the IPv6 address are not read as
        // the port separator.
        assertEquals("[::1]:27019", ReplicaSetMember.parse("[::1]:27019").getHostAndPort());
        assertThrows(ServerDescriptionException.class, () -> ReplicaSetMember.parse(""));
    }

    @Test
    void acceptsPortsFromZeroTo65535() {
        assertEquals(0, ReplicaSetMember.parsePort("0"));
        assertEquals(65535, ReplicaSetMember.parsePort("65535"));
        assertNull(ReplicaSetMember.parsePort("65536"));
        assertNull(ReplicaSetMember.parsePort("abc"));
        assertNull(ReplicaSetMember.validatePort(-1));
    }

    @Test
    void isKeptAsXmlAndABadPortKeepsTheDefault() {
        final XStream xStream = XmlSerializer.createXStream();
        XStreamConfig.configure(xStream);
        final String xml = xStream.toXML(new ReplicaSetHost("db2", 27020));
        assertEquals(new ReplicaSetHost("db2", 27020), xStream.fromXML(xml));

        final ReplicaSetMember member = (ReplicaSetMember) xStream.fromXML(
                "<serverDescription><VERSION>1</VERSION><serverHost>db3</serverHost><port>x</port></serverDescription>");
        assertEquals("db3:27017", member.toString());
    }
}
