/*
 * Runs on its own thread to encode the given content as a PKCS#7 ContentInfo into the output
 * stream. While holding the consumer's lock, it first drains the optional input stream, then
 * writes the encoding, and hands any failure to the consumer.
 */
package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.PKCS7Exception;

import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.ContentStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ContentWriter implements Runnable
{
   private ContentInfoStream contentInfoStream;
   private InputStream input;
   private OutputStream output;
   private PKCS7EncodeStream.ConsumerInputStream consumer;
   final PKCS7EncodeStream encodeStream;
   ContentWriter(PKCS7EncodeStream encoder, ContentStream content,
                 PKCS7EncodeStream.ConsumerInputStream consumer,
                 OutputStream output, InputStream input)
   {
      this.encodeStream = encoder;
      contentInfoStream = new ContentInfoStream(content);
      this.input = input;
      this.output = output;
      this.consumer = consumer;
   }
   public void run()
   {
      // Holding the consumer's monitor during the whole run makes other code that synchronizes on
      // it wait for this thread.
      synchronized (consumer) {
         try {
            if(input != null) {
               // Read through the whole input before encoding
               byte [] array = new byte [1024];
               // The bytes read are discarded; the loop ends when read returns -1 at end of
               // stream.
               while (input.read(array) >= 0) {
               }              
            }
            contentInfoStream.writeTo(output);
         }
         catch (IOException e1) {
            consumer.close();
            consumer.setException(e1);
         }
         catch (Exception e) {
            // Unexpected non-I/O errors reach the consumer wrapped as a PKCS7Exception.
            consumer.setException(new PKCS7Exception("internal error", e));
            consumer.close();
         }
      }

   }
}
