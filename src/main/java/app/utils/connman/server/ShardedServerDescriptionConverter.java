/*
 * XStream converter for sharded endpoints: the base converter reads the shared format into a plain
 * endpoint, which is then copied into a sharded one by host and port; writing is unchanged.
 */
package app.utils.connman.server;

import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/**
 * Sharded Server Description converter.
 */
public class ShardedServerDescriptionConverter extends ServerDescriptionConverter {

    protected ShardedServerDescriptionConverter() {}

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return new ShardedServerDescription((ReplicaSetMember)super.unmarshal(reader, context));
    }

    @Override
    public boolean canConvert(Class clazz) {
        return clazz.equals(ShardedServerDescription.class);
    }
}
