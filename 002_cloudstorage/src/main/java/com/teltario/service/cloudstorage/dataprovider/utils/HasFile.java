/*
 * Flags for images, videos, both or neither, coded 0 to 3; toString returns the code, not the
 * constant name.
 */
package com.teltario.service.cloudstorage.dataprovider.utils;

public enum HasFile {
       IMG(0),VIDEO(1),BOTH(2),NONE(3);

       private int hasImgValue;

       private HasFile(int value){
            hasImgValue = value;
       }

       public int getValue()
       {
            return hasImgValue;
       }

       @Override
       public String toString(){
           return String.valueOf(hasImgValue);
       }
}
