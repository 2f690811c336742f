/*
 * Null-safe helpers: a reflective dump of an object's fields to standard error, equality that
 * tolerates nulls and compares arrays by content, and fallbacks that choose between a value, a
 * supplied value or a mapped value depending on whether the input is null. The variants without
 * Nullable in their name pass the value they return through checkNotNull, so they throw
 * NullPointerException rather than return null.
 */
package com.brisalio.util;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.util.Arrays;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ObjectUtils {

	// this function is super nice for debugging because it prints out all of the
	// members of a class/interface (including private) _and_ all its superclasses.

	public static void dump(String tag, Object o) {
		// Starts from the runtime class, so the fields of the concrete subclass are listed, not
		// only those of the static type.
		Class<?> _c = o.getClass();

		System.err.printf("=== %s ===\n", tag);

		if (_c.isInterface()) {
			System.err.printf("+ interface %s\n", _c.getCanonicalName());

		} else if (_c.isAnnotation()) {
			System.err.printf("+ annotation %s\n", _c.getCanonicalName());

		} else if (_c.isEnum()) {
			System.err.printf("+ enum %s\n", _c.getCanonicalName());

		} else if (_c.isPrimitive()) {
			System.err.printf("+ primitive %s\n", _c.getCanonicalName());

		} else {
			System.err.printf("+ class %s\n", _c.getCanonicalName());
		}

		if (_c.getSuperclass() != Object.class)
			System.err.printf("+    extends %s\n", _c.getSuperclass().getSimpleName());

		if (_c.getInterfaces().length != 0)
			System.err.printf("+    implements %s\n",
					Lists.transform(
							ImmutableList.copyOf(_c.getInterfaces()),
							new Function<Class, Object>() {

								@Override
								public String apply(Class iface) {
									return iface.getSimpleName();
								}
							}));

		// Walks up the superclass chain, printing the fields declared at each level, and stops
		// before reaching Object.
		while (_c != Object.class) {
			System.err.printf("-- declared in: %s --\n", _c);
			for (Field f : _c.getDeclaredFields()) {
				String type = null;
				// A plain Class means a non-generic type, shown by its simple name; parameterized
				// or type-variable fields print their full generic form, such as
				// java.util.List<java.lang.String>.
				if (f.getGenericType() instanceof Class)
					type = f.getType().getSimpleName();
				else
					type = f.getGenericType().toString();

				try {
					// Lifts access checks so private fields can be read; if reading still fails,
					// the value prints as ???.
					f.setAccessible(true);
					Object v = f.get(o);
					// A null value prints its type as (null) and shows no value text.
					System.err.printf("-  (%s)%s = (%s)%s\n", type, f.getName(), (v == null) ? "null" : v.getClass().getSimpleName(), (v == null) ? "" : v);
				}

				catch (IllegalAccessException ex) {
					System.err.printf("-  (%s)%s = ???\n", type, f.getName());
				}
			}

			_c = _c.getSuperclass();
		}

		System.err.printf("===\n");
	}

	public static <P, C extends P> boolean isEqual(C subObject, P superObject) {
		boolean ret = true;

		// The same reference, including both being null, counts as equal; a null subObject with a
		// non-null superObject does not. Arrays are wrapped so Arrays.deepEquals compares them by
		// content, nested and primitive arrays included, so two separate int[]{1, 2} arrays are
		// equal. Other objects use subObject.equals.
		if (subObject != superObject) {
			if (subObject == null)
				ret = false;

			else if (subObject.getClass().isArray())
				ret = Arrays.deepEquals(new Object[] { subObject }, new Object[] { superObject });

			else
				ret = subObject.equals(superObject);
		}

		return ret;
	}

	// this set of functions ensures that primitives get converted properly.

	public static boolean isEqual(boolean b1, boolean b2) { return b1 == b2; }
	/**
	 * For primitive arguments these overloads are chosen over the generic version, so values are
	 * compared with == and are not boxed; for float and double this makes NaN unequal to itself
	 * and 0.0 equal to -0.0.
	 */
	public static boolean isEqual(int i1, int i2) { return i1 == i2; }
	public static boolean isEqual(long i1, long i2) { return i1 == i2; }
	public static boolean isEqual(float f1, float f2) { return f1 == f2; }
	public static boolean isEqual(double f1, double f2) { return f1 == f2; }

	/**
	 * The fallback is checked only when value is null, so a null fallback throws
	 * NullPointerException only at that point.
	 */
	public static <T> T ifNotNullElse(T value, T nullValue) {
		return value == null ? checkNotNull(nullValue) : value;
	}

	/**
	 * Works like ifNotNullElse but returns null when both arguments are null.
	 */
	public static <T> T ifNotNullElseNullable(T value, T nullValue) {
		return value != null ? value : nullValue;
	}

	/**
	 * The supplier runs only when value is null, and its result must not be null.
	 */
	public static <T> T ifNotNullElse(T value, Supplier<T> nullValueSupplier) {
		return value == null ? checkNotNull(nullValueSupplier.get()) : value;
	}

	public static <T> T ifNotNullElseNullable(T value, Supplier<T> nullValueSupplier) {
		return value == null ? nullValueSupplier.get() : value;
	}

	/**
	 * The function is not called for null input, and the result is then null.
	 */
	public static <F,T> T ifNotNull(F from, Function<F,T> notNullValueFunction) {
		return from == null ? null : notNullValueFunction.apply(from);
	}

	/**
	 * Both branches must give a non-null result: a null fallback or a null mapped result throws
	 * NullPointerException.
	 */
	public static <F,T> T ifNotNullElse(F from, Function<F,T> notNullValueFunction, T nullValue) {
		return from == null ? checkNotNull(nullValue) : checkNotNull(notNullValueFunction.apply(from));
	}

	/**
	 * Neither branch is checked, so the result may be null.
	 */
	public static <F,T> T ifNotNullElseNullable(F from, Function<F,T> notNullValueFunction, T nullValue) {
		return from != null ? notNullValueFunction.apply(from) : nullValue;
	}
}
