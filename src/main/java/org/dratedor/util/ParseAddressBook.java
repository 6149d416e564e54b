package org.dratedor.util;

import dalviro.mailer.AddressBook;

import java.io.File;

/**
 * Gives the display name of an address book file.
 */
public final class ParseAddressBook {

    private ParseAddressBook() {
    }

    /**
     * The book name of the address book file at this path ("C:/sys/work.htm" gives "work"), as
     * AddressBook names it; the plain file name when the book cannot be read.
     */
    public static String parseBookName(String bookFilePath) {
        AddressBook book = AddressBook.getInstance(bookFilePath);
        // When the book cannot be read the extension stays, so "C:/sys/work.htm" gives "work.htm".
        return (book == null) ? new File(bookFilePath).getName() : book.getName();
    }
}
