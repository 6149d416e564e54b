package dalviro.mailer;

/**
 * Told by an AddressBook when an entry or a group is added to it or removed from it
 * (AddressBook.addAddressBookListener). The address-book window listens so that its lists follow
 * changes made elsewhere, such as an import or an LDAP result added to the book.
 */
public interface AddressBookListener {

    /**
     * Each call passes the entry or group concerned so the window can update only that item.
     */
    void newAddress(Address address);

    void removeAddress(Address address);

    void newGroup(AddressGroup group);

    void removeGroup(AddressGroup group);
}
