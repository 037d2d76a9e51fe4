package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.PKCS7Exception;

import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.ContentStream;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the DER encoded ContentInfo to an output stream and reports any failure
 * to the consumer stream.
 */
class ContentWriter implements Runnable {

    // PKCS7 content info
    private ContentInfoStream contentInfo;

    // stream used to write out data
    private OutputStream output;

    // stream that is drained before the content is written, if given
    private InputStream discardInput = null;

    // used so we synchronize correctly
    private PKCS7EncodeStream.ConsumerInputStream consumer;

    // the EncodeStream which is used to create the executor.
    private final PKCS7EncodeStream encodeStream;

    // Streams and other info are supplied at construction time
    ContentWriter(PKCS7EncodeStream encodeStream, ContentStream content, PKCS7EncodeStream.ConsumerInputStream consumer,
                  OutputStream output, InputStream unusedInput) {
        this.encodeStream = encodeStream;
        this.contentInfo = new ContentInfoStream(content);
        this.discardInput = unusedInput;
        this.output = output;
        this.consumer = consumer;
    }

    // write DER encoded ContentInfo to given output stream
    public void run() {
        // synchronize on the consumer stream while writing
        synchronized(consumer) {
            // The drain and the write both run while holding the consumer's monitor, so other code
            // that locks the consumer waits until the content is written or the failure is
            // recorded.
            try {
                // consume all the data in this stream before writing
                if(discardInput != null) {
                    // The unused input is read to end of stream and its bytes are thrown away
                    // before any content is written.
                    byte[] b = new byte[1024];
                    while (discardInput.read(b) >= 0) {
                        // do nothing
                    }
                }

                // do the actual writing of the data
                contentInfo.writeTo(output);
            } catch (java.io.IOException ioe) {
                // got some problems
                consumer.close();
                // An IOException is handed to the consumer unchanged.
                consumer.setException(ioe);
            } catch (Exception e) {
                // got some problems
                consumer.setException(new PKCS7Exception("internal error", e));
                // Any other exception is wrapped in a PKCS7Exception before the consumer sees it.
                consumer.close();
            }
        }
    }
}
