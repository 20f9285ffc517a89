/*
 * Plain holder of an account's user id, name, cloud type and mime type.
 */
package com.teltario.service.cloudstorage.dataprovider.model;

public class AccountModel {
    public String UserId;
    public String AccountName;
    public int CloudType;
    public int MimeType;
}
