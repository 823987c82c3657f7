/*
 * Stream collector that parses host or host:port strings into server endpoints and collects them
 * into a list.
 */
package app.utils.connman.server;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.pmw.tinylog.Logger;

public final class ServerDescriptionCollector implements Collector<String, List<ReplicaSetMember>, List<ReplicaSetMember>> {

    ServerDescriptionCollector() {
    }

    @Override
    public Supplier<List<ReplicaSetMember>> supplier() {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<ReplicaSetMember>, String> accumulator() {
        return (list, host) -> {
            try {
                // Strings that fail to parse are logged at debug level and skipped, so the result
                // can be shorter than the input; for example, a null string yields no member.
                list.add(new ReplicaSetMember(host));
            } catch (Exception e) {
                Logger.debug(e);
            }
        };
    }

    @Override
    public BinaryOperator<List<ReplicaSetMember>> combiner() {
        // Partial lists are merged into a new list, with the left list's members first.
        return (list, toCombine) -> Stream.concat(list.stream(), toCombine.stream()).collect(Collectors.toList());
    }

    @Override
    public Function<List<ReplicaSetMember>, List<ReplicaSetMember>> finisher() {
        return list -> list;
    }

    @Override
    public Set<Characteristics> characteristics() {
        return EnumSet.of(Characteristics.CONCURRENT);
    }

}
