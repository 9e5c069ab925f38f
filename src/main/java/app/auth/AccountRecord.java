/*
 * Serializable holder of one account's name, secret, AccountKey type and boxed Integer counter,
 * each set once by the constructor in a final field.
 */
package app.auth;

import java.io.Serializable;

public final class AccountRecord implements Serializable
{
    public final String name;
    public final String secret;
    public final AccountKey type;
    public final Integer counter;

    public AccountRecord(String name, String secret, AccountKey type, Integer counter)
    {
        this.name = name;
        this.secret = secret;
        this.type = type;
        this.counter = counter;
    }
}
