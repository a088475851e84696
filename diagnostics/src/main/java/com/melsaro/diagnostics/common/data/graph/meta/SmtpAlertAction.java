/*
 * Keeps the e-mail addresses for an SMTP alert action and writes them into the Groovy DSL under
 * the smtp key. Addresses are accepted one at a time or as a comma separated list parsed by the
 * mail helper. Equality and the hash both combine the base action state with the address list.
 */
package com.melsaro.diagnostics.common.data.graph.meta;

import com.melsaro.diagnostics.common.logging.Loggers;
import com.melsaro.diagnostics.common.util.JavaMailHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import javax.mail.internet.AddressException;

public class SmtpAlertAction extends AbstractAlertAction {

    static final long serialVersionUID = -4406455156221924736L;

    private Collection<String> addresses = new ArrayList<String>();

    public SmtpAlertAction(boolean enabled) {
        super(Type.SMTP, enabled);
    }

    public Collection<String> getAddresses() {
        return Collections.unmodifiableCollection(addresses);
    }

    /**
     * The addresses as one comma separated list, the form addAddresses reads.
     */
    public String getCommaSeparatedAddresses() {
        StringBuilder sb = new StringBuilder();
        for (String address : addresses) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(address);
        }
        return sb.toString();
    }

    /**
     * Adds the trimmed address only if the mail helper accepts it as valid and it is not already
     * present, and returns false otherwise.
     */
    public boolean addAddress(String address) {
        address = address.trim();
        return JavaMailHelper.isValidAddress(address) && !addresses.contains(address) && addresses.add(address);
    }

    public boolean addAddresses(String csvAddresses) {
        boolean changed = false;
        try {
            // The whole list is parsed before anything is added. An AddressException therefore
            // leaves the list unchanged, is logged as severe and gives false; otherwise the result
            // is whether addAll added anything.
            Collection<String> toAdd = JavaMailHelper.parseAddressList(csvAddresses);
            changed = addresses.addAll(toAdd);
        } catch (AddressException e) {
            Loggers.ALERTING.severe("Invalid list of email addresses", e);
        }
        return changed;
    }

    @Override
    public boolean equals(Object o) {
        // Base state is compared first, so two actions with the same addresses but different base
        // fields are unequal.
        if (!super.equals(o)) {
            return false;
        }
        if (this == o) {
            return true;
        }
        if (!(o instanceof SmtpAlertAction)) {
            return false;
        }

        final SmtpAlertAction smtpAlertAction = (SmtpAlertAction) o;

        if (!addresses.equals(smtpAlertAction.addresses)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + (addresses != null ? addresses.hashCode() : 0);
        return result;
    }

    @Override
    public final void appendGroovyDsl(StringBuilder sb) {
        appendGroovyDslCollection(sb, "smtp:", addresses);
    }
}
