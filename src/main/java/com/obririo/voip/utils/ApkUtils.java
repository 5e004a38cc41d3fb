/*
 * Resolves Android resource ids and the debug flag by reflection on the app's generated R and
 * BuildConfig classes. setPackageName must run first: it stores the package name and loads
 * "<package>.R" into shared static state. getResourceIdByName then searches that class for a
 * nested class and a public static int field. Failed lookups are logged and yield -1 or false
 * rather than throwing.
 */
package com.obririo.voip.utils;

import com.obririo.voip.utils.logging.PtLog;

public class ApkUtils {

    private static final String TAG = ApkUtils.class.getSimpleName();

    /**
     * Null until setPackageName finds the R class; while null, getRSubclass returns null and
     * getFieldValue returns -1.
     */
    private static Class rClass;
    private static String sPackageName;

    public static void setPackageName(String mPackageName) {
        sPackageName = mPackageName;
        setRClass(sPackageName);
    }

    private static void setRClass(String packageName) {
        try {
            rClass = getRClass(packageName);
        } catch (ClassNotFoundException e) {
            PtLog.error(TAG, "Failed to find R class, make sure you specified correct package");
        }
    }

    public static int getResourceIdByName(String subclassName, String value) {
        int ret;
        Class r;

        try {
            // Any failure below, such as a missing nested class or field, is caught and turned
            // into -1.
            r = getRSubclass(rClass, subclassName);

            ret = getFieldValue(r, value);
        }
        catch (Throwable t) {
            PtLog.errorf("Failed to extract R class field value, make sure that the field '%s:%s' has been properly specified", subclassName, value);
            PtLog.wtf(TAG, t);

            ret = -1;
        }

        return ret;
    }

    public static Class getRClass(String mPackage) throws ClassNotFoundException {
        Class r;

        r = Class.forName(mPackage + ".R");

        return r;
    }

    public static Class getRSubclass(Class r, String subclassName) throws ClassNotFoundException{
        if (r != null) {
            Class[] subclasses = r.getClasses();

            for (Class subclass : subclasses) {
                // Nested class names have the form "Outer$Inner", so only the part after '$' is
                // compared; for example "pkg.R$layout" gives "layout".
                if (subclass.getName().split("\\$")[1].equals(subclassName)) {
                    return subclass;
                }
            }

            // A present R class lacking the requested nested class throws, while a null R class
            // returns null below.
            throw new ClassNotFoundException(subclassName);
        }

        return null;
    }

    public static int getFieldValue(Class r, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // R fields are static, so the object passed to getInt is ignored and the class itself
        // serves.
        return r == null ? -1 : r.getField(fieldName).getInt(r);
    }

    public static boolean isDebug() {
        boolean flag;

        try {
            // If setPackageName was never called, the name becomes "null.BuildConfig", the lookup
            // fails and false is returned.
            Class buildConfig = Class.forName(sPackageName + ".BuildConfig");

            flag = buildConfig.getField("DEBUG").getBoolean(buildConfig);
        }
        catch (Throwable t) {
            PtLog.wtf(TAG, t);

            flag = false;
        }

        return flag;
    }

}
