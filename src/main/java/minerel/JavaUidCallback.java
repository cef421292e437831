package minerel;

/**
 * Implemented in Java and called by the minerel core to find which app (uid) owns a connection.
 */
public interface JavaUidCallback {
    long findUid(String srcIp, long srcPort, String dstIp, long dstPort);
}
