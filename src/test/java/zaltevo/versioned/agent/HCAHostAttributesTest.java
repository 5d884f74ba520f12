/*
 * Checks how HCAHostAttributes parses a host attribute string of semicolon-separated KEY=VALUE
 * pairs naming OS, DISTRO, VER and MULTIPATH. It also checks which host type getBestHostType picks
 * from the set the array offers: the type fitting the OS and multipath driver, a plainer type of
 * the same OS when that one is missing, or null when the array offers no type for the OS.
 */
package zaltevo.versioned.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import java.util.Set;

class HCAHostAttributesTest
{
    private static final Set<String> ARRAY_TYPES = Set.of("LNX", "LnxALUA", "LnxTPGSALUA", "W2KNETNCL", "WinTPGSALUA");

    @Test
    void linuxHostTypeFollowsTheMultipathDriver()
    {
        assertEquals("LnxALUA", new HCAHostAttributes("OS=LNX;DISTRO=RHEL;VER=5.14;MULTIPATH=DMMP_ALUA").getBestHostType(ARRAY_TYPES));
        // The keys come in another order here, and MULTIPATH holds a comma-separated list; both
        // must still parse.
        assertEquals("LnxTPGSALUA", new HCAHostAttributes("MULTIPATH=ATTO,MPP;VER=4;OS=LNX;DISTRO=SLES").getBestHostType(ARRAY_TYPES));
        // If the array does not offer LnxALUA, the plain LNX type is chosen.
        assertEquals("LNX", new HCAHostAttributes("OS=LNX;DISTRO=RHEL;VER=5;MULTIPATH=DMMP_ALUA").getBestHostType(Set.of("LNX")));
        // A Linux host with only a Windows type offered gets no type at all.
        assertNull(new HCAHostAttributes("OS=LNX;DISTRO=RHEL;VER=5;MULTIPATH=MPP").getBestHostType(Set.of("W2KNETNCL")));
    }

    @Test
    void windowsHostTypeFollowsTheMultipathDriver()
    {
        assertEquals("WinTPGSALUA", new HCAHostAttributes("OS=WIN;DISTRO=2019;VER=10;MULTIPATH=VXDMP").getBestHostType(ARRAY_TYPES));
        assertEquals("W2KNETNCL", new HCAHostAttributes("OS=WIN;DISTRO=2019;VER=10;MULTIPATH=EDSM").getBestHostType(ARRAY_TYPES));
    }

    @Test
    void malformedAttributeStringsAreRejected()
    {
        // The three strings are rejected for three reasons in turn: MULTIPATH is missing, OS is
        // given twice, and DISTRO has no value.
        assertThrows(IllegalArgumentException.class, () -> new HCAHostAttributes("OS=LNX;DISTRO=RHEL;VER=5"));
        assertThrows(IllegalArgumentException.class, () -> new HCAHostAttributes("OS=LNX;OS=WIN;DISTRO=RHEL;VER=5;MULTIPATH=MPP"));
        assertThrows(IllegalArgumentException.class, () -> new HCAHostAttributes("OS=LNX;DISTRO;VER=5;MULTIPATH=MPP"));
    }
}
