package com.teltario.service.cloudstorage.common;

/** The data provider's requests to the AWS handler: MsgObjHelper's. */
public class AWSMsgObjHelper extends MsgObjHelper {
}
