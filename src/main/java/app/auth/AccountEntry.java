/*
 * Plain data for one account row: name, code, HOTP flag, shown flag.
 */
package app.auth;

/*
 * 列表中表示帐户的对象。
 */
public final class AccountEntry {
    public String code;
    public String name;
    public boolean hotp;
    public boolean otpShown;
}
