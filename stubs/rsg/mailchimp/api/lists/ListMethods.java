// Stand-in for the MailChimp API client (rsg.mailchimp.api): list calls. No server: subscribed
// e-mails are kept in memory (getSubscribedEmails) so a test can see them.
package rsg.mailchimp.api.lists;

import java.util.ArrayList;
import java.util.List;

import rsg.mailchimp.api.MailChimpApiException;

public class ListMethods {

    private static final List<String> subscribedEmails = new ArrayList<String>();

    public ListMethods(String apiKey) {
    }

    public boolean listSubscribe(String listId, String emailAddress) throws MailChimpApiException {
        synchronized (subscribedEmails) {
            subscribedEmails.add(emailAddress);
        }
        return true;
    }

    public static List<String> getSubscribedEmails() {
        synchronized (subscribedEmails) {
            return new ArrayList<String>(subscribedEmails);
        }
    }
}
