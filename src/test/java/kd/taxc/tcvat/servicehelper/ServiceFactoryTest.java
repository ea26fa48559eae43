/*
 * Checks that ServiceFactory returns the same instance for a key each time, and that an unknown
 * key throws a RuntimeException whose message starts with that key.
 */
package kd.taxc.tcvat.servicehelper;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServiceFactoryTest {

    @Test
    public void aRegisteredKeyGivesOneInstance() {
        assertSame(ServiceFactory.getService("TaxDeclareService"), ServiceFactory.getService("TaxDeclareService"));
    }

    @Test
    public void anUnknownKeyFailsNamingIt() {
        try {
            ServiceFactory.getService("NoSuchService");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("NoSuchService对应的服务实现在"));
        }
    }
}
