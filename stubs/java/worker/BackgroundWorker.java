// Stand-in for the fingerprint library (not served): the authenticator's background worker, a
// thread the main screen starts when one is set.
package worker;

public class BackgroundWorker extends Thread {
}
