package com.calnozo.fhp.games;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/*-***********************************************************************
 *	class AesCipher
 *
 * Intializes and manages Rijndael encryption
 *
 *-*/
public final class AesCipher
{
// Members
	private Cipher cipher;
	private SecretKey secretKey;
	private static final byte[] iv = new byte[] {0x10, 0x4A, 0x47, (byte)0xB0, 0x20, 0x65, (byte)0xD1, 0x48, 0x75, (byte)0xF2, 0x00, (byte)0xE3, 0x46, 0x41, (byte)0xF4, 0x4A };
	
// Constructor
// (use specified password if defined, or a default password otherwise)
	public AesCipher(byte[] salt, char[] password)
	{
	// Set up the cipher using just a password and salt
		try
		{
		// Use default password if not defined
			if (password == null)
				password = AesCipher.password;
			
		// Generate the key
		// (fall back to a key padded from the password if PBE is unavailable)
			byte[] key;
			SecretKeyFactory factory;
			PBEKeySpec keyspec;
			try
			{
				factory = SecretKeyFactory.getInstance("PBEWITHSHAAND256BITAES-CBC-BC");
				keyspec = new PBEKeySpec(password, salt, 1024, 256);
				key = factory.generateSecret(keyspec).getEncoded();
			}
			catch (Exception e)
			{
				StringBuffer sb = new StringBuffer();
				final int keylen = 32;
				while (sb.length() < keylen)
					sb.append(password);
				sb.delete(keylen, sb.length());
				String keystr = sb.toString();
				key = keystr.getBytes();
			}
			secretKey = new SecretKeySpec(key, "AES");
			
			cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("InvalidEnvironment", e);
		}
	}
	
// Get a decrypted input stream
	public final InputStream decryptStream(InputStream encryptStream)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			CipherInputStream stream = new CipherInputStream(encryptStream, cipher);
			return stream;
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("InvalidEnvironment", e);
		}
	}
	
// Get an encrypted output stream
	public final OutputStream encryptStream(OutputStream decryptStream)
	{
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			CipherOutputStream stream = new CipherOutputStream(decryptStream, cipher);
			return stream;
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("InvalidEnvironment", e);
		}
	}
	
// Decrypt and return input
	public final byte[] decrypt(byte[] encryptedData)
	{
		try
		{
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] decryptedData = cipher.doFinal(encryptedData);
			return decryptedData;
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("InvalidEnvironment", e);
		}
	}
	
// Encrypt and return input
	public final byte[] encrypt(byte[] decryptedData)
	{
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encryptedData = cipher.doFinal(decryptedData);
			return encryptedData;
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException("InvalidEnvironment", e);
		}
	}
	
// Default password
	protected static final char[] password = new char[] {
		'P', 'A', 'S', 'S', 'W', 'O', 'R', 'D', '_',
		'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
	
}
