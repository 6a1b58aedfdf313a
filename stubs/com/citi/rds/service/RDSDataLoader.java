/*
 * Stand-in for the RDS service (RDS can't be had here): the initializer of the RDS stand-in server's
 * cache.xml fills its regions at start from a JSON data file, the system property rds.data or else the
 * "data-file" parameter (a file, else a class path resource): {"<region path>": [object, ...], ...}.
 * An object names its "class" and gives its fields by name ("NaN" for a missing double); a list
 * holds objects, a map objects by key. Each object is put under its RDSI.
 */
package com.citi.rds.service;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Declarable;
import com.gemstone.gemfire.cache.Region;

public class RDSDataLoader implements Declarable {

	public void init(Properties props) {
		String file = System.getProperty("rds.data", props.getProperty("data-file"));
		try {
			String text;
			if (new File(file).isFile()) {
				text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
			} else {
				InputStream in = RDSDataLoader.class.getClassLoader().getResourceAsStream(file);
				text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JSONObject data = new JSONObject(text);
			for (Iterator<?> paths = data.keys(); paths.hasNext();) {
				String path = (String) paths.next();
				Region region = CacheFactory.getAnyInstance().getRegion(path);
				JSONArray objects = data.getJSONArray(path);
				for (int i = 0; i < objects.length(); i++) {
					Object object = toObject(objects.getJSONObject(i));
					region.put(field(object.getClass(), "RDSI").get(object), object);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load RDS data " + file, e);
		}
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(type.getName() + "." + name);
	}

	private static Object toObject(JSONObject json) throws Exception {
		Object object = Class.forName(json.getString("class")).getDeclaredConstructor().newInstance();
		for (Iterator<?> names = json.keys(); names.hasNext();) {
			String name = (String) names.next();
			if (!name.equals("class")) {
				Field f = field(object.getClass(), name);
				f.set(object, toValue(f.getType(), json.get(name)));
			}
		}
		return object;
	}

	private static Object toValue(Class<?> type, Object json) throws Exception {
		if (type == long.class) {
			return ((Number) json).longValue();
		} else if (type == int.class) {
			return ((Number) json).intValue();
		} else if (type == double.class) {
			return (json instanceof Number) ? ((Number) json).doubleValue() : Double.valueOf((String) json);
		} else if (type == ArrayList.class) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < ((JSONArray) json).length(); i++) {
				list.add(toObject(((JSONArray) json).getJSONObject(i)));
			}
			return list;
		} else if (type == HashMap.class) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<?> keys = ((JSONObject) json).keys(); keys.hasNext();) {
				String key = (String) keys.next();
				map.put(key, toObject(((JSONObject) json).getJSONObject(key)));
			}
			return map;
		}
		return json.toString();
	}

	public void close() {
	}
}
