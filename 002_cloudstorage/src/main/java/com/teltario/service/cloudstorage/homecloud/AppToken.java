/*
 * Turns one "@@"-separated token string into read-only account, device and connection fields, and
 * the static parse method is the only way to build an instance. The long form holds five fixed
 * strings and three counts, then as many sip, stun and turn entries as those counts give, then a
 * password and an optional sso flag. A four-member short form carries only the sso flag. equals
 * compares the raw string, and toString prints the flag and the three lists.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

public class AppToken {

    private static final String TAG = "AppToken";

    private String token;

    private String serverAreaUrl;

    private String cusId;

    private String deviceId;

    private String deviceTicket;

    private String userTicket;

    private String password;

    private String ssoflag;

    private boolean isValid;

    private int sip_count;

    private String[] sip;

    private int stun_count;

    private String[] stun;

    private int turn_count;

    private String[] turn;

    private AppToken() {

    }

    public boolean isValid() {
        return isValid;
    }

    public String getServerAreaURL() {
        return serverAreaUrl;
    }

    public String getCusId() {
        return cusId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceTicket() {
        return deviceTicket;
    }

    public String getUserTicket() {
        return userTicket;
    }

    public String getPassWord() {
        return password;
    }

    public String getSsoflag() {
        return ssoflag;
    }

    public int getSipCount() {
        return sip_count;
    }

    public int getStunCount() {
        return stun_count;
    }

    public int getTurnCount() {
        return turn_count;
    }

    public String[] getSip() {
        return sip;
    }

    public String[] getStun() {
        return stun;
    }

    public String[] getTurn() {
        return turn;
    }

    /**
     * The shortest long-form token: five fixed strings, three counts and the password, with all
     * three lists empty.
     */
    private static final int MIN_TOKEN_MEMBERS = 9;

    /**
     * Returns null for null or empty input and for any exception, such as a count that is not a
     * number or is negative. It returns an object with isValid false when the member count is
     * neither 4 nor at least 9, or when no member is left for the password.
     */
    public static AppToken parse(String token) {
        AppToken at = null;
        try {
            if (null != token && token.length() > 0) {
                at = new AppToken();
                at.token = token;
                int i = 0;
                String tokens[] = token.split("@@");
                Log.d(TAG, "ganxin tokens.length:" + tokens.length);
                if (tokens.length >= MIN_TOKEN_MEMBERS) {
                    at.serverAreaUrl = tokens[i++];
                    at.cusId = tokens[i++];
                    at.deviceId = tokens[i++];
                    at.deviceTicket = tokens[i++];
                    at.userTicket = tokens[i++];

                    // Each count comes before the list it sizes. For example,
                    // "u@@c@@d@@dt@@ut@@1@@0@@0@@s1@@pw@@f" has 11 members, a sip count of 1 and
                    // zero stun and turn, and i is 8 after this line.
                    at.sip_count = Integer.parseInt(tokens[i++]);
                    at.stun_count = Integer.parseInt(tokens[i++]);
                    at.turn_count = Integer.parseInt(tokens[i++]);

                    // each list advances the position by its declared count, even if truncated
                    at.sip = new String[at.sip_count];
                    for (int j = 0; j < at.sip_count && i + j < tokens.length; j++) {
                        // A member missing because the token is short leaves a null slot, so the
                        // array length always equals the declared count.
                        at.sip[j] = tokens[i + j];
                    }
                    i += at.sip_count;
                    at.stun = new String[at.stun_count];
                    for (int j = 0; j < at.stun_count && i + j < tokens.length; j++) {
                        at.stun[j] = tokens[i + j];
                    }
                    i += at.stun_count;

                    at.turn = new String[at.turn_count];
                    for (int j = 0; j < at.turn_count && i + j < tokens.length; j++) {
                        at.turn[j] = tokens[i + j];
                    }
                    i += at.turn_count;

                    // In the example, i is 9 after the lists, so the password is "pw" and the
                    // token becomes valid. If the counts overrun the members, no password is read
                    // and isValid stays false.
                    if (i < tokens.length) {
                        at.password = tokens[i];
                        at.isValid = true;
                    }
                    // i steps past the password slot whether or not it existed, so the sso flag is
                    // read only from the member after it (index 10, "f", in the example).
                    i++;
                    Log.d(TAG, "ganxin j:" + i + ", tokens.length:" + tokens.length);
                    if (i < tokens.length) {
                        at.ssoflag = tokens[i];
                        Log.d(TAG, "ganxin appToken.ssoflag:" + at.ssoflag);
                    }
                }
                // short form: the last member is the sso flag
                else if (tokens.length == 4) {
                    // Only the flag is set here: the other strings and the arrays stay null, and
                    // the counts stay zero.
                    at.isValid = true;
                    at.ssoflag = tokens[tokens.length - 1];
                    Log.d(TAG, "ganxin tokens.length == 4 appToken.ssoflag:" + at.ssoflag);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            at = null;
        }
        return at;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || !(o instanceof AppToken))
            return false;
        AppToken other = (AppToken)o;
        return other.token.equals(token);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("    ssoflag = " + ssoflag + "\n");

        sb.append("    sip_count = " + sip_count + "\n");
        // The count check keeps the loop off the null arrays of a short-form token.
        if (sip_count > 0) {
            for (String item : getSip()) {
                sb.append("        sip = " + item + "\n");
            }
        }
        sb.append("    stun_count = " + stun_count + "\n");
        if (stun_count > 0) {
            for (String item : getStun()) {
                sb.append("        stun = " + item + "\n");
            }
        }
        sb.append("    turn_count = " + turn_count + "\n");
        if (turn_count > 0) {
            for (String item : getTurn()) {
                sb.append("        turn = " + item + "\n");
            }
        }
        return sb.toString();
    }
}
