package com.soldara.raven.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Collectors the JDK lacks.
 */
public final class CollectorsUtils
{
    private CollectorsUtils()
    {
    }

    /**
     * Into a map that keeps the order of the stream; a repeated key keeps its first value. Null values are kept.
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toLinkedMap(Function<? super T, ? extends K> keyMapper,
            Function<? super T, ? extends U> valueMapper)
    {
        return Collector.of(LinkedHashMap::new,
                (map, element) -> map.putIfAbsent(keyMapper.apply(element), valueMapper.apply(element)),
                (left, right) -> {
                    // The left part comes earlier in the stream, so its keys stay first and its
                    // values win.
                    right.forEach(left::putIfAbsent);
                    return left;
                });
    }
}
