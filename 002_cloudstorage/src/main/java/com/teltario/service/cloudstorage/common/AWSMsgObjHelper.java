package com.teltario.service.cloudstorage.common;

import android.text.TextUtils;

import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants;

import org.json.JSONException;
import org.json.JSONObject;

/** The data provider's requests to the AWS handler: MsgObjHelper's, but a search names its extensions as the handler reads them. */
public class AWSMsgObjHelper extends MsgObjHelper {

    /** All media of a type: the search argument names the image, video or music extensions that the handler knows, else none. */
    public static MsgObj createSearchAllMediaFileMsgObj(MsgObj.StorageObj storage, int mediaType) {
        JSONObject query = new JSONObject();
        try {
            if (mediaType == HandlerCommand.MediaType.IMAGE) {
                query.put("ext", "jpg gif png jpeg bmp");
            } else if (mediaType == HandlerCommand.MediaType.VIDEO) {
                query.put("ext", "avi mp4 mpeg mpg m4v mov mkv vob vcd svcd rm rmvb divx wmv 3gp 3gpp flv");
            } else if (mediaType == HandlerCommand.MediaType.MUSIC) {
                // the data provider's music suffixes, without their dots
                query.put("ext", TextUtils.join(" ", DataProviderConstants.CommonConstants.musicSuffixn).replace(".", ""));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        MsgObj msgObj = new MsgObj(storage);
        msgObj.setArgument(query.toString());
        return msgObj;
    }
}
