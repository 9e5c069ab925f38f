// Stand-in for the fingerprint library (not served): the exception listener the app hands to the
// authenticator. The app only creates it and checks it for null before reporting an exception.
package listeners;

public class ExceptionListener {
}
