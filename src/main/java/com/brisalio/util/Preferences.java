/*
 * Builds typed preference accessors: the caller declares an interface, and create returns a
 * dynamic proxy whose handler turns each method call into a read or a write on a SharedPreferences
 * file named after that interface. Void methods store their first argument, methods returning
 * SharedPreferences return the store itself, and the remaining methods read a value of their
 * return type. setContext must run before create, because getPreferences reads the static context.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Preferences {

	/**
	 * Shared by every proxy and null until setContext runs.
	 */
	public static Context context;
	
	public static void setContext(Context context) {
		Preferences.context = context;
	}

	/**
	 * Create an object that reads and writes to Android's shared
	 * preferences by implementing the interface specified by the
	 * parameter class.
	 */
	public static <T> T create(Class<T> preferenceInterface) {
		// Fetched once and captured by the handler, so every call on this proxy uses the same
		// private file.
		final SharedPreferences preferences = getPreferences(preferenceInterface);

		InvocationHandler preferenceInvocationHandler = new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String upperPreferenceDecl = method.getName();
				// Use the method name as the preference name. A bare get() or set() becomes "",
				// and an optional second argument is appended, e.g., get(x, 42) becomes "42".
				// Setters additionally drop their "set" prefix and lowercase the next letter.
				if (upperPreferenceDecl.equals("set") || upperPreferenceDecl.equals("get"))
					upperPreferenceDecl = "";
				// Proxy passes null for methods with no parameters; an empty array keeps the
				// length checks below simple.
				if (args == null)
					args = new Object[0];
				Object value = null;
				// With one argument, it is the value to store for a setter or the default for a
				// getter.
				if (args.length == 1)
					value = args[0];
				else if (args.length == 2) {
					value = args[0];
					// The second argument's string form is appended to the key, so volume(0, 2)
					// reads key volume2 with a default of 0.
					upperPreferenceDecl += args[1];
				}

				Class<?> retType = method.getReturnType();
				if (retType == SharedPreferences.class)
					return preferences;
				else if (retType == Void.class || retType == void.class) {
					// A void method must declare at least one parameter; its first parameter type
					// decides how the value is stored.
					Class<?> setType = method.getParameterTypes()[0];

					String preferenceKey = upperPreferenceDecl;
					// Strips the set prefix and lowercases the next letter, so setVolume gives
					// volume. A name like setup also matches with an empty first group and gives
					// up; names that do not start with set stay unchanged.
					Matcher m = SETTER_PREFIX.matcher(preferenceKey);
					if (m.matches())
						preferenceKey = (m.group(1) == null ? "" : m.group(1).toLowerCase()) + m.group(2);

					// A null value is stored as the type's zero: false, 0, an empty string or an
					// empty set. commit writes synchronously.
					if (Boolean.class.isAssignableFrom(setType) || boolean.class.isAssignableFrom(setType))
						preferences.edit().putBoolean(preferenceKey, (value == null) ? false : (Boolean) value).commit();
					else if (Float.class.isAssignableFrom(setType) || float.class.isAssignableFrom(setType))
						preferences.edit().putFloat(preferenceKey, (value == null) ? 0f : (Float) value).commit();
					else if (Integer.class.isAssignableFrom(setType) || int.class.isAssignableFrom(setType))
						preferences.edit().putInt(preferenceKey, (value == null) ? 0 : (Integer) value).commit();
					else if (Long.class.isAssignableFrom(setType) || long.class.isAssignableFrom(setType))
						preferences.edit().putLong(preferenceKey, (value == null) ? 0L : (Long) value).commit();
					else if (String.class.isAssignableFrom(setType))
						preferences.edit().putString(preferenceKey, (value == null) ? "" : (String) value).commit();
					else if (Set.class.isAssignableFrom(setType) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// String sets are written with apply, which returns before the write
						// reaches disk. On SDKs below Honeycomb, a Set parameter falls through to
						// the later checks.
						preferences.edit().putStringSet(preferenceKey, (value == null) ? Sets.<String>newHashSet() : (Set<String>) value).apply();
					}
					else if (Serializable.class.isAssignableFrom(setType)) {
						// Storing a null string removes the key in SharedPreferences.
						if (value == null)
							preferences.edit().putString(preferenceKey, null).commit();
						else {
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							// Java-serializes the value, then Base64-encodes it with default flags
							// so it can be kept as a string preference.
							new ObjectOutputStream(byteArrayOutputStream).writeObject(value);
							String objectStr = android.util.Base64.encodeToString(byteArrayOutputStream.toByteArray(), 0);
							preferences.edit().putString(preferenceKey, objectStr).commit();
						}
					}  else
						throw new UnsupportedOperationException("This argument type is unsupported for setting preferences: " + setType);
					return null;
				}

				// Getters use the method name as the key without stripping any prefix, so volume()
				// reads the key that setVolume writes. The Set check further down matches Set or
				// any supertype of Set as the return type.
				if (Boolean.class.isAssignableFrom(retType) || boolean.class.isAssignableFrom(retType))
					return preferences.getBoolean(upperPreferenceDecl, (value == null) ? false : (Boolean) value);
				else if (Float.class.isAssignableFrom(retType) || float.class.isAssignableFrom(retType))
					return preferences.getFloat(upperPreferenceDecl, (value == null) ? 0f : (Float) value);
				else if (Long.class.isAssignableFrom(retType) || long.class.isAssignableFrom(retType))
					return preferences.getLong(upperPreferenceDecl, (value == null) ? 0L : (Long) value);
				else if (Integer.class.isAssignableFrom(retType) || int.class.isAssignableFrom(retType))
					return preferences.getInt(upperPreferenceDecl, (value == null) ? 0 : (Integer) value);
				else if (String.class.isAssignableFrom(retType))
					return preferences.getString(upperPreferenceDecl, (value == null) ? "" : (String) value);
				else if (retType.isAssignableFrom(Set.class) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					return preferences.getStringSet(upperPreferenceDecl, (value == null) ? Sets.<String>newHashSet() : (Set<String>) value);
				else if (Serializable.class.isAssignableFrom(retType)) {
					// An absent key returns the passed default, or null if there is none.
					String str = preferences.getString(upperPreferenceDecl, null);
					if (str != null) {
						ObjectInputStream oip = new ObjectInputStream(
							new ByteArrayInputStream(
								android.util.Base64.decode(str, 0)));
						// Decodes with the same default Base64 flags used when writing, then
						// deserializes the object.
						Object obj = oip.readObject();
						return obj;
					}
					else
						return value;
				}

				// Return types outside these cases, such as double, end here.
				throw new UnsupportedOperationException("This return type is unsupported for obtaining preferences: " + retType);
			}
		};
		// The proxy implements only the given interface and is defined through that interface's
		// class loader.
		return preferenceInterface.cast(Proxy.newProxyInstance(preferenceInterface.getClassLoader(),
				new Class[] { preferenceInterface }, preferenceInvocationHandler));
	}

	private static SharedPreferences getPreferences(Class<?> host) {
		// Each interface gets its own private file, named by the interface's canonical name.
		return context.getSharedPreferences(host.getCanonicalName(), Context.MODE_PRIVATE);
	}

	/**
	 * Group 1 is the optional upper-case letter after set; group 2 is the rest of the name.
	 */
	private static final Pattern SETTER_PREFIX = Pattern.compile("^set(\\p{Upper})?(.*)");
}
