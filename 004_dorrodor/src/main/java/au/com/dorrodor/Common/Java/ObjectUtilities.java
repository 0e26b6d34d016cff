package au.com.dorrodor.Common.Java;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection and copy helpers.
 */
public final class ObjectUtilities {

	private ObjectUtilities() {
	}

	/** A full copy of a Serializable object graph (through Java serialisation); null gives null. */
	@SuppressWarnings("unchecked")
	public static <T> T deepClone(T theObject) {
		if (theObject == null)
			return null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The stream is closed before the bytes are read, which flushes its buffered object
			// data into bos.
			try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(theObject);
			}
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
				return (T) ois.readObject();
			}
		} catch (Exception e) {
			// Any failure, such as a member of the graph that is not Serializable, is rethrown
			// unchecked.
			throw new IllegalStateException("Unable to clone " + theObject.getClass().getName() + ": " + e.getMessage(), e);
		}
	}

	/** The constant of the enum class with the given name; a null name gives null. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Enum<?> createEnumInstance(Class<?> theEnumClass, String theName) {
		if (theName == null)
			return null;
		// Case sensitive and untrimmed; an unknown name, or a class that is not an enum, throws
		// IllegalArgumentException.
		return Enum.valueOf((Class<? extends Enum>) theEnumClass, theName);
	}

	/** The fields declared by the class and by each of its super classes (all access levels). */
	public static Iterable<Field> getInheritedPrivateFields(Class<?> theClass) {
		List<Field> result = new ArrayList<Field>();
		// Stops before Object, so its fields never appear; subclass fields come first, and a null
		// class gives an empty list.
		for (Class<?> c = theClass; c != null && c != Object.class; c = c.getSuperclass())
			result.addAll(Arrays.asList(c.getDeclaredFields()));
		return result;
	}
}
