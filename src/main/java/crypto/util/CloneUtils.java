/*
 * Two static helpers. The first makes a deep copy by writing an object to an in-memory
 * serialization stream and reading it back. The second maps a string to the entry at the same
 * index in a parallel array.
 */
package crypto.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class CloneUtils {
  // Deep copy through Java serialization; returns null on I/O or class errors.
  public static Object deepCopy(Object obj) {
    if (obj == null) return null;
    ByteArrayOutputStream baos = null;
    ObjectOutputStream oos = null;
    ByteArrayInputStream bais = null;
    ObjectInputStream ois = null;
    Object copy;
    try {
      baos = new ByteArrayOutputStream();
      oos = new ObjectOutputStream(baos);
      oos.writeObject(obj);
      oos.flush();
      bais = new ByteArrayInputStream(baos.toByteArray());
      ois = new ObjectInputStream(bais);
      copy = ois.readObject();
    } catch (Throwable e) {
      try {
        if (oos != null) oos.close();
        if (ois != null) ois.close();
      } catch (IOException closeError) {
        return null;
      }
      // NotSerializableException is an IOException, so a non-serializable object also yields null;
      // runtime exceptions and errors are rethrown after the streams are closed.
      if (e instanceof IOException || e instanceof ClassNotFoundException) {
        return null;
      }
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      throw (Error) e;
    }
    try {
      oos.close();
      ois.close();
      return copy;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Returns array2 at the index of the first array1 entry equal to str, with null matching null.
   * Only the first min(lengths) entries are searched, so lookup("b", {"a","b"}, {"1"}) returns
   * null. No match also gives null.
   */
  public static String lookup(String str, String[] array1, String[] array2) {

    java.util.Objects.requireNonNull(array1);
    java.util.Objects.requireNonNull(array2);

    int alen = Math.min(array1.length, array2.length);

    for (int i = 0; i < alen; i++) {
      String eqstr1 = array1[i];
      if (str == null && eqstr1 == null ? true : str == null ? false : str.equals(eqstr1)) {
        return array2[i];
      }
    }

    return null;
  }
}
