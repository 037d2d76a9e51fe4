// Stand-in for the third-party CMS library: maps (base type, object identifier) to implementing classes.
package iaik.cms;

import iaik.asn1.ObjectID;

import java.util.HashMap;
import java.util.Map;

public class ClassRegistry {
  private final Map<Class<?>, Map<ObjectID, Class<?>>> classes = new HashMap<>();

  public synchronized void register(Class<?> base, ObjectID id, Class<?> impl) {
    if (!base.isAssignableFrom(impl)) {
      throw new IllegalArgumentException(impl.getName() + " is no " + base.getName());
    }
    classes.computeIfAbsent(base, k -> new HashMap<>()).put(id, impl);
  }

  /** A new instance of the class registered for id; InstantiationException if there is none. */
  public Object create(Class<?> base, ObjectID id, boolean useDefault) throws InstantiationException {
    Class<?> impl;
    synchronized (this) {
      Map<ObjectID, Class<?>> m = classes.get(base);
      impl = m == null ? null : m.get(id);
    }
    if (impl == null) {
      throw new InstantiationException("No " + base.getName() + " registered for " + id.getID());
    }
    try {
      return impl.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new InstantiationException("Cannot create " + impl.getName() + ": " + e);
    }
  }
}
