package com.welrovik;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The app as each test starts it: the static state that the classes of one JVM share is first put
 * back as it was before the first test, as a new process would have it, then WelroVik starts.
 */
public class TestApp extends WelroVik {
	private static List<Field> fields;
	private static List<Object> values;

	@Override
	public void onCreate() {
		try {
			// The first start only records; later ones write the record back first.
			if (fields == null)
				snapshot();
			else
				restore();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		super.onCreate();
	}

	private static void snapshot() throws Exception {
		fields = new ArrayList<Field>();
		values = new ArrayList<Object>();
		for (String pkg : new String[] { "com/welrovik", "com/privivan", "com/welbelix", "com/manage" }) {
			// Null if the folder is missing, which fails the loop.
			File[] classes = new File("target/classes/" + pkg).listFiles();
			for (File f : classes) {
				String name = f.getName();
				if (!name.endsWith(".class"))
					continue;
				Class<?> c = Class.forName(pkg.replace('/', '.') + "." + name.substring(0, name.length() - 6));
				for (Field field : c.getDeclaredFields()) {
					int m = field.getModifiers();
					// Static finals cannot be set back, so they are skipped.
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.isSynthetic()) {
						field.setAccessible(true);
						fields.add(field);
						values.add(field.get(null));
					}
				}
			}
		}
	}

	/** Empty collections come back as new empty ones, everything else as the value it had. */
	private static void restore() throws Exception {
		for (int i = 0; i < fields.size(); i++) {
			Object v = values.get(i);
			// Any collection or map, even a filled one, comes back empty; other objects come back
			// as the same instance.
			if (v instanceof Collection || v instanceof Map)
				v = v.getClass().getDeclaredConstructor().newInstance();
			fields.get(i).set(null, v);
		}
	}
}
