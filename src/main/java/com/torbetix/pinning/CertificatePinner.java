/*
 * Pins the server certificate by comparing a SHA-256 hex digest of the peer certificate with a
 * list of hex strings chosen at construction from the configured environment, and also acts as an
 * X509TrustManager whose chain check defers to the platform default. performPinning picks one of
 * two paths: it checks at once over its own connection to the store manager base URL and throws
 * SSLHandshakeException on failure, or it installs a default HttpsURLConnection hostname verifier
 * that runs the same checks on each session. Both paths first store the peer certificate through a
 * date-validity check and then hash that same certificate, so the validity check must run first.
 * State lives in a lazily created singleton, public static flags and a static SessionHolder used
 * for logging.
 */
package com.torbetix.pinning;

import android.util.Base64;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.torbetix.evt.webservice.ServiceConfig;
import com.torbetix.session.SessionHolder;

public class CertificatePinner implements X509TrustManager {


    /**
     * Returned by getAcceptedIssuers; one shared empty array, so no issuer is advertised.
     */
    private static final X509Certificate[] NO_CERTIFICATES = new X509Certificate[0];
    /**
     * Set by checkCertificateHash to the outcome of the latest lookup and cleared to false at the
     * start of each lookup.
     */
    public static boolean hashVerified = false;
    /**
     * Set to true once a certificate passes its date check; nothing in this class sets it back to
     * false.
     */
    public static boolean certificateValid = false;
    /**
     * Taken from SessionHolder in the constructor; every instance method logs through it, and
     * getInstance ensures it is set before any of them runs.
     */
    private static SessionHolder log = null;
    private static CertificatePinner instance = null;

    // test enviornment
    private final String testModeName = "TEST";
    //live enviornment
    private final String liveModeName = "LIVE";
    /**
     * Pinned digests for the TEST environment, 64 lowercase hex characters each, the form
     * validatePinnedHash builds; loaded only when both configured environments are TEST.
     */
    private final String testHash1 = "1ecb242e784a70aa39d960d9ee0b74b70df9628061e825bf163534e74639cf54";
    private final String testHash2 = "e538ae050208d0d6983a403eacb499ad13c8fbc24f259b1137c30e8454664c19";
    private final String testHash3 = "073de3c343ffa25cbb51649c061837bb561f9bc5b861cbb9aa10273b5da535e4";
    private final String testHash4 = "7ef21cf9eb82a50b6608bd0d0375af847917b17dfa9523986f014c440712a290";
    private final String testHash5 = "1ecb242e784a70aa39d960d9ee0b74b70df9628061e825bf163534e74639cf54";
    private final String testHash6 = "c305bd6854a7d75ecc6b586335c4a3886773f7940938fafcbe72555cfab23a39";
    private final String testHash7 = "7a6333dc46620e63778cdaa01898ee80005f4f44db882ac6913ac4254162697c";
    private final String testHash8 = "5da9d516673ae80574184b3d523241dd1faf3430ddb43394e8afece1e19fa2e0";
    private final String testHash9 = "3c07e24c06cd0011c0d66253182109efe8af5cfddf68dd436504cf7786af7a5f";
    private final String testHash10 = "e329c539ca55d5453c0f73106e05104500a084476e0fa56be1675e5de57bae1f";
    private final String testHash11 = "6baa17716d96d333fa20a9d293a74667a5f73ab82cc925ab29314e9a021a392e";
    private final String testHash12 = "7bc2817ca3d9ac68d74fc1916ec9c93b2e0647862754b5d3e09ee35a2099641c";
    private final String testHash13 = "16cdffd3aaf6085e7eacc06ddbe797beeb001ac18cf6620a6ce085d3e99a12a6";
    private final String testHash14 = "e434452e6071a32536c6fff21f2cafdb269a9e1e5f0a2320630bda5a185e2703";
    private final String testHash15 = "7a8a8a2f5a46f6645ccf3d0edfafecb9ec9ca5c7ecaf35cdbd5f8f57716ed5f3";
    private final String testHash16 = "5fe799a43ce011159fc8034831e4f75e2e6397cd7b77f08dc5546f5940b8c588";
    private final String testHash17 = "5c9ab6ba3b5d35f4373180d08110507ee4d96bba8cf01e7ec6e46654dcd70926";
    private final String testHash18 = "ad5f52ab058b460e2ebc5c40cc657a0165d4507b137ec68c11a75820d506522b";
    private final String testHash19 = "695e957ded8aff191f4c539aba06433d8539767dbfd32d5284b84f2e613154fb";
    /**
     * Pinned digests for the LIVE environment, loaded only when both configured environments are
     * LIVE.
     */
    private final String liveHash1 = "cc32f336e02403f08a1bcfb30dcf7f765c8cdd5fbc8fda2b7b77aec01250b644";
    private final String liveHash2 = "6ec7e93831de584d0c00bd740503860ebec99abfad3500a9b1a495cf21468fdf";
    private final String liveHash3 = "cf47f34da6b0cd16ee1d19952cebb9bca999483ade7bf28542e578e3ac7d5187";
    private final String liveHash4 = "729f25eca0b0ab96ea410aba0a19c49bba116febd228761b753daa43b59a2f60";
    private final String liveHash5 = "19ea1d864a05ce31e204a9d07ac8d55bfc522118eef14886a1b27a61218858ff";
    /**
     * Filled once by loadHashes; stays empty when the mode is neither TEST nor LIVE, and then no
     * digest can match.
     */
    private ArrayList<String> certificateHashes = null;
    /**
     * Written by both validity checks and read by validatePinnedHash, which is why validity is
     * always checked before the hash.
     */
    private X509Certificate peerCertificate = null;
    /**
     * Result returned by the hostname verifier, rebuilt on each verify call.
     */
    private boolean pinningResult = false;
    private boolean validityResult = false;

    /**
     * Runs once via getInstance; the logger is set before loadHashes because loadHashes may log an
     * unknown mode.
     */
    private CertificatePinner() {

        log = SessionHolder.getInstance();
        log.loadSession("TrustManagerManipulator=> ");
        loadHashes();
    }

    /**
     * Creates the instance on first call and returns that same object afterwards, so the hash list
     * reflects the configuration read at the first call.
     */
    public static CertificatePinner getInstance() {

        if (instance == null) {
            instance = new CertificatePinner();
        }

        return instance;
    }

    private void installPinningVerifier(final boolean pinningEnabled) {

        log.setText("ENTERING=> continuePinning(Para)");

        // The verifier applies to HttpsURLConnection instances that use the default verifier, so
        // it runs for each later HTTPS handshake rather than once.
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // One check at a time: the peer certificate and the result are held in fields.
                synchronized (CertificatePinner.this) {
                    // The result starts from the flag: with true the verifier returns true
                    // whatever the checks give; performPinning passes false, so acceptance then
                    // needs both checks to pass.
                    pinningResult = pinningEnabled;
                    // Validity first, because it stores the session's peer certificate in
                    // peerCertificate, which validatePinnedHash then hashes.
                    if (verifySession(session)) {
                        if (validatePinnedHash()) {
                            log.appendText("Pinning done");
                            pinningResult = true;
                        } else {
                            log.appendText("Certificate not matched");
                        }
                    } else {
                        log.appendText("Certificate is not valid");
                    }
                    log.setText("EXITING=> continuePinning(Para)");
                    return pinningResult;
                }
            }
        });
    }

    // Returns true if the string contains at least one digit
    public static boolean containsDigit(String s) {
        boolean containsDigit = false;

        if (s != null && s.length() > 0) {
            for (char c : s.toCharArray()) {
                // Assignment inside the condition: the flag takes each character's result and the
                // loop stops at the first digit, so "host1" gives true, "host" runs to the end and
                // gives false, and null or empty input gives false without looping.
                if (containsDigit = Character.isDigit(c)) {
                    break;
                }
            }
        }

        return containsDigit;
    }

    private boolean verifySession(SSLSession session) {

        boolean result = false;
        // A real session is judged from its own peer certificates; a null session, as passed by
        // continuePinning, makes the class open its own connection to the store manager base URL
        // instead.
        if (session != null) {
            result = checkCertificateValidity(session);
        } else {
            result = checkServerCertificateValidity();
        }

        return result;
    }

    // This is main method of the certificate pinning API which checks whether the certificate hash matches with a hash stored already.
    private boolean checkCertificateHash(String certificateHash) {

        // The static flag doubles as the return value, so a blank or unmatched digest leaves it
        // false.
        hashVerified = false;
        log.setText("ENTERING=> checkCertificateHash()");
        if (certificateHash != null && certificateHash.trim().length() > 0) {
            for (String hash : certificateHashes) {
                // Case-insensitive, so uppercase hex from any source still matches the lowercase
                // pinned values; the loop stops at the first hit.
                if (hash.equalsIgnoreCase(certificateHash)) {
                    hashVerified = true;
                    log.setText("Certificated hash verified");
                    break;
                }
            }
        } else {
            log.appendText("Certificate hash Not Found");
        }
        log.setText("EXITING=> checkCertificateHash()");

        return hashVerified;
    }

    private boolean checkCertificateValidity(SSLSession session) {
        log.setText("ENTERING=> checkCertificateValidity()");
        validityResult = false;
        try {
            Certificate[] certs;
            // Throws SSLPeerUnverifiedException when the peer was not verified, which is caught
            // below and yields false.
            certs = session.getPeerCertificates();
            if (certs != null) {

                try {
                    // The first entry is the peer's own certificate; checkValidity compares the
                    // current time with its validity period and throws one of the two exceptions
                    // caught here.
                    peerCertificate = (X509Certificate) certs[0];
                    peerCertificate.checkValidity();
                    certificateValid = true;
                    validityResult = true;
                } catch (java.security.cert.CertificateExpiredException e) {
                    log.setRaw("CertificateExpiredException in checkCertificateValidity() :: " + e);
                    validityResult = false;
                } catch (java.security.cert.CertificateNotYetValidException e) {
                    log.setRaw("CertificateNotYetValidException in checkCertificateValidity() :: " + e);
                    validityResult = false;
                }
            }

        } catch (javax.net.ssl.SSLPeerUnverifiedException e) {
            log.setRaw("SSLPeerUnverifiedException in checkCertificateValidity() :: " + e);
            validityResult = false;
        }

        log.setText("EXITING=> checkCertificateValidity()");
        return validityResult;
    }

    private void loadHashes() {
        certificateHashes = new ArrayList<String>();
        // Both the store manager and the service environments must name the same mode, compared
        // without case; a mix such as TEST with LIVE falls to the last branch and leaves the list
        // empty.
        if (ServiceConfig.getInstance().getStoreManagerEnvironment() != null && ServiceConfig.getInstance().getStoreManagerEnvironment().equalsIgnoreCase(testModeName) && ServiceConfig.getInstance().getEvtEnvironment().equalsIgnoreCase(testModeName)) {
            certificateHashes.add(testHash1);
            certificateHashes.add(testHash2);
            certificateHashes.add(testHash3);
            certificateHashes.add(testHash4);
            certificateHashes.add(testHash5);
            certificateHashes.add(testHash6);
            certificateHashes.add(testHash7);
            certificateHashes.add(testHash8);
            certificateHashes.add(testHash9);
            certificateHashes.add(testHash10);
            certificateHashes.add(testHash11);
            certificateHashes.add(testHash12);
            certificateHashes.add(testHash13);
            certificateHashes.add(testHash14);
            certificateHashes.add(testHash15);
            certificateHashes.add(testHash16);
            certificateHashes.add(testHash17);
            certificateHashes.add(testHash18);
            certificateHashes.add(testHash19);
        } else if (ServiceConfig.getInstance().getStoreManagerEnvironment() != null && ServiceConfig.getInstance().getStoreManagerEnvironment().equalsIgnoreCase(liveModeName) && ServiceConfig.getInstance().getEvtEnvironment().equalsIgnoreCase(liveModeName)) {
            certificateHashes.add(liveHash1);
            certificateHashes.add(liveHash2);
            certificateHashes.add(liveHash3);
            certificateHashes.add(liveHash4);
            certificateHashes.add(liveHash5);
        } else {
            log.appendText("Unknown application mode");
        }
    }

    /**
     * Synchronized on the same object the hostname verifier locks, so the two paths never
     * interleave on peerCertificate or the result fields.
     */
    private synchronized void continuePinning() throws javax.net.ssl.SSLHandshakeException {

        // Certificate has to be validated first
        log.setText("ENTERING=> continuePinning()");
        // Passing null selects the path that connects to the store manager base URL and stores its
        // certificate.
        if (!verifySession(null)) {
            log.appendText("Certificate is not valid");
            throw new javax.net.ssl.SSLHandshakeException("Certificate not valid:");
        }

        if (validatePinnedHash()) {
            log.appendText("Pinning done");
        } else {
            log.appendText("certificate hash not matched");
            throw new javax.net.ssl.SSLHandshakeException("Hash not matched:");
        }
        log.setText("EXITING=> continuePinning()");
    }

    private boolean checkServerCertificateValidity() {
        log.setText("ENTERING=> checkCertificateValidity()");
        HttpsURLConnection connectionObj = null;
        validityResult = false;
        try {
            // The base URL must be https: any other scheme makes the cast fail, which the
            // catch-all below turns into false.
            URL url = new URL(ServiceConfig.getInstance().getStoreManagerBaseUrl());
            connectionObj = (HttpsURLConnection) url.openConnection();

            connectionObj.setConnectTimeout(60000); //60s
            connectionObj.setReadTimeout(20000);    //20s

            connectionObj.connect();
            Certificate[] certificates = connectionObj.getServerCertificates();
            // The first server certificate is the one later hashed by validatePinnedHash.
            peerCertificate = (X509Certificate) certificates[0];
            peerCertificate.checkValidity();
            certificateValid = true;
            validityResult = true;

        } catch (java.security.cert.CertificateNotYetValidException e) {
            log.setRaw("CertificateNotYetValidException in checkCertificateValidity() :: " + e);
            validityResult = false;
        } catch (java.security.cert.CertificateExpiredException e) {
            log.setRaw("CertificateExpiredException in checkCertificateValidity() :: " + e);
            validityResult = false;
        } catch (Exception e) {
            log.setRaw("Exception in checkCertificateValidity() :: " + e);
            validityResult = false;
        } finally {
            // Disconnects on every outcome so the probe connection is not left open.
            if (connectionObj != null) {
                connectionObj.disconnect();
            }
        }
        log.setText("EXITING=> checkCertificateValidity()");
        return validityResult;
    }
    /**
     * Builds the digest of peerCertificate and looks it up; any encoding, algorithm or other
     * failure is logged and yields false.
     */
    private boolean validatePinnedHash() {

        boolean hashVerified = false;
        log.setText("ENTERING=> validateHost()");
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] der = peerCertificate.getEncoded();
            byte[] stringBytes;
            // The digest covers the Base64 text of the DER bytes, not the DER bytes themselves, so
            // pinned values must be computed the same way; NO_WRAP keeps line breaks out of that
            // text.
            stringBytes = Base64.encodeToString(der, Base64.NO_WRAP).getBytes();
            md.update(stringBytes, 0, stringBytes.length);
            byte[] shaSigned = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < shaSigned.length; i++) {
                // Each byte is masked to 0..255 and padded to two hex digits: -1 becomes 255 and
                // gives "ff", 10 gives "0a", so the 32 digest bytes always yield 64 lowercase
                // characters.
                sb.append(((shaSigned[i] & 0xff) < 0x10 ? "0" : "") + Integer.toHexString(shaSigned[i] & 0xff));
            }

            hashVerified = checkCertificateHash(sb.toString());
        } catch (java.security.cert.CertificateEncodingException e) {
            log.setRaw("CertificateEncodingException in validateHost() :: " + e);
        } catch (NoSuchAlgorithmException e) {
            log.setRaw("NoSuchAlgorithmException in validateHost() :: " + e);
        } catch (Exception e) {
            log.setRaw("Exception in validateHost() :: " + e);
            log.setText("EXITING=> validateHost()");
        }
        return hashVerified;
    }

    // Pins immediately when the host has no digits, otherwise installs a pinning hostname verifier
    public void performPinning() throws javax.net.ssl.SSLHandshakeException {
        log.setText("ENTERING=> performPinning()");
        // A host with no digit, such as "host", pins at once and may throw; a host with a digit,
        // such as "host1", or a null host only installs the verifier.
        if (ServiceConfig.getInstance().getEvtHost() != null && !containsDigit(ServiceConfig.getInstance().getEvtHost())) {
            continuePinning();
        } else {
            // False here means the verifier accepts a session only when both the validity and hash
            // checks pass.
            installPinningVerifier(false);
        }
        log.setText("EXITING=> performPinning()");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String s) {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
        // The chain must pass the platform's own trust check.
        try {
            // The factory is built on each call, so the chain is judged against the platform's
            // current default trust managers.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store; the first
            // trust manager is cast to X509TrustManager.
            factory.init((KeyStore) null);
            ((X509TrustManager) factory.getTrustManagers()[0]).checkServerTrusted(x509Certificates, s);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Setup failures become CertificateException; a CertificateException from a rejected
            // chain passes through unchanged.
            throw new CertificateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return NO_CERTIFICATES;
    }
}
