/*
 * Pairs an md5 string with a cache path as package-visible fields.
 */
package com.teltario.service.cloudstorage.dumgr;

public class CacheData {
    protected String md5;
    protected String cachePath;
}
