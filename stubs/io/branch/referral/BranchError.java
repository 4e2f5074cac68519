// Stand-in for the Branch deep-link SDK (io.branch.referral): an error handed to callbacks
// (the stand-in never fails, so callbacks always get null).
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
