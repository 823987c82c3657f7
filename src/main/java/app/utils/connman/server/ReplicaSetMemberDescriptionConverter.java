/*
 * XStream converter for replica set hosts: it reads the shared server description format through
 * the base converter and wraps the resulting endpoint in a host with fresh status; writing uses
 * the base format unchanged.
 */
package app.utils.connman.server;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * ReplicaSet Server Description converter.
 */
public class ReplicaSetMemberDescriptionConverter extends ServerDescriptionConverter {

    protected ReplicaSetMemberDescriptionConverter() {}

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return new ReplicaSetHost((ReplicaSetMember)super.unmarshal(reader, context));
    }

    @Override
    public boolean canConvert(Class clazz) {
        return clazz.equals(ReplicaSetHost.class);
    }
}
