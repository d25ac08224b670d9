/*
 * Checks a certificate's revocation status over OCSP and returns true only when the responder
 * reports it good. The issuer certificate is read from a file through PKI and paired with the
 * certificate's serial number in a SHA-1 CertificateID. That ID goes into a DER-encoded request
 * sent by HTTP POST to the given URL, and the reply is parsed as an OCSP response. Revoked or
 * unknown status yields false.
 */
package fe.cert;

import fe.pki.PKI;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;

public class OCSPClient {

    public boolean validaCertOnOCSPX509(X509Certificate cert, String issuerCertPath, String url) throws Exception {

        // Registering an already installed provider is a no-op, so calling this method repeatedly
        // is harmless.
        Security.addProvider(new BouncyCastleProvider());

        X509Certificate issuer = new PKI().getMyCertificate(issuerCertPath);

        OCSPReqGenerator gen = new OCSPReqGenerator();
        gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuer, cert.getSerialNumber()));
        byte[] req = gen.generate().getEncoded();

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        try (OutputStream out = con.getOutputStream()) {
            out.write(req);
        }

        OCSPResp resp;
        try (InputStream in = con.getInputStream()) {
            resp = new OCSPResp(in);
        }

        // The cast assumes a basic OCSP response; any other response type throws
        // ClassCastException.
        BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
        // The request holds a single CertificateID, so only the first single response is read.
        return basic.getResponses()[0].getCertStatus() == CertificateStatus.GOOD;
    }
}
