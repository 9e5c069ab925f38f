package app.auth;

import java.io.Serializable;

/**
 * Value holder for one account entry; Serializable, so all its fields need to be serializable too.
 */
public final class AccountRecord implements Serializable
{
    public final String name;
    public final String value;
    public final AccountKey key;
    public final Integer number;

    public AccountRecord(String s1, String s2, AccountKey accountKey, Integer integer)
    {
        name = s1;
        value = s2;
        key = accountKey;
        number = integer;
    }
}
