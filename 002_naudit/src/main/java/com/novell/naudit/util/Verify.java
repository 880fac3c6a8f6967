package com.novell.naudit.util;

import com.novell.naudit.logevent.LogEvent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.ResultSet;

import org.w3c.dom.Element;

/**
 * Checks the signatures of stored events: each row's signed bytes are rebuilt with the client's
 * own payload builder (a NULL column is an absent field) and checked with the certificate's key.
 */
public class Verify implements Constants {

    /**
     * Returns the rows whose signature is missing or does not verify, and sets the attributes
     * total and failed on naudit.
     */
    public static ResultData verify(ResultSet rs, String pemCert, Element naudit) throws Exception {
        ResultData failed = new ResultData(rs.getMetaData());
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Util.parseCertificate(pemCert).getBytes(StandardCharsets.UTF_8)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        int total = 0;
        while (rs.next()) {
            total++;
            byte[] stored = rs.getBytes("Signature");
            boolean verified = false;
            if (stored != null) {
                byte[] signed = LogEvent.buildPayload(true, LE_FLAG_HAVE_SIGNATURE, rs.getInt("EventID"),
                    rs.getInt("Severity"), rs.getInt("Grouping"), rs.getInt("Value1"), rs.getInt("Value2"),
                    rs.getInt("MIMEType"), (int) rs.getLong("ClientTimestamp"), rs.getInt("ClientMS"),
                    rs.getInt("SessionID"), rs.getInt("Value3"), rs.getInt("OriginatorType"), rs.getInt("TargetType"),
                    text(rs, "Component"), text(rs, "Originator"), text(rs, "Target"), text(rs, "SubTarget"),
                    text(rs, "Text1"), text(rs, "Text2"), text(rs, "Text3"), rs.getBytes("Data"), null);
                signature.initVerify(certificate.getPublicKey());
                signature.update(signed);
                try {
                    verified = signature.verify(stored);
                } catch (SignatureException e) {
                    // a signature of another length than the certificate's key fails like any other
                }
            }
            if (!verified)
                failed.addRow(failed.getResultVector(rs));
        }
        naudit.setAttribute("total", String.valueOf(total));
        naudit.setAttribute("failed", String.valueOf(failed.getSize()));
        return failed;
    }

    private static String text(ResultSet rs, String column) throws Exception {
        byte[] value = rs.getBytes(column);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
