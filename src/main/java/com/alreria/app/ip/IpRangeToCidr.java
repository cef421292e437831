package com.alreria.app.ip;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns IPv4 address ranges into the CIDR blocks that cover them, for the VPN routes.
 */
public class IpRangeToCidr {

    /**
     * Returns the fewest CIDR blocks (address, prefix length) that cover startIp to endIp, both
     * included.
     */
    public static List<Pair<String, Integer>> range2CidrList(String startIp, String endIp) {
        long start = ipToLong(startIp);
        long end = ipToLong(endIp);
        List<Pair<String, Integer>> pairs = new ArrayList<>();
        while (start <= end) {
            // The largest block that starts at start (its alignment) and does not pass end
            int prefix = 32;
            while (prefix > 0 && (start & ((1L << (33 - prefix)) - 1)) == 0 && start + (1L << (33 - prefix)) - 1 <= end) {
                prefix--;
            }
            pairs.add(new Pair<>(longToIp(start), prefix));
            start += 1L << (32 - prefix);
        }
        return pairs;
    }

    /** First address of a block written as "a.b.c.d/n". */
    public static String getFirstInCidr(String cidr) {
        return longToIp(ipToLong(cidr.substring(0, cidr.indexOf('/'))) & mask(cidr));
    }

    /** Last address of a block written as "a.b.c.d/n". */
    public static String getLastInCidr(String cidr) {
        return longToIp(ipToLong(cidr.substring(0, cidr.indexOf('/'))) | (~mask(cidr) & 0xFFFFFFFFL));
    }

    private static long mask(String cidr) {
        int prefix = Integer.parseInt(cidr.substring(cidr.indexOf('/') + 1));
        return (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
    }

    private static long ipToLong(String ip) {
        long result = 0;
        for (String part : ip.split("\\.")) {
            result = (result << 8) | Integer.parseInt(part);
        }
        return result;
    }

    private static String longToIp(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
}
