/*
 * Checks a report's subject, body and recipient, then builds either a WhatsApp link intent or a
 * mailto intent for another app to send. Any invalid input throws IllegalArgumentException with a
 * French message suitable for showing to the user.
 */
package mg.rivo.mesvisites;

import android.content.Intent;
import android.net.Uri;

final class ReportIntents {
    private ReportIntents() {}

    /**
     * Purely syntactic check: at most 254 characters, no surrounding whitespace and exactly one
     * '@'. The local part has 1 to 64 characters with no leading, trailing or doubled dots. The
     * domain has at least two labels. For example, "a@b" fails because the domain has no dot.
     */
    static boolean validEmail(String address) {
        if (address == null || address.length() > 254 || !address.equals(address.trim())) {
            return false;
        }
        int at = address.indexOf('@');
        if (at < 1 || at > 64 || at != address.lastIndexOf('@')) return false;
        String local = address.substring(0, at);
        String domain = address.substring(at + 1);
        if (!local.matches("[A-Za-z0-9!#$%&'*+/=?^_`{|}~.-]+")
                || local.startsWith(".") || local.endsWith(".") || local.contains("..")) {
            return false;
        }
        if (!domain.contains(".") || domain.length() > 253) return false;
        // The -1 limit keeps empty trailing labels, so a domain ending in a dot fails the length
        // test.
        for (String label : domain.split("\\.", -1)) {
            if (label.length() < 1 || label.length() > 63
                    || !label.matches("[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?")) {
                return false;
            }
        }
        return true;
    }

    /**
     * The subject may contain no control characters at all, while the body allows tab, line feed
     * and carriage return. An unknown channel falls through to the last exception.
     */
    static Intent create(String channel, String recipient, String subject, String body) {
        if (subject == null || subject.isEmpty() || subject.length() > 200
                || subject.matches("(?s).*[\\p{Cntrl}].*")
                || body == null || body.isEmpty() || body.length() > 6_000
                || body.matches("(?s).*[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F].*")) {
            throw new IllegalArgumentException("Le texte du rapport est invalide.");
        }
        if ("whatsapp".equals(channel)) {
            // Requires '+', a non-zero first digit and 7 to 15 digits in total; the '+' is removed
            // for the wa.me path.
            if (recipient == null || !recipient.matches("\\+[1-9][0-9]{6,14}")) {
                throw new IllegalArgumentException(
                        "Indiquez le numéro WhatsApp avec son indicatif international, par exemple +261…");
            }
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://wa.me/" + recipient.substring(1) + "?text=" + Uri.encode(body)));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            return intent;
        }
        if ("email".equals(channel)) {
            if (!validEmail(recipient)) {
                throw new IllegalArgumentException("Indiquez une seule adresse mail valide pour le responsable.");
            }
            // Each part is percent-encoded, so '&' or '?' in the subject or body cannot break the
            // query.
            Uri uri = Uri.parse("mailto:" + Uri.encode(recipient)
                    + "?subject=" + Uri.encode(subject)
                    + "&body=" + Uri.encode(body));
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        throw new IllegalArgumentException("Choisissez WhatsApp ou mail pour préparer l’envoi.");
    }
}
