/*
 * Produces CMS signed-data structures over byte arrays, using one RSA signer with SHA-256 built
 * from a private key and its certificate chain. The constructor builds a single generator through
 * initialize, and sign reuses it for every input. The first certificate must be the X.509
 * certificate matching the private key, and every certificate in the chain is embedded in each
 * result. Any failure during setup or signing surfaces as a SignerException that keeps only the
 * original message.
 */
package com.solmenia.keyhub;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class Signer {
	
	private PrivateKey privateKey;
	private Certificate[] certChain;
	private CMSSignedDataGenerator cmsSignedDataGenerator;
	
	public Signer(PrivateKey privateKey, Certificate[] certChain) throws SignerException {
		
		this.privateKey      = privateKey;
		this.certChain       = certChain;
		
		try {
			initialize();
		}
		catch (Exception ex) {
            // This catch wraps every setup failure, including an empty chain or a first
            // certificate that is not X.509, either of which would otherwise surface as a runtime
            // exception.
            throw new SignerException(ex.getMessage());
        }
    }
	
	public CMSSignedData sign(byte[] input) throws SignerException {

		CMSTypedData data = new CMSProcessableByteArray(input);
		
		try {
			// Passing false leaves the signed content out of the result, so a verifier must be
			// given the same input bytes alongside it.
			return this.cmsSignedDataGenerator.generate(data, false);
		} catch(CMSException e) {
			throw new SignerException(e.getMessage());
		}
	}
	
	private void initialize() throws OperatorCreationException, CertificateEncodingException, 
	CMSException {
		
		this.cmsSignedDataGenerator = new CMSSignedDataGenerator();
		/*
		 * we will add one signer with private key supplied in constructor and X509 digital 
		 * certificate corresponding to that private key
		 */
		ContentSigner contentSigner = new JcaContentSignerBuilder("SHA256withRSA")
				.setProvider("BC").build(this.privateKey);
		// The "BC" provider name only works if the Bouncy Castle provider is registered with the
		// JCA before the constructor runs; otherwise the build fails and the constructor throws.
		DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("BC")
				.build();
		SignerInfoGenerator signerInfoGen = new JcaSignerInfoGeneratorBuilder(dcp).build(
				contentSigner, (X509Certificate) this.certChain[0]);
		this.cmsSignedDataGenerator.addSignerInfoGenerator(signerInfoGen);
		/*
		 * set certificate store that will be added to signed-data object. for now, we will store
		 * all certs passed in at constructor into the store
		 */
		this.cmsSignedDataGenerator.addCertificates(new JcaCertStore(Arrays.asList(this.certChain)));
	}
}
