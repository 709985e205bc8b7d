/*
 * Checked exception that carries an integer billing response code, read back through
 * getResponseCode.
 */
package e.d.a.a.billing;

class BillingException extends Exception {
    private int responseCode;

    BillingException(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
