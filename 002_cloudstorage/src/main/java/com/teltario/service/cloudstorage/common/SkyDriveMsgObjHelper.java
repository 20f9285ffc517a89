package com.teltario.service.cloudstorage.common;

/** The data provider's requests to the SkyDrive handler: MsgObjHelper's. */
public class SkyDriveMsgObjHelper extends MsgObjHelper {
}
