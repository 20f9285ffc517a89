/*
 * Media kind codes 0 to 2; toString returns the number, so valueOf(toString()) throws
 * IllegalArgumentException.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

public enum  MimeType {
    IMG(0),VIDEO(1),NONE(2);

    private int mimeTypeValue;

    private MimeType(int val)
    {
        mimeTypeValue = val;
    }

    public int getValue()
    {
        return mimeTypeValue;
    }

    @Override
    public String toString(){
        return String.valueOf(mimeTypeValue);
    }
}
