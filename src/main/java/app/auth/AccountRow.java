package app.auth;

/**
 * One row of the PIN list. userInfo is the account name "acc&&site&&broker&&regId&&x"; pin is the
 * code shown; HOTP accounts show the next-OTP control (showNextOtp), disabled for a moment after a
 * press (nextOtpEnabled).
 */
public final class AccountRow {
    public String userInfo;
    public String pin;
    public boolean showNextOtp;
    /**
     * A new row starts with its next-OTP control enabled.
     */
    public boolean nextOtpEnabled = true;
}
