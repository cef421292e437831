package com.alreria.app.ip;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class IpRangeToCidrTest {

    @Test
    public void blockEndsAreFoundFromAnyAddressInside() {
        assertEquals("10.0.0.0", IpRangeToCidr.getFirstInCidr("10.1.2.3/8"));
        assertEquals("10.255.255.255", IpRangeToCidr.getLastInCidr("10.1.2.3/8"));
        assertEquals("192.168.1.7", IpRangeToCidr.getLastInCidr("192.168.1.7/32"));
    }

    @Test
    public void rangeOnABlockBoundaryIsOneBlock() {
        assertEquals(List.of("172.16.0.0/12"), blocks("172.16.0.0", "172.31.255.255"));
    }

    @Test
    public void rangeOffABlockBoundaryIsSplitIntoTheFewestBlocks() {
        assertEquals(List.of("10.0.0.255/32", "10.0.1.0/24", "10.0.2.0/31"), blocks("10.0.0.255", "10.0.2.1"));
    }

    private static List<String> blocks(String start, String end) {
        List<String> out = new ArrayList<>();
        for (Pair<String, Integer> block : IpRangeToCidr.range2CidrList(start, end)) {
            out.add(block.first + "/" + block.second);
        }
        return out;
    }
}
