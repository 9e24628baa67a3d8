// Stand-in of the platform's array helpers.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static boolean isEmpty(int[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(int[] a) {
        return !isEmpty(a);
    }
}
