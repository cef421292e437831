/*
 * Exposes static native entry points, backed by Go through the Seq bridge, for running with a file
 * descriptor, for setting proxy, DNS and CPU limits, and for a Java callback that maps a
 * connection's endpoints to a uid.
 */
package minerel;

import go.Seq;

public abstract class Minerel {
    private Minerel() {
    }

    public static void touch() {
    }

    private static native void _init();

    static {
        // Seq is loaded before _init runs, so the class initializer touches it first; the empty
        // touch() lets callers force this initializer to run.
        Seq.touch();
        _init();
    }

    public static native void addProxyServer(long uid, String server, long proxyType, String authHeader, String user, String pass);

    public static native void stop();

    public static native String sayHi();

    public static native void resetProxyServersMap();

    public static native void run(long fd, long maxCpus, String logPath);

    public static native void setDefaultProxy(String server, long proxyType, String authHeader, String user, String pass);

    public static native void setDnsServer(String dnsServer, long port, boolean forceTcp);

    public static native void setMaxCpus(long count);

    public static native void setUidCallback(JavaUidCallback cb);

    public static native void prof();

    private static final class proxyJavaUidCallback implements Seq.Proxy, JavaUidCallback {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        /**
         * Registers this proxy under its reference number so Seq can track the Go object it stands
         * for.
         */
        proxyJavaUidCallback(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public native long findUid(String srcIp, long srcPort, String dstIp, long dstPort);
    }

}
