/*
 * Declares a closeable key-value map. Work on a single key runs through a callback that receives a
 * SharedMapContext. The map also offers iteration, emptiness and size queries, and a factory for
 * new value instances.
 */
package com.microchip.mplab.ipc.spi;

import java.io.Closeable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public interface SharedMap<K, V> extends Closeable {

    <R> R evaluate(K key, Function<SharedMapContext<K, V>, R> evaluator, R defaultInsertedValue);

    void update(K key, Consumer<SharedMapContext<K, V>> updater);

    void forEach(BiConsumer<? super K, ? super V> action);

    V newValueInstance();

    boolean isClosed();

    boolean isEmpty();

    int size();

}
