/* Stand-in for the host platform's instance information, read from system properties. */
package kd.bos.instance;

public class Instance {

    public static String getAppName() {
        return System.getProperty("appName", "taxc-tcvat");
    }

    public static String getClusterName() {
        return System.getProperty("clusterName", "local");
    }
}
