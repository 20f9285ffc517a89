package com.teltario.service.cloudstorage.common;

/** The data provider's requests to the DropBox handler: MsgObjHelper's. */
public class DropBoxMsgObjHelper extends MsgObjHelper {
}
