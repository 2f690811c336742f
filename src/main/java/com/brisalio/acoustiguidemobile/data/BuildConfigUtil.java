/*
 * Reads public static fields of the app's BuildConfig class by reflection and turns the in-app
 * product provider field into an enum value.
 */
package com.brisalio.acoustiguidemobile.data;

import android.content.Context;

import java.lang.reflect.Field;

public class BuildConfigUtil {
    // In-App Product Provider
    public static final String IN_APP_PRODUCT_PROVIDER = "in_app_product_provider";

    /**
     * Maps each provider to its lower-case config name. getDefault reports GOOGLE, and parsing a
     * name is handed to AMConfig.enumFromString.
     */
    public enum InAppProductProvider implements AMConfig.IAMConfigEnum<InAppProductProvider> {
        NONE("none"),
        GOOGLE("google"),
        WEB("web");

        private final String name;

        private InAppProductProvider(String name) {
            this.name = name;
        }

        @Override public String getName() { return name; }
        @Override public InAppProductProvider getDefault() { return GOOGLE; }
        public static InAppProductProvider fromString(String name) { return AMConfig.enumFromString(InAppProductProvider.class, name); }
    }

    /**
     * These strings are the same as the names held by the enum above.
     */
    public static final String IN_APP_PRODUCT_PROVIDER_NONE = "none";
    public static final String IN_APP_PRODUCT_PROVIDER_GOOGLE = "google";
    public static final String IN_APP_PRODUCT_PROVIDER_WEB = "web";

    /**
     * Loads the class named package name + ".BuildConfig" and reads the field with a null
     * receiver, so the field must be static. Any failure, such as a missing class or field, prints
     * the trace and yields null.
     */
    public static Object getBuildConfigValue(Context context, String fieldName) {
        Object value = null;

        try {
            Class<?> cls = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = cls.getField(fieldName);
            value = field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return value;
    }

    // In-App Product Provider
    public static InAppProductProvider getInAppProductProvider(Context context) {
        // The field's value must be a String, or the cast throws ClassCastException; a null from
        // the lookup goes straight to fromString.
        return InAppProductProvider.fromString((String) getBuildConfigValue(context, IN_APP_PRODUCT_PROVIDER));
    }
}
