/*
 * Abstract holder of one settable Result, which subclasses read back through getResult.
 */
package app.gms.results;

public abstract class ResultHolder {
    private Result result;

    protected Result getResult() {
        return this.result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
