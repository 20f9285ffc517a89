package com.teltario.service.cloudstorage.common;

/** The data provider's requests to the GoogleDrive handler: MsgObjHelper's. */
public class GoogleDriveMsgObjHelper extends MsgObjHelper {
}
