/*
 * Translates incoming numeric error codes into the smaller set of codes held in the private
 * constants, using one stateless static switch. Several inputs share one output, and some numbers
 * mean different things on each side: input 3 becomes 5 (SYSTEM_ERROR), while input 5 becomes 209,
 * so results should not be passed back in. Any code that is not listed, 999 included, becomes 999.
 */
package com.teltario.service.cloudstorage.homecloud;

public class HcAwsErrorCoverter {
    /** invalid param */
    private static final int INVALID_PARAM                      = 2;
    /** No rights */
    private static final int NO_RIGHTS                         = 3;
    /** Wrong password */
    private static final int WRONG_PASSWORD                     = 4;
    /** System error */
    private static final int SYSTEM_ERROR                       = 5;
    /** file not exist */
    private static final int FILE_NO_EXIST                      = 103;
    /** duplicate */
    private static final int DUPLICATE                          = 104;
    /** The device is not existed . */
    private static final int DEVICE_IS_NOT_EXISTED              = 209;
    /** Token lost effect. */
    private static final int TOKEN_LOST_EFFECT                  = 6006;
    /** File is not a directory */
    private static final int FILE_IS_NOT_A_DIR                  = 6007;
    /** download fail.*/
    private static final int DOWNLOAD_FAIL                      = 6009;
    /** create path fail. */
    private static final int CREATE_PATH_FAIL                   = 6010;
    /** get request fail. */
    private static final int GET_REQUEST_FAIL                   = 6011;
    /** rename dir fail. */
    private static final int RENAME_DIR_FAIL                    = 6012;
    /** move dir fail. */
    private static final int MOVE_DIR_FAIL                      = 6013;
    /** unknown error. */
    private static final int UNKNOWN_ERROR                      = 999;

    /**
     * The constructor is private, so the class only serves its static method and is never
     * instantiated.
     */
    private HcAwsErrorCoverter() {

    }

    public static int converter(final int errorcode) {
        // The initial 0 is always overwritten, because the default branch covers every unlisted
        // input.
        int errorCodeResault = 0;
        switch (errorcode) {
            case 0:	// Success
                errorCodeResault = 0;
                break;
            case 1:	// The user have not logged in
            case 3:	// The user is not allowed to create folder
            case 12:// The path of dir is wrong
            // Inputs 404 and 417 give SYSTEM_ERROR (5), the same as inputs 1, 3 and 12.
            case 404:
            case 417:
                errorCodeResault = SYSTEM_ERROR;
                break;
            case 2:	// Empty parameter
                errorCodeResault = INVALID_PARAM;
                break;
            // Input 5 returns 209, DEVICE_IS_NOT_EXISTED, not SYSTEM_ERROR, whose own value is 5.
            case 5:	// Other exception
                errorCodeResault = DEVICE_IS_NOT_EXISTED;
                break;
            case 30:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
                errorCodeResault = DOWNLOAD_FAIL;
                break;
            case 216:
            case 223:
                errorCodeResault = FILE_NO_EXIST;
                break;
            // Input 200 is not treated as success: only 0 returns 0, and 200 gives
            // GET_REQUEST_FAIL, 6011.
            case 200:
                errorCodeResault = GET_REQUEST_FAIL;
                break;
            case 219:
                errorCodeResault = DUPLICATE;
                break;
            case 220:
            case 222:
            case 228:
            case 230:
            case 261:
            case 304:
            case 500:
                errorCodeResault = UNKNOWN_ERROR;
                break;
            case 221:
                errorCodeResault = MOVE_DIR_FAIL;
                break;
            // These twelve inputs, listed out of numeric order, map to FILE_IS_NOT_A_DIR, 6007,
            // and input 416 below does too.
            case 225:	// The file or dir name is too long
            case 259:
            case 260:
            case 252:
            case 251:
            case 249:
            case 243:
            case 235:
            case 236:
            case 234:
            case 233:
            case 227:
                errorCodeResault = FILE_IS_NOT_A_DIR;
                break;
            case 226:
                errorCodeResault = CREATE_PATH_FAIL;
                break;
            case 224:
            case 242:
                errorCodeResault = NO_RIGHTS;
                break;
            // Input 245 gives the same CREATE_PATH_FAIL, 6010, as input 226 above. Likewise, 218
            // below joins 216 and 223 as FILE_NO_EXIST, 103.
            case 245:
                errorCodeResault = CREATE_PATH_FAIL;
                break;
            case 250:
                errorCodeResault = TOKEN_LOST_EFFECT;
                break;
            case 218:
                errorCodeResault = FILE_NO_EXIST;
                break;
            case 229:
                errorCodeResault = RENAME_DIR_FAIL;
                break;
            case 416:
                errorCodeResault = FILE_IS_NOT_A_DIR;
                break;
            // For example, input 403 returns WRONG_PASSWORD, 4.
            case 403:
                errorCodeResault = WRONG_PASSWORD;
                break;
            case 999:
                // falls through to the default
            default:
                // Also catches negative inputs and any code without its own case, returning
                // UNKNOWN_ERROR, 999.
                errorCodeResault = UNKNOWN_ERROR;
                break;
        }
        return errorCodeResault;
    }

}
