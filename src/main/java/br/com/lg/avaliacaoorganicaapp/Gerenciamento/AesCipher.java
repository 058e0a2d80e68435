/*
 * Encrypts and decrypts strings with AES, using a key built from a constant in the class, and
 * exchanges the ciphertext as Base64 text. Neither method throws: any exception is printed and
 * null is returned. AppPreferences relies on both to keep each stored preference value encrypted.
 */
package br.com.lg.avaliacaoorganicaapp.Gerenciamento;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

      /**
       * The UTF-8 bytes of this text form the key. AES accepts only 16-, 24- or 32-byte keys, so
       * any other length makes every call return null.
       */
      private static final String TEXTO_CRIPTO_AES = "YOUR_AES_KEY_16B";

      public static String encrypt( String texto ){
          String criptograma = null;
          try {
              byte[] textoBuffer = texto.getBytes("UTF-8");
              SecretKey chave = getSecretKey();

              // "AES" alone leaves mode and padding to the provider's default, so decrypt must
              // request the same string to read back what encrypt wrote.
              Cipher cifrador = Cipher.getInstance("AES");
              cifrador.init(Cipher.ENCRYPT_MODE, chave);

              byte[] criptogramaBuffer = cifrador.doFinal(textoBuffer);
              // The DEFAULT flag may insert line breaks; decrypt decodes with the same flag.
              criptograma = Base64.encodeToString( criptogramaBuffer, Base64.DEFAULT );
          } catch(Exception e){
              e.printStackTrace();
          }
          return criptograma;
      }

      public static String decrypt( String criptograma ){
          String resultado = null;
          try{
              // Bad Base64, a wrong key or a decryption error all end in the catch block, and the
              // method returns null.
              byte[] criptogramaBuffer = Base64.decode(criptograma, Base64.DEFAULT)
                  , textoBuffer;
              SecretKey chave = getSecretKey();

              Cipher decifrador = Cipher.getInstance("AES");
              decifrador.init(Cipher.DECRYPT_MODE, chave);

              textoBuffer = decifrador.doFinal( criptogramaBuffer );
              resultado = new String( textoBuffer, "UTF-8" );
          } catch(Exception e){
              e.printStackTrace();
          }
          return resultado;
      }

/**
 * Returns null on failure, which makes Cipher.init throw inside both callers, so they return null
 * too.
 */
private static SecretKey getSecretKey() {
        SecretKeySpec chaveSpec = null;
        try{
            chaveSpec = new SecretKeySpec( TEXTO_CRIPTO_AES.getBytes("UTF-8"), "AES");
        } catch(Exception e){
        }
        return chaveSpec;
    }

}
