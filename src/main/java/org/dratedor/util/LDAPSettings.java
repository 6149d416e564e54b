package org.dratedor.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The LDAP directory settings of the directory search (JstreetLdap, JstreetLdapSearch): the
 * list of servers last connected to, newest first, and per server the last search fields. They
 * are kept in the "LDAP" sections of a settings profile, normally the account settings. A
 * server entry reads "host;port;user;;password;true;" and is stored scrambled with the
 * profile's ENCRYPT, as it may hold a password.
 */
public class LDAPSettings {
    private static Logger log = Logger.getLogger(LDAPSettings.class.getName());

    private static final String LDAP = "LDAP";
    private static final String SERVER = "Server";
    /**
     * Servers are kept in the numbered entries Server1 to Server15.
     */
    private static final int MAX_SERVERS = 15;
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";
    private static final String UNIT = "Unit";
    private static final String ORG = "Org";
    private static final String COUNTRY = "Country";
    private static final String MAIL_KEY = "MailKey";
    private static final String MAX_SEARCH = "MaxSearch";

    private final Profile profile;

    public LDAPSettings(Profile profile) {
        this.profile = profile;
    }

    /**
     * The stored servers, each as "host;port;user;...".
     */
    public String[] getLDAPServers() {
        ArrayList<String> servers = new ArrayList<String>();
        for (int i = 1; i <= MAX_SERVERS; i++) {
            // Reading stops at the first absent entry, so an entry after a gap is not read.
            String entry = profile.readString(LDAP, SERVER + i, null, Profile.DECRYPT);
            if (entry == null) {
                break;
            }
            servers.add(entry);
        }
        return servers.toArray(new String[servers.size()]);
    }

    /**
     * Replaces the stored servers: hosts[i] with the rest of its entry in data[i] (at most 15).
     */
    public void setLDAPServers(String[] hosts, String[] data) {
        // Hosts past the fifteenth are dropped. data must have at least as many elements as are
        // stored.
        int count = Math.min(hosts.length, MAX_SERVERS);
        for (int i = 1; i <= MAX_SERVERS; i++) {
            if (i <= count) {
                // The host is joined to its data with ';': "h" and "389;u;;p;true;" give
                // "h;389;u;;p;true;".
                profile.writeString(LDAP, SERVER + i, hosts[i - 1] + ';' + data[i - 1], Profile.ENCRYPT);
            } else {
                // Slots past count are written with null; getLDAPServers stops at the first absent
                // slot.
                profile.writeString(LDAP, SERVER + i, null, true);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(count + " LDAP servers stored");
        }
    }

    public String getLDAPFirstName(String server) {
        return read(server, FIRST_NAME);
    }

    public void setLDAPFirstName(String server, String value) {
        write(server, FIRST_NAME, value);
    }

    public String getLDAPLastName(String server) {
        return read(server, LAST_NAME);
    }

    public void setLDAPLastName(String server, String value) {
        write(server, LAST_NAME, value);
    }

    public String getLDAPUnit(String server) {
        return read(server, UNIT);
    }

    public void setLDAPUnit(String server, String value) {
        write(server, UNIT, value);
    }

    public String getLDAPOrg(String server) {
        return read(server, ORG);
    }

    public void setLDAPOrg(String server, String value) {
        write(server, ORG, value);
    }

    public String getLDAPCountry(String server) {
        return read(server, COUNTRY);
    }

    public void setLDAPCountry(String server, String value) {
        write(server, COUNTRY, value);
    }

    /**
     * The attribute that holds the mail address in this server's entries.
     */
    public String getLDAPMailKey(String server) {
        return read(server, MAIL_KEY);
    }

    public void setLDAPMailKey(String server, String value) {
        write(server, MAIL_KEY, value);
    }

    /**
     * The most entries a search may return; 100 when not set.
     */
    public int getLDAPMaxSearch(String server) {
        // With no stored value, a search returns at most 100 entries.
        return profile.readInt(section(server), MAX_SEARCH, 100);
    }

    public void setLDAPMaxSearch(String server, int value) {
        profile.writeInt(section(server), MAX_SEARCH, value, true);
    }

    private String read(String server, String key) {
        // A field never set reads as "".
        return profile.readString(section(server), key, "");
    }

    private void write(String server, String key, String value) {
        profile.writeString(section(server), key, value, true);
    }

    private static String section(String server) {
        // Each server has its own section: the server "h" is kept under "LDAP:h".
        return LDAP + ":" + server;
    }
}
