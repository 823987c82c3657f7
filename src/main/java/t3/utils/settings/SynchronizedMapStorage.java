/*
 * Wraps a plain map so that every read, write and copy runs inside runSynchronized under one
 * private lock. Callers can pass their own action to runSynchronized to make several operations
 * atomic. Java locks are reentrant, so the put and clear calls made inside such an action do not
 * block.
 */
package t3.utils.settings;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.SneakyThrows;

import t3.utils.ThrowingRunnable;
import t3.utils.ThrowingSupplier;

class SynchronizedMapStorage extends SettingsMap {

  private final Object lock = new Object();
  final Map map;

  SynchronizedMapStorage(Map map) {
    this.map = map;
  }

  @Override
  @SneakyThrows
  public void put(String k, String v) {
    runSynchronized((ThrowingSupplier) () -> map.put(k, v));
  }

  @Override
  @SneakyThrows
  public String get(String key) {
    return (String) runSynchronized((ThrowingSupplier) () -> {
      // Missing keys read as an empty string, never as null.
      return (String) map.getOrDefault(key, "");
    });
  }

  @Override
  @SneakyThrows
  public void remove(String key) {
    runSynchronized((ThrowingSupplier) () -> (String) map.remove(key));
  }

  @Override
  @SneakyThrows
  void clear() {
    runSynchronized((ThrowingRunnable) () -> {
      map.clear();
    });
  }

  /**
   * @return current map copy
   */
  @Override
  @SneakyThrows
  @SuppressWarnings("unchecked")
  public Map toMap() {
    return (Map) runSynchronized((ThrowingSupplier) () -> {
      // Copied under the lock, so callers get a snapshot that later puts do not change.
      return Maps.newHashMap(map);
    });
  }

  @Override
  public Object runSynchronized(ThrowingSupplier actionSupplier) throws Throwable {
    synchronized (lock) {
      return actionSupplier.get();
    }
  }

}
