package iaik.security.ssl;

import java.io.IOException;
import java.util.Random;

/**
 * A HandshakeRandom as specified for the SSL protocol.
 */
class HandshakeRandom {

    private byte[] bytes;
    private byte[] cache;

    private static final int LEGACY_LENGTH = 16;
    private static final int SHORT_LENGTH = 16;
    private static final int LENGTH = 32;

    private static final boolean ENABLED = true;

    // write this HandshakeRandom to the specified stream
    void writeTo(HandshakeOutputStream s) throws IOException{
        s.write(this.bytes);
    }

    // return the random data with its actual length
    byte[] getBytes(){
        return this.bytes;
    }

    // return the random data padded or truncated to 32 bytes
    byte[] getFixedBytes(){
        // return cached value (if any)
        if(cache != null){
            return cache;
        }

        int length = bytes.length;
        // no difference, return existing array.
        if(length == LENGTH){
            return bytes;
        }
        // length differs, allocate new 32Byte Array and copy the
        // least significant bytes
        if(length > LENGTH){
            length = LENGTH;
        }
        byte[] rd = new byte[LENGTH];
        System.arraycopy(bytes,bytes.length-length,rd,LENGTH-length,length);
        return rd;
    }

    // return length of data
    int length(){
        return this.bytes.length;
    }

    // create a HandshakeRandom reading the given number of bytes from a stream
    HandshakeRandom(HandshakeInputStream s,int randomLength) throws IOException{
        this.bytes = new byte[randomLength];
        s.readFully(this.bytes);
    }

    HandshakeRandom(HandshakeInputStream s) throws IOException{
        this(s,LENGTH);
    }

    // create a new random value starting with the current time in seconds
    HandshakeRandom(Random prng,int version){
        long time = System.currentTimeMillis() / 1000L;
        int seconds;
        if(time < 0x7FFFFFFFL){
            seconds = (int) time;
        }else{
            seconds = 0x7FFFFFFF;
        }
        if(version < 768){
            this.bytes = new byte[LEGACY_LENGTH];
        }else{
            this.bytes = new byte[LENGTH];
        }
        prng.nextBytes(this.bytes);
        this.bytes[0] = (byte) (seconds >> 24);
        this.bytes[1] = (byte) (seconds >> 16);
        this.bytes[2] = (byte) (seconds >> 8);
        this.bytes[3] = (byte) (seconds);
    }
}
