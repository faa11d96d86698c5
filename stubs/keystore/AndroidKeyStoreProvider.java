/*
 * Stand-in for the device's Android Keystore, which exists only on a device: a JCA provider named
 * "AndroidKeyStore" with a KeyStore and an EC KeyPairGenerator. The generator takes a
 * KeyGenParameterSpec, makes a P-256 key pair and stores under the spec's alias a chain of two
 * certificates, leaf first. The leaf carries the spec's attestation challenge in the
 * key-attestation extension and is signed by this stand-in's own root. The host installs it with
 * Security.addProvider, as a device has it.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    /** The key-attestation extension of Android's attestation certificates. */
    static final ASN1ObjectIdentifier KEY_ATTESTATION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final X500Name ROOT_NAME = new X500Name("CN=Keystore stand-in root");
    /** The device's keystore: alias to certificate chain, shared by every KeyStore instance. */
    private static final Map<String, Certificate[]> CHAINS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Android Keystore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /** The root key and certificate, made once on first use. */
    private static final class Root {
        static final KeyPair KEYS = p256();
        static final X509Certificate CERT = cert(ROOT_NAME, KEYS.getPublic(), KEYS.getPrivate(), null);
    }

    private static KeyPair p256() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"));
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    /** A certificate for key under subject, signed by the root key; a null challenge makes the CA. */
    private static X509Certificate cert(X500Name subject, PublicKey key, PrivateKey rootKey, byte[] challenge) {
        try {
            long now = System.currentTimeMillis();
            X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ROOT_NAME,
                    BigInteger.valueOf(System.nanoTime()), new Date(now - 60_000L),
                    new Date(now + 365L * 24 * 3600_000L), subject, key);
            // The key description claims fixed versions, software security and empty authorization
            // lists, where a device reports its own versions, security level and the key's
            // authorizations.
            if (challenge == null) {
                b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            } else {
                // KeyDescription: attestation and keymaster versions with their security levels
                // (software), the challenge, an empty unique id and empty authorization lists.
                b.addExtension(KEY_ATTESTATION, false, new DERSequence(new ASN1Encodable[] {
                        new ASN1Integer(3), new ASN1Enumerated(0), new ASN1Integer(4),
                        new ASN1Enumerated(0), new DEROctetString(challenge),
                        new DEROctetString(new byte[0]), new DERSequence(), new DERSequence()}));
            }
            return new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(rootKey)));
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            // The pair is always P-256 with an exportable software private key, whereas the device
            // keystore honours the spec's key size and keeps the private key inside the keystore.
            KeyPair kp = p256();
            byte[] challenge = spec.getAttestationChallenge();
            // A missing challenge still yields an attested two-certificate chain here, whereas the
            // device keystore then gives the key only its own certificate, without attestation.
            X509Certificate leaf = cert(new X500Name("CN=Android Keystore Key"), kp.getPublic(),
                    Root.KEYS.getPrivate(), challenge == null ? new byte[0] : challenge);
            // The chain is kept in memory only and is lost when the process ends, whereas the
            // device keystore keeps its entries across restarts.
            CHAINS.put(spec.getKeystoreAlias(), new Certificate[] {leaf, Root.CERT});
            Log.i(NAME, "generated " + spec.getKeystoreAlias());
            return kp;
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * Both arguments are ignored, whereas the device keystore rejects a non-null stream or
         * password.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = CHAINS.get(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return CHAINS.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            CHAINS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(CHAINS.keySet());
        }

        @Override
        public int engineSize() {
            return CHAINS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return CHAINS.containsKey(alias);
        }

        // The rest of KeyStoreSpi, which the app does not call.
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The device keystore returns the private key's handle here; this stub cannot.
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // The device keystore reports when the entry was created.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The device keystore stores trusted certificate entries; this stub refuses them.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
