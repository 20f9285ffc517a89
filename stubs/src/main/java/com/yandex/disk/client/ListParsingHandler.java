package com.yandex.disk.client;

/**
 * Stand-in for the Yandex Disk WebDAV client's listing callback: each page starts with the listed
 * folder itself, then its entries, then onPageFinished with the number of entries on the page.
 */
public abstract class ListParsingHandler {

    /** Returns whether the item was taken. */
    public abstract boolean handleItem(ListItem item);

    public void onPageFinished(int itemsOnPage) {
    }
}
