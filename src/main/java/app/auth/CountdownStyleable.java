package app.auth;

import hk.com.lanberel.pchk.token.R;

/**
 * Styled attributes read by CountdownIndicator (its colour).
 */
public final class CountdownStyleable {
    /**
     * This is the generated array itself, so R.styleable.CountdownIndicator_* indexes apply to it.
     */
    public static final int[] indicatorAttrs = R.styleable.CountdownIndicator;
}
