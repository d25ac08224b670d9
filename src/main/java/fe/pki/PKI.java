/*
 * Helpers that load a password-protected private key and an X.509 certificate from files, check
 * that the two form a pair, and check that a date falls inside the certificate's validity. They
 * also read and write JKS keystores.
 */
package fe.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.ssl.PKCS8Key;

public class PKI {

    /**
     * Any failure while decrypting or parsing the key, including a wrong password, surfaces as
     * this one message.
     */
    public PrivateKey getPrivateKeySAT(InputStream in, String password) throws Exception {
        try {
            return new PKCS8Key(in, password.toCharArray()).getPrivateKey();
        } catch (Exception ex) {
            throw new Exception("¡ Clave incorrecta o llave privada no valida !");
        }
    }

    public X509Certificate getMyCertificate(String path) throws Exception {
        try (FileInputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Proves the key matches the certificate by signing the certificate's DER bytes with the
     * private key and verifying that signature with the certificate's public key. SHA256withRSA
     * means a non-RSA key fails at initSign.
     */
    public void validaParDeLlaves(X509Certificate cer, PrivateKey pk) throws Exception {
        byte[] data = cer.getEncoded();
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(pk);
        sig.update(data);
        byte[] firma = sig.sign();
        sig.initVerify(cer.getPublicKey());
        sig.update(data);
        if (!sig.verify(firma)) {
            throw new Exception("¡ La llave privada no corresponde al certificado !");
        }
    }

    public void chkCertificate(Date fecha, X509Certificate cer) throws Exception {
        // The comparisons are strict, so a date exactly equal to notBefore or notAfter passes.
        if (fecha.before(cer.getNotBefore()) || fecha.after(cer.getNotAfter())) {
            throw new Exception("¡ Certificado fuera de vigencia !"
                    + "\n\n- Vigente del " + cer.getNotBefore() + " al " + cer.getNotAfter());
        }
    }

    public KeyStore getKeyStore(String path, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // A missing file gives an empty, initialized keystore, and the password is not checked.
        if (!new File(path).exists()) {
            ks.load(null, null);
            return ks;
        }
        try (FileInputStream in = new FileInputStream(path)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    public void setKeyStore(String path, String password, KeyStore ks) throws Exception {
        // The path is made absolute so getParentFile is non-null even for a bare file name.
        // Missing directories are created, and an existing file is overwritten.
        File f = new File(path).getAbsoluteFile();
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, password.toCharArray());
        }
    }
}
