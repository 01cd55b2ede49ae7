/*
 * The start: plays the engine's part, and no more, under Robolectric. It starts the program with
 * the stand-ins running (Host.Start), then reads the file named by -Dcalls: one JSON array a line,
 * ["Class.Method", args...], an engine call or a host event (a static method of Host). Each is
 * called on the main thread (a method that is not static on GetInstance(); a static field is
 * read), then the main looper and the background work are let finish. It prints the line (>), the
 * return value (=), an error (!) and every message the game then received (<).
 */
package com.lanvotec.yummywars;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Start
{
	private static final String[] PACKAGES = { "", ".external", ".notifications", ".http", ".inapp" };

	@Test
	public void run() throws Exception {
		Print(Host.Start(new PlayStore()));
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			try {
				Object[] result = Call(new JSONArray(line));
				if (result.length > 0) {
					System.out.println("= " + result[0]);
				}
			} catch (Exception e) {
				System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
			}
			Print(Host.Settle());
		}
	}

	private static void Print(Iterable<String> messages) {
		for (String message : messages) {
			System.out.println("< " + message);
		}
	}

	/** Gives the return value as the one element of the array, or none for a void method. */
	static Object[] Call(JSONArray call) throws Exception {
		String name = call.getString(0);
		int dot = name.lastIndexOf('.');
		Class<?> type = FindClass(name.substring(0, dot));
		String member = name.substring(dot + 1);
		for (Method method : type.getMethods()) {
			Object[] args = method.getName().equals(member) ? Arguments(method.getParameterTypes(), call) : null;
			if (args != null) {
				Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getMethod("GetInstance").invoke(null);
				Object result = method.invoke(target, args);
				return method.getReturnType() == void.class ? new Object[0] : new Object[] { result };
			}
		}
		if (call.length() == 1) {
			Field field = type.getField(member);
			return new Object[] { field.get(null) };
		}
		throw new NoSuchMethodException(name + " with these arguments");
	}

	private static Class<?> FindClass(String name) throws ClassNotFoundException {
		for (String pkg : PACKAGES) {
			try {
				return Class.forName("com.lanvotec.yummywars" + pkg + "." + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(name);
	}

	/** The call's arguments as the parameter types take them, or null when they do not fit. */
	private static Object[] Arguments(Class<?>[] types, JSONArray call) throws Exception {
		if (types.length != call.length() - 1) {
			return null;
		}
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Object arg = call.get(i + 1);
			if (types[i] == String.class && !(arg instanceof Number) && !(arg instanceof Boolean)) {
				args[i] = arg instanceof JSONObject || arg instanceof JSONArray ? arg.toString() : call.getString(i + 1);
			} else if ((types[i] == int.class || types[i] == long.class) && arg instanceof Number) {
				args[i] = types[i] == int.class ? (Object) ((Number) arg).intValue() : (Object) ((Number) arg).longValue();
			} else if (types[i] == boolean.class && arg instanceof Boolean) {
				args[i] = arg;
			} else {
				return null;
			}
		}
		return args;
	}
}
