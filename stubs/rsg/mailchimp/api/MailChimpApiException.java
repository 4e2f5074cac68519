// Stand-in for the MailChimp API client (rsg.mailchimp.api): the error of an API call.
package rsg.mailchimp.api;

public class MailChimpApiException extends Exception {

    public MailChimpApiException(String message) {
        super(message);
    }
}
