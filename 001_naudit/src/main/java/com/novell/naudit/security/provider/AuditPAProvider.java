/*
 * Supplies one KeyFactory service for RSA whose every method forwards to an RSA KeyFactory
 * obtained through the installed providers; logOpen hands an instance to KeyFactory.getInstance to
 * parse the session's private key.
 */
package com.novell.naudit.security.provider;

import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.KeySpec;

/**
 * Security provider serving KeyFactory.RSA by delegating to the JDK's RSA key factory.
 */
public class AuditPAProvider extends Provider
{
	public AuditPAProvider()
	{
		super("AuditPA", "1.0", "Audit RSA key factory");
		// The service is named by class name, so the framework creates RSAKeyFactory by
		// reflection, which needs it public, static and with a public no-argument constructor.
		putService(new Service(this, "KeyFactory", "RSA", RSAKeyFactory.class.getName(), null, null));
	}

	public static class RSAKeyFactory extends KeyFactorySpi
	{
		private final KeyFactory rsa;

		public RSAKeyFactory() throws Exception
		{
			// The delegate is looked up by algorithm name only, through the normal provider search
			// order.
			rsa = KeyFactory.getInstance("RSA");
		}

		protected PublicKey engineGeneratePublic(KeySpec spec) throws java.security.spec.InvalidKeySpecException
		{
			return rsa.generatePublic(spec);
		}

		protected PrivateKey engineGeneratePrivate(KeySpec spec) throws java.security.spec.InvalidKeySpecException
		{
			return rsa.generatePrivate(spec);
		}

		protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws java.security.spec.InvalidKeySpecException
		{
			return rsa.getKeySpec(key, type);
		}

		protected Key engineTranslateKey(Key key) throws java.security.InvalidKeyException
		{
			return rsa.translateKey(key);
		}
	}
}
