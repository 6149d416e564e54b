package org.dratedor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The LDAP server list and search fields of the directory search, kept in a settings profile.
 */
public class LDAPSettingsTest {

    @TempDir
    Path dir;

    @Test
    void serversAndSearchFieldsSurviveAReload() throws Exception {
        File file = dir.resolve("Account.Settings").toFile();
        LDAPSettings ldap = new LDAPSettings(new Profile(file));
        // the form JstreetLdap.saveServers writes: host, then port;user;;password;true;
        ldap.setLDAPServers(new String[] {"ldap.example.org", "127.0.0.1"},
            new String[] {"389;cn=admin;;s3cret;true;", "10389;;"});
        ldap.setLDAPLastName("ldap.example.org", "Smith");
        ldap.setLDAPMaxSearch("ldap.example.org", 25);
        Profile.doSave();

        LDAPSettings reread = new LDAPSettings(new Profile(file));
        assertArrayEquals(new String[] {"ldap.example.org;389;cn=admin;;s3cret;true;", "127.0.0.1;10389;;"},
            reread.getLDAPServers());
        assertEquals("Smith", reread.getLDAPLastName("ldap.example.org"));
        assertEquals(25, reread.getLDAPMaxSearch("ldap.example.org"));
        // another server has its own fields, with the defaults
        assertEquals("", reread.getLDAPLastName("127.0.0.1"));
        // 100 is the maximum search of a server that never had one set.
        assertEquals(100, reread.getLDAPMaxSearch("127.0.0.1"));

        // Only the backup left (a crash mid-save): it is read back, and later saves still land.
        assertTrue(file.renameTo(dir.resolve("Account.Settingt").toFile()));
        new LDAPSettings(new Profile(file)).setLDAPMaxSearch("ldap.example.org", 50);
        Profile.doSave();
        assertEquals(50, new LDAPSettings(new Profile(file)).getLDAPMaxSearch("ldap.example.org"));
    }

    @Test
    void atMostFifteenServersAndAShorterListDropsTheRest() throws Exception {
        LDAPSettings ldap = new LDAPSettings(new Profile(dir.resolve("p").toFile()));
        // Sixteen servers, one more than the 15 that are kept.
        String[] hosts = new String[16];
        String[] data = new String[16];
        for (int i = 0; i < 16; i++) {
            hosts[i] = "h" + i;
            data[i] = "389;;";
        }
        ldap.setLDAPServers(hosts, data);
        assertEquals(15, ldap.getLDAPServers().length);

        // The shorter list replaces the whole list; none of the 15 earlier hosts remain.
        ldap.setLDAPServers(new String[] {"only"}, new String[] {"636;;"});
        assertArrayEquals(new String[] {"only;636;;"}, ldap.getLDAPServers());
    }
}
