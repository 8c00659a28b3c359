/* Stand-in for the host platform: the registration of an application with the general ledger's books. */
package kd.bos.ext.fi.gl.closeperiod;

/**
 * An application registered for the account-book layout.
 */
public class BookRegisterInfo {

    private final String appNumber;

    /** Creates the registration of the application number. */
    public BookRegisterInfo(String appNumber) {
        this.appNumber = appNumber;
    }

    /** Returns the application number. */
    public String getAppNumber() {
        return appNumber;
    }
}
