/*
 * Wraps the SharedPreferences editor of a TwoStepPreferenceReader so that each put stores an
 * encrypted string under an encoded key. Typed values are turned into text first, so booleans,
 * floats, ints and longs all end up as strings in the underlying preferences. Reading them back
 * depends on the reader decrypting and parsing them. Changes wait in the delegate until apply or
 * commit. Each mutator returns this wrapper, so chained calls keep going through the encoding
 * instead of the raw editor.
 */
package app.auth;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class EncryptedEditor implements SharedPreferences.Editor {
    public final TwoStepPreferenceReader twoStepPreferenceReader;
    public final SharedPreferences.Editor delegate;

    public EncryptedEditor(TwoStepPreferenceReader twoStepPreferenceReader) {
        this.twoStepPreferenceReader = twoStepPreferenceReader;
        // One raw editor is opened per wrapper, so all puts made through it are batched into the
        // same apply or commit.
        this.delegate = twoStepPreferenceReader.preferences.edit();
    }

    @Override // android.content.SharedPreferences.Editor
    public void apply() {
        this.delegate.apply();
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor clear() {
        this.delegate.clear();
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public boolean commit() {
        return this.delegate.commit();
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        // For example, putBoolean("x", true) stores encrypt("true") as a string under
        // encodeKey("x").
        this.delegate.putString(TwoStepPreferenceReader.encodeKey(key), this.twoStepPreferenceReader.encrypt(Boolean.toString(value)));
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putFloat(String key, float value) {
        this.delegate.putString(TwoStepPreferenceReader.encodeKey(key), this.twoStepPreferenceReader.encrypt(Float.toString(value)));
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putInt(String key, int value) {
        this.delegate.putString(TwoStepPreferenceReader.encodeKey(key), this.twoStepPreferenceReader.encrypt(Integer.toString(value)));
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putLong(String key, long value) {
        this.delegate.putString(TwoStepPreferenceReader.encodeKey(key), this.twoStepPreferenceReader.encrypt(Long.toString(value)));
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putString(String key, String value) {
        this.delegate.putString(TwoStepPreferenceReader.encodeKey(key), this.twoStepPreferenceReader.encrypt(value));
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor putStringSet(String key, Set values) {
        // Each member is encrypted on its own, so the stored set holds one ciphertext per input
        // string. An empty input set stores an empty set.
        HashSet hashSet = new HashSet(values.size());
        Iterator it = values.iterator();
        while (it.hasNext()) {
            hashSet.add(this.twoStepPreferenceReader.encrypt((String) it.next()));
        }
        this.delegate.putStringSet(TwoStepPreferenceReader.encodeKey(key), hashSet);
        return this;
    }

    @Override // android.content.SharedPreferences.Editor
    public SharedPreferences.Editor remove(String key) {
        // The key must be encoded exactly as the puts encode it, or the stored entry would not be
        // matched.
        this.delegate.remove(TwoStepPreferenceReader.encodeKey(key));
        return this;
    }
}
