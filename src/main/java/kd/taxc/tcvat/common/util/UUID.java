/*
 * Returns a random java.util.UUID in its string form.
 */
package kd.taxc.tcvat.common.util;

public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString();
    }
}
