/*
 * Adds and removes RSA block padding in four layouts chosen by an integer block type: 0
 * right-aligns the data in zero bytes, 1 fills with 0xff bytes, 2 fills with nonzero random bytes,
 * and 3 applies OAEP masking. encode and decode only dispatch to a per-type helper. The OAEP
 * helpers decode DER parameters into an RSAOAEPParameterSpec, derive the main and mask-generation
 * digests and the label hash from it, and then build or strip the masks through generateMask and
 * xorBlocks. The only shared state is the static byte-array constants, which are read and never
 * written after class initialisation.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.CryptoUtils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * Stateless static codec. Each method works only on its arguments and the constant tables, so
 * calls need no particular order.
 */
class RsaPaddingCodec {
    /**
     * One-byte arrays used as System.arraycopy sources for the separator and block-type bytes, and
     * as the comparison value when rejecting zero random bytes.
     */
    private static byte[] zeroByte;
    private static byte[] oneByte;
    private static byte[] blockType2Byte;
    /**
     * getEmptyLabelHash returns this table for SHA-1 when the OAEP label is empty, instead of
     * hashing the label. Its 20 bytes match the length getHashLength gives for SHA-1, so it fills
     * the label-hash slot of the data block exactly.
     */
    private static final byte[] sha1EmptyLabelHash = {(byte) 0xda, (byte) 0x39, (byte) 0xa3, (byte) 0xee, (byte) 0x5e, (byte) 0x6b, (byte) 0x4b, (byte) 0x0d, (byte) 0x32, (byte) 0x55, (byte) 0xbf, (byte) 0xef, (byte) 0x95, (byte) 0x60, (byte) 0x18, (byte) 0x90, (byte) 0xaf, (byte) 0xd8, (byte) 0x07, (byte) 0x09};
    /**
     * SHA-224 entry for getEmptyLabelHash; its 28 bytes match getHashLength for SHA-224.
     */
    private static final byte[] sha224EmptyLabelHash = {(byte) 0xd1, (byte) 0x4a, (byte) 0x02, (byte) 0x8c, (byte) 0x2a, (byte) 0x3a, (byte) 0x2b, (byte) 0xc9, (byte) 0x47, (byte) 0x61, (byte) 0x02, (byte) 0xbb, (byte) 0x28, (byte) 0x82, (byte) 0x34, (byte) 0xc4, (byte) 0x15, (byte) 0xa2, (byte) 0xb0, (byte) 0x1f, (byte) 0x82, (byte) 0x8e, (byte) 0xa6, (byte) 0x2a, (byte) 0xc5, (byte) 0xb3, (byte) 0xe4, (byte) 0x2f};
    /**
     * SHA-256 entry for getEmptyLabelHash; its 32 bytes match getHashLength for SHA-256.
     */
    private static final byte[] sha256EmptyLabelHash = {(byte) 0xe3, (byte) 0xb0, (byte) 0xc4, (byte) 0x42, (byte) 0x98, (byte) 0xfc, (byte) 0x1c, (byte) 0x14, (byte) 0x9a, (byte) 0xfb, (byte) 0xf4, (byte) 0xc8, (byte) 0x99, (byte) 0x6f, (byte) 0xb9, (byte) 0x24, (byte) 0x27, (byte) 0xae, (byte) 0x41, (byte) 0xe4, (byte) 0x64, (byte) 0x9b, (byte) 0x93, (byte) 0x4c, (byte) 0xa4, (byte) 0x95, (byte) 0x99, (byte) 0x1b, (byte) 0x78, (byte) 0x52, (byte) 0xb8, (byte) 0x55};
    /**
     * SHA-384 entry for getEmptyLabelHash; its 48 bytes match getHashLength for SHA-384.
     */
    private static final byte[] sha384EmptyLabelHash = {(byte) 0x38, (byte) 0xb0, (byte) 0x60, (byte) 0xa7, (byte) 0x51, (byte) 0xac, (byte) 0x96, (byte) 0x38, (byte) 0x4c, (byte) 0xd9, (byte) 0x32, (byte) 0x7e, (byte) 0xb1, (byte) 0xb1, (byte) 0xe3, (byte) 0x6a, (byte) 0x21, (byte) 0xfd, (byte) 0xb7, (byte) 0x11, (byte) 0x14, (byte) 0xbe, (byte) 0x07, (byte) 0x43, (byte) 0x4c, (byte) 0x0c, (byte) 0xc7, (byte) 0xbf, (byte) 0x63, (byte) 0xf6, (byte) 0xe1, (byte) 0xda, (byte) 0x27, (byte) 0x4e, (byte) 0xde, (byte) 0xbf, (byte) 0xe7, (byte) 0x6f, (byte) 0x65, (byte) 0xfb, (byte) 0xd5, (byte) 0x1a, (byte) 0xd2, (byte) 0xf1, (byte) 0x48, (byte) 0x98, (byte) 0xb9, (byte) 0x5b};
    /**
     * SHA-512 entry for getEmptyLabelHash; its 64 bytes match getHashLength for SHA-512.
     */
    private static final byte[] sha512EmptyLabelHash = {(byte) 0xcf, (byte) 0x83, (byte) 0xe1, (byte) 0x35, (byte) 0x7e, (byte)  0xef, (byte) 0xb8, (byte) 0xbd, (byte) 0xf1, (byte) 0x54, (byte) 0x28, (byte) 0x50, (byte) 0xd6, (byte) 0x6d, (byte) 0x80, (byte) 0x07, (byte) 0xd6, (byte) 0x20, (byte) 0xe4, (byte) 0x05, (byte) 0x0b, (byte) 0x57, (byte) 0x15, (byte) 0xdc, (byte) 0x83, (byte) 0xf4, (byte) 0xa9, (byte) 0x21, (byte) 0xd3, (byte) 0x6c, (byte) 0xe9, (byte) 0xce, (byte) 0x47, (byte) 0xd0, (byte) 0xd1, (byte) 0x3c, (byte) 0x5d, (byte) 0x85, (byte) 0xf2, (byte) 0xb0, (byte) 0xff, (byte) 0x83, (byte) 0x18, (byte) 0xd2, (byte) 0x87, (byte) 0x7e, (byte) 0xec, (byte) 0x2f, (byte) 0x63, (byte) 0xb9, (byte) 0x31, (byte) 0xbd, (byte) 0x47, (byte) 0x41, (byte) 0x7a, (byte) 0x81, (byte) 0xa5, (byte) 0x38, (byte) 0x32, (byte) 0x7a, (byte) 0xf9, (byte) 0x27, (byte) 0xda, (byte) 0x3e};
    /**
     * DER-encoded OAEP parameters that the OAEP helpers decode whenever the caller passes a
     * zero-length parameter array.
     */
    private static final byte[] defaultOaepParams = {0x30, 0x38, (byte) 0xa0, 0x0b, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, (byte) 0xa1, 0x18, 0x30, 0x16, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x08, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, (byte) 0xa2, 0x0f, 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x09, 0x04, 0x00};

    static {
        zeroByte=new byte[]{0};
        oneByte=new byte[]{1};
        blockType2Byte=new byte[]{2};
    }

    /**
     * Pads inLen bytes of input, starting at inOffset, into a block. For types 0 to 2 the block is
     * blockSize bytes long. For type 3, label is passed on as DER-encoded OAEP parameters rather
     * than raw label bytes, and the result is also blockSize bytes long. random is used only by
     * types 2 and 3, and falls back to the provider default when null. Block types outside 0 to 3
     * are rejected with BadPaddingException.
     */
    static byte[] encode(byte[] input,int blockSize,int inOffset,int inLen,int blocktype,byte[] label,SecureRandom random) throws BadPaddingException {
        if (blocktype==0) {
            //no padding, input right-aligned in a zero-filled block
            return encodePkcs1Type0(input,blockSize,inOffset,inLen);
        } else if (blocktype==1) {
            //padded with ff bytes, 00 as delimiter
            return encodePkcs1Type1(input,blockSize,inOffset,inLen);
        } else if (blocktype==2) {
            //padded with randomized bytes excluding 00
            return encodePkcs1Type2(input,blockSize,inOffset,inLen,random);
        } else if (blocktype==3) {
            //padded with OAEP
            return encodeOaep(input,label,blockSize,inOffset,inLen,random);
        }else{
            throw new BadPaddingException("Unknown blocktype !");
        }
    }

    /**
     * Strips padding from a block and returns a new array holding only the message. A blockType of
     * -1 means the type is not known in advance.
     */
    static byte[] decode(byte[] data, int blockType,byte[] label) throws BadPaddingException{

        byte[] result=null;

        //-1: try OAEP first, otherwise take the block type from the first byte
        if(blockType==-1){
            // Any exception from the OAEP attempt is swallowed, not only BadPaddingException, so
            // malformed parameters also lead to the fallback.
            try{
                return decodeOaep(data, label);
            }catch(Exception ee){
                // Types 0, 1 and 2 each store their type in the first byte, so that byte selects
                // the PKCS#1 decoder. If it happens to be 3, OAEP is attempted again; any other
                // value ends in the unknown-blocktype exception.
                blockType=data[0];
            }
        }

        if (blockType==0) {
            //no padding, input right-aligned in a zero-filled block
            result = decodePkcs1Type0(data);
        } else if (blockType==1) {
            //padded with ff bytes, 00 as delimiter
            result = decodePkcs1Type1(data);
        } else if (blockType==2) {
            //padded with randomized bytes excluding 00
            result = decodePkcs1Type2(data);
        } else if (blockType==3) {
            //padded with OAEP
            result = decodeOaep(data, label);
        }else{
            throw new BadPaddingException("Unknown blocktype !");
        }


        return result;

    }

    /**
     * Maps a digest AlgorithmID to its output length in bytes. The checks are independent ifs, but
     * an OID can equal at most one of them, so at most one assignment happens. The value 0 marks
     * no match and becomes a BadPaddingException.
     */
    private static int getHashLength(AlgorithmID ai) throws BadPaddingException{
        int len=0;
        if (ObjectID.Algorithms.id_sha1.equals(ai.getAlgorithm())) {
            len=20;
        }
        if (ObjectID.Algorithms.id_sha224.equals(ai.getAlgorithm())) {
            len=28;
        }
        if (ObjectID.Algorithms.id_sha256.equals(ai.getAlgorithm())) {
            len=32;
        }
        if (ObjectID.Algorithms.id_sha384.equals(ai.getAlgorithm())) {
            len=48;
        }
        if (ObjectID.Algorithms.id_sha512.equals(ai.getAlgorithm())) {
            len=64;
        }

        if(len==0){
            throw new BadPaddingException("Unknown AlgorithmType:"+ai.getAlgorithm().getName());
        }
        return len;

    }

    /**
     * Same OID dispatch as getHashLength, but it returns the constant table for an empty label.
     * The zero-length array marks no match.
     */
    private static byte[] getEmptyLabelHash(AlgorithmID ai) throws BadPaddingException{
        byte[] emptyHash = new byte[0];
        if (ObjectID.Algorithms.id_sha1.equals(ai.getAlgorithm())) {
            emptyHash=sha1EmptyLabelHash;
        }
        if (ObjectID.Algorithms.id_sha224.equals(ai.getAlgorithm())) {
            emptyHash=sha224EmptyLabelHash;
        }
        if (ObjectID.Algorithms.id_sha256.equals(ai.getAlgorithm())) {
            emptyHash=sha256EmptyLabelHash;
        }
        if (ObjectID.Algorithms.id_sha384.equals(ai.getAlgorithm())) {
            emptyHash=sha384EmptyLabelHash;
        }
        if (ObjectID.Algorithms.id_sha512.equals(ai.getAlgorithm())) {
            emptyHash=sha512EmptyLabelHash;
        }

        if(emptyHash.length==0){
            throw new BadPaddingException("Unknown AlgorithmType:"+ai.getAlgorithm().getName());
        }
        return emptyHash;

    }

    /**
     * Returns the shared static array itself, not a copy, so anything written into the result
     * would change the default for every later call.
     */
    private static byte[] getDefaultOaepParams() throws CodingException{


        return defaultOaepParams;
    }

    /**
     * Type-3 encoding always uses the layout without a leading zero byte: maskedSeed followed by
     * maskedDb, blockSize bytes in total.
     */
    private static byte[] encodeOaep(byte[] m,byte[] oaepParams,int blockSize,int inOffset,int inLen,SecureRandom random) throws BadPaddingException{
        return encodeOaepNoPrefix(m,oaepParams,blockSize,inOffset,inLen,random);

    }

    /**
     * Builds 0x00 || maskedSeed || maskedDb. The total is 1 + hashLen + (blockSize - hashLen - 1)
     * = blockSize. The extra leading byte costs one byte of message capacity compared with
     * encodeOaepNoPrefix.
     */
    private static byte[] encodeOaepWithPrefix(byte[] m,byte[] oaepParams,int blockSize,int inOffset,int inLen,SecureRandom random) throws BadPaddingException{
        RSAOAEPParameterSpec rps = null;
        try{
            if(oaepParams.length==0){
                oaepParams=getDefaultOaepParams();
            }
            // A parameter blob that is not valid DER surfaces as BadPaddingException, with the
            // CodingException as its cause.
            rps = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        }catch(CodingException ce){
            throw (BadPaddingException) new BadPaddingException("Can't decode oaepParameters into RSAOAEPParameterSpec").initCause(ce);
        }

        AlgorithmID ai=null;
        MessageDigest hash=null;
        int hashLen=0;
        MessageDigest mgfDigest=null;
        int mgfDigestLen=0;
        byte[] label=null;

        try{

            //mainHash
            ai=rps.getHashAlgorithm();
            hash = ai.getMessageDigestInstance();
            hashLen=getHashLength(ai);

            AlgorithmID mgfAi=null;
            // The mask-generation parameter is read as the AlgorithmID of the MGF digest. If it is
            // absent or cannot be parsed, SHA-1 is used instead.
            ASN1Object mgfParameter=rps.getMaskGenAlgorithm().getParameter();
            try{
                mgfAi=new AlgorithmID(mgfParameter);
            }catch(Exception ee){
                mgfAi=AlgorithmID.sha1;
            }

            //mgfHash
            mgfDigest=mgfAi.getMessageDigestInstance();
            mgfDigestLen=getHashLength(mgfAi);

            label=rps.getPParameter();


        }catch(Exception ee){
            // This also wraps the BadPaddingException that getHashLength throws for an unsupported
            // digest, so every failure here carries the same message.
            throw (BadPaddingException) new BadPaddingException("Can't initialize SHA when decoding the OAEP message digest parameters").initCause(ee);
        }

        // Example: blockSize 128 with SHA-1 (hashLen 20) allows at most 128 - 40 - 2 = 86 message
        // bytes.
        if(inLen>blockSize-2*hashLen-2){
            throw new BadPaddingException("Message too long");
        }

        hash.reset();
        // An empty label takes the precomputed table. Any other label is digested with the main
        // hash, so both paths yield hashLen bytes.
        byte[] labelHash=label.length==0?getEmptyLabelHash(ai):hash.digest(label);


        // The zero padding is empty when inLen is exactly at the limit. Java already zero-fills
        // new arrays, so the loop only restates that value.
        byte[] ps=new byte[blockSize-inLen-2*hashLen-2];
        for(int i=0;i<ps.length;i++){
            ps[i]=0;
        }

        // DB = labelHash || PS || 0x01 || M. Its length is hashLen + (blockSize - inLen -
        // 2*hashLen - 2) + 1 + inLen = blockSize - hashLen - 1.
        byte[] db=new byte[blockSize-hashLen-1];

        System.arraycopy(labelHash,0,db,0,labelHash.length);
        System.arraycopy(ps,0,db,labelHash.length,ps.length);
        System.arraycopy(oneByte,0,db,labelHash.length+ps.length,oneByte.length);
        System.arraycopy(m,inOffset,db,labelHash.length+ps.length+oneByte.length,inLen);

        if (random==null) {
            random=Entrust.getDefaultSecureRandomInstance();
        }
        byte[] seedingPart=new byte[5];
        random.nextBytes(seedingPart);
        byte[] seed=new byte[hashLen];
        random.nextBytes(seed);

        // DB is masked from the seed first, and the seed is then masked from maskedDb. The decoder
        // relies on this order: it can rebuild the seed mask from maskedDb alone before it knows
        // the seed.
        byte[] maskedDb=xorBlocks(db,generateMask(seed,blockSize-hashLen-1,mgfDigest,mgfDigestLen));
        byte[] maskedSeed=xorBlocks(seed,generateMask(maskedDb,hashLen,mgfDigest,mgfDigestLen));

        // The leading zero is the one byte that distinguishes this layout from
        // encodeOaepNoPrefix's output.
        byte[] concat={0x00};

        byte[] result=new byte[concat.length+maskedSeed.length+maskedDb.length];
        System.arraycopy(concat,0,result,0,concat.length);
        System.arraycopy(maskedSeed,0,result,concat.length,maskedSeed.length);
        System.arraycopy(maskedDb,0,result,concat.length+maskedSeed.length,maskedDb.length);

        return result;
    }

    /**
     * Builds maskedSeed || maskedDb with no leading zero byte. Parameter parsing, the digest
     * choice and the SHA-1 MGF fallback are the same as in encodeOaepWithPrefix.
     */
    private static byte[] encodeOaepNoPrefix(byte[] m,byte[] oaepParams,int blockSize,int inOffset,int inLen,SecureRandom random) throws BadPaddingException{
        RSAOAEPParameterSpec rps = null;
        try{
            if(oaepParams.length==0){
                oaepParams=getDefaultOaepParams();
            }
            rps = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        }catch(CodingException ce){
            throw (BadPaddingException) new BadPaddingException("Can't decode oaepParameters into RSAOAEPParameterSpec").initCause(ce);
        }

        AlgorithmID ai=null;
        MessageDigest hash=null;
        int hashLen=0;
        MessageDigest mgfDigest=null;
        int mgfDigestLen=0;
        byte[] label=null;

        try{

            //mainHash
            ai=rps.getHashAlgorithm();
            hash = ai.getMessageDigestInstance();
            hashLen=getHashLength(ai);

            AlgorithmID mgfAi=null;
            ASN1Object mgfParameter=rps.getMaskGenAlgorithm().getParameter();
            try{
                mgfAi=new AlgorithmID(mgfParameter);
            }catch(Exception ee){
                mgfAi=AlgorithmID.sha1;
            }

            //mgfHash
            mgfDigest=mgfAi.getMessageDigestInstance();
            mgfDigestLen=getHashLength(mgfAi);

            label=rps.getPParameter();


        }catch(Exception ee){
            throw (BadPaddingException) new BadPaddingException("Can't initialize SHA when decoding the OAEP message digest parameters").initCause(ee);
        }

        // Example: blockSize 128 with SHA-256 (hashLen 32) allows at most 128 - 64 - 1 = 63
        // message bytes. A 50-byte message then gets 13 bytes of zero padding.
        if(inLen>blockSize-2*hashLen-1){
            throw new BadPaddingException("Message too long");
        }

        byte[] ps=new byte[blockSize-inLen-2*hashLen-1];
        for(int i=0;i<blockSize-inLen-2*hashLen-1;i++){
            ps[i]=0;
        }

        hash.reset();
        byte[] labelHash=label.length==0?getEmptyLabelHash(ai):hash.digest(label);
        // DB length works out to hashLen + (blockSize - inLen - 2*hashLen - 1) + 1 + inLen =
        // blockSize - hashLen. That equals the mask length requested below, so every DB byte is
        // masked.
        byte[] db=new byte[labelHash.length+ps.length+1+inLen];

        System.arraycopy(labelHash,0,db,0,labelHash.length);
        System.arraycopy(ps,0,db,labelHash.length,ps.length);
        System.arraycopy(oneByte,0,db,labelHash.length+ps.length,oneByte.length);
        System.arraycopy(m,inOffset,db,labelHash.length+ps.length+oneByte.length,inLen);

        if (random==null) {
            random=Entrust.getDefaultSecureRandomInstance();
        }
        byte[] seedingPart=new byte[5];
        random.nextBytes(seedingPart);
        byte[] seed=new byte[hashLen];
        random.nextBytes(seed);

        // The DB mask covers blockSize - hashLen bytes and the seed mask covers hashLen bytes, so
        // the result is exactly blockSize bytes long.
        byte[] maskedDb=xorBlocks(db,generateMask(seed,blockSize-hashLen,mgfDigest,mgfDigestLen));
        byte[] maskedSeed=xorBlocks(seed,generateMask(maskedDb,hashLen,mgfDigest,mgfDigestLen));


        byte[] result=new byte[maskedSeed.length+maskedDb.length];
        System.arraycopy(maskedSeed,0,result,0,maskedSeed.length);
        System.arraycopy(maskedDb,0,result,maskedSeed.length,maskedDb.length);

        return result;
    }

    /**
     * Same layout as encodeOaepNoPrefix, but SHA-1 is fixed as both the main and the MGF digest.
     * label here is raw label bytes, not DER parameters, and it is always digested, even when
     * empty.
     */
    private static byte[] encodeOaepSha1(byte[] m,byte[] label,int blockSize,int inOffset,int inLen,SecureRandom random) throws BadPaddingException{

        MessageDigest sha1=null;
        int sha1Len=20;
        try{
            sha1=com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.id_sha1.getMessageDigestInstance();
        }catch(Exception ee){
            throw (BadPaddingException) new BadPaddingException("Can't initialize SHA").initCause(ee);
        }

        if(inLen>blockSize-2*sha1Len-1){
            throw new BadPaddingException("Message too long");
        }

        byte[] ps=new byte[blockSize-inLen-2*sha1Len-1];
        for(int i=0;i<blockSize-inLen-2*sha1Len-1;i++){
            ps[i]=0;
        }

        sha1.reset();
        byte[] labelHash=sha1.digest(label);

        byte[] db=new byte[labelHash.length+ps.length+1+inLen];

        System.arraycopy(labelHash,0,db,0,labelHash.length);
        System.arraycopy(ps,0,db,labelHash.length,ps.length);
        System.arraycopy(oneByte,0,db,labelHash.length+ps.length,oneByte.length);
        System.arraycopy(m,inOffset,db,labelHash.length+ps.length+oneByte.length,inLen);

        if (random==null) {
            random=Entrust.getDefaultSecureRandomInstance();
        }
        byte[] seedingPart=new byte[5];
        random.nextBytes(seedingPart);
        byte[] seed=new byte[sha1Len];
        random.nextBytes(seed);

        byte[] maskedDb=xorBlocks(db,generateMask(seed,blockSize-sha1Len,sha1,sha1Len));
        byte[] maskedSeed=xorBlocks(seed,generateMask(maskedDb,sha1Len,sha1,sha1Len));


        byte[] result=new byte[maskedSeed.length+maskedDb.length];
        System.arraycopy(maskedSeed,0,result,0,maskedSeed.length);
        System.arraycopy(maskedDb,0,result,maskedSeed.length,maskedDb.length);

        return result;
    }


    /**
     * Tries the parameter-driven decoder first. On BadPaddingException it reparses the parameters
     * and retries with the fixed SHA-1 decoder, using the parameters' P value as the raw label. If
     * the retry also fails, or the parameters cannot be reparsed (for example an empty array,
     * which the first decoder had replaced with the defaults), the first decoder's exception is
     * rethrown, so callers see the original cause.
     */
    private static byte[] decodeOaep(byte[] em,byte[] oaepParams) throws BadPaddingException{

        byte[] decoded=null;
        try{
            decoded=decodeOaepNoPrefix(em,oaepParams);
        }catch(BadPaddingException bpe){
            try{

                RSAOAEPParameterSpec rps1=new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
                decoded=decodeOaepSha1(em,rps1.getPParameter());
            }catch(BadPaddingException bpe1){
                throw bpe;
            }catch(CodingException ce){
                throw bpe;
            }
        }
        return decoded;

    }

    /**
     * Inverse of encodeOaepWithPrefix. It needs at least 2*hashLen + 2 bytes: the leading zero,
     * the seed, the label hash and the 0x01 separator.
     */
    private static byte[] decodeOaepWithPrefix(byte[] em,byte[] oaepParams) throws BadPaddingException{
        RSAOAEPParameterSpec rps=null;
        try{
            if(oaepParams.length==0){
                oaepParams=getDefaultOaepParams();
            }
            rps = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        }catch(CodingException ce){
            throw (BadPaddingException) new BadPaddingException("Can't decode oaepParameters into RSAOAEPParameterSpec").initCause(ce);
        }

        AlgorithmID ai=null;
        MessageDigest hash=null;
        int hashLen=0;
        MessageDigest mgfDigest=null;
        int mgfDigestLen=0;
        byte[] label=null;


        try{

            //mainHash
            ai=rps.getHashAlgorithm();
            hash = ai.getMessageDigestInstance();
            hashLen=getHashLength(ai);

            AlgorithmID mgfAi=null;
            ASN1Object mgfParameter=rps.getMaskGenAlgorithm().getParameter();
            try{
                mgfAi=new AlgorithmID(mgfParameter);
            }catch(Exception ee){
                mgfAi=AlgorithmID.sha1;
            }

            //mgfHash
            mgfDigest=mgfAi.getMessageDigestInstance();
            mgfDigestLen=getHashLength(mgfAi);

            label=rps.getPParameter();


        }catch(Exception ee){
            throw (BadPaddingException) new BadPaddingException("Can't initialize SHA when decoding the OAEP message digest parameters").initCause(ee);
        }

        if(em.length<2*hashLen+2){
            throw new BadPaddingException("Decoding error.");
        }

        hash.reset();
        byte[] labelHash=label.length==0?getEmptyLabelHash(ai):hash.digest(label);

        //leading byte must be zero
        byte[] leadingByte=new byte[1];
        // The leading byte is checked before any unmasking. A nonzero first byte therefore fails
        // without spending any digest work.
        System.arraycopy(em,0,leadingByte,0,leadingByte.length);

        if(!Arrays.equals(leadingByte,new byte[]{0})){
            throw new BadPaddingException("Decoding error.");
        }

        byte[] maskedSeed=new byte[hashLen];
        System.arraycopy(em,1,maskedSeed,0,maskedSeed.length);
        // maskedDb is everything after the zero byte and the seed: em.length - hashLen - 1 bytes.
        // For a 128-byte block with SHA-1 that is 107 bytes.
        byte[] maskedDb=new byte[em.length-hashLen-1];
        System.arraycopy(em,1+hashLen,maskedDb,0,maskedDb.length);

        // This unmasks in reverse order. The seed mask depends only on maskedDb, which yields the
        // seed, and the seed then yields the DB mask.
        byte[] seedMask=generateMask(maskedDb,hashLen,mgfDigest,mgfDigestLen);
        byte[] seed=xorBlocks(maskedSeed,seedMask);

        byte[] dbMask=generateMask(seed,em.length-hashLen-1,mgfDigest,mgfDigestLen);
        byte[] db=xorBlocks(maskedDb,dbMask);

        //check label hash
        byte[] checkLabelHash=new byte[hashLen];
        System.arraycopy(db,0,checkLabelHash,0,checkLabelHash.length);

        if(!CryptoUtils.equalsBlock(labelHash,checkLabelHash)){
            throw new BadPaddingException("Decoding error.");
        }

        //skip padding
        int startPos=-1;

        // The message starts just after the first 0x01 byte found at or after index hashLen, the
        // first position past the label hash.
        for(int i=hashLen;i<db.length;i++){
            if(db[i]==1){
                startPos=i+1;
                break;
            }
        }

        if(startPos==-1){
            throw new BadPaddingException("Decoding error.");
        }

        // If the 0x01 byte is the last byte of DB, the result is an empty array.
        byte[] result=new byte[db.length-startPos];
        System.arraycopy(db,startPos,result,0,db.length-startPos);

        return result;
    }


    /**
     * Inverse of encodeOaepNoPrefix. The first hashLen bytes of em are the masked seed and the
     * rest is the masked DB, so the input length equals the encoder's blockSize.
     */
    private static byte[] decodeOaepNoPrefix(byte[] em,byte[] oaepParams) throws BadPaddingException{
        RSAOAEPParameterSpec rps=null;
        try{
            if(oaepParams.length==0){
                oaepParams=getDefaultOaepParams();
            }
            rps = new RSAOAEPParameterSpec(DerCoder.decode(oaepParams));
        }catch(CodingException ce){
            throw (BadPaddingException) new BadPaddingException("Can't decode oaepParameters into RSAOAEPParameterSpec").initCause(ce);
        }

        AlgorithmID ai=null;
        MessageDigest hash=null;
        int hashLen=0;
        MessageDigest mgfDigest=null;
        int mgfDigestLen=0;
        byte[] label=null;


        try{

            //mainHash
            ai=rps.getHashAlgorithm();
            hash = ai.getMessageDigestInstance();
            hashLen=getHashLength(ai);

            AlgorithmID mgfAi=null;
            ASN1Object mgfParameter=rps.getMaskGenAlgorithm().getParameter();
            try{
                mgfAi=new AlgorithmID(mgfParameter);
            }catch(Exception ee){
                mgfAi=AlgorithmID.sha1;
            }

            //mgfHash
            mgfDigest=mgfAi.getMessageDigestInstance();
            mgfDigestLen=getHashLength(mgfAi);

            label=rps.getPParameter();


        }catch(Exception ee){
            throw (BadPaddingException) new BadPaddingException("Can't initialize SHA when decoding the OAEP message digest parameters").initCause(ee);
        }

        // The minimum of 2*hashLen + 1 bytes covers the seed, the label hash and the 0x01
        // separator, with an empty message. For SHA-1 that is 41 bytes.
        if(em.length<2*hashLen+1){
            throw new BadPaddingException("Decoding error.");
        }

        byte[] maskedSeed=new byte[hashLen];
        System.arraycopy(em,0,maskedSeed,0,maskedSeed.length);
        byte[] maskedDb=new byte[em.length-hashLen];
        System.arraycopy(em,hashLen,maskedDb,0,maskedDb.length);

        byte[] seedMask=generateMask(maskedDb,hashLen,mgfDigest,mgfDigestLen);
        byte[] seed=xorBlocks(maskedSeed,seedMask);

        byte[] dbMask=generateMask(seed,em.length-hashLen,mgfDigest,mgfDigestLen);
        byte[] db=xorBlocks(maskedDb,dbMask);

        hash.reset();
        // The expected label hash is computed only after unmasking. It is then compared with the
        // first hashLen bytes of the recovered DB.
        byte[] labelHash=label.length==0?getEmptyLabelHash(ai):hash.digest(label);
        byte[] checkLabelHash=new byte[hashLen];
        int startPos=-1;

        System.arraycopy(db,0,checkLabelHash,0,checkLabelHash.length);

        if(!CryptoUtils.equalsBlock(labelHash,checkLabelHash)){
            throw new BadPaddingException("Decoding error.");
        }


        // The scan starts past the label hash. This keeps a 0x01 byte inside the hash from being
        // mistaken for the separator.
        for(int i=hashLen;i<db.length;i++){
            if(db[i]==1){
                startPos=i+1;
                break;
            }
        }

        if(startPos==-1){
            throw new BadPaddingException("Decoding error.");
        }

        byte[] result=new byte[db.length-startPos];
        System.arraycopy(db,startPos,result,0,db.length-startPos);

        return result;

    }



    /**
     * Fixed-SHA-1 counterpart of decodeOaepNoPrefix, reached only as the fallback in decodeOaep.
     * Unlike the parameter-driven path, the label is always digested here, even when empty.
     */
    private static byte[] decodeOaepSha1(byte[] em,byte[] label) throws BadPaddingException{

        MessageDigest sha1=null;
        int sha1Len=20;
        try{
            sha1=com.solrator.toolkit.asn1.structures.AlgorithmID.MessageDigestAlgs.id_sha1.getMessageDigestInstance();
        }catch(Exception ee){
            throw (BadPaddingException) new BadPaddingException("Can't initialize SHA").initCause(ee);
        }

        // For SHA-1, 2*20 + 1 = 41 bytes is the shortest block that can hold the seed, the label
        // hash and the separator.
        if(em.length<2*sha1Len+1){
            throw new BadPaddingException("Decoding error.");
        }
        byte[] maskedSeed=new byte[sha1Len];
        System.arraycopy(em,0,maskedSeed,0,maskedSeed.length);
        byte[] maskedDb=new byte[em.length-sha1Len];
        System.arraycopy(em,sha1Len,maskedDb,0,maskedDb.length);

        byte[] seedMask=generateMask(maskedDb,sha1Len,sha1,sha1Len);
        byte[] seed=xorBlocks(maskedSeed,seedMask);

        byte[] dbMask=generateMask(seed,em.length-sha1Len,sha1,sha1Len);
        byte[] db=xorBlocks(maskedDb,dbMask);

        sha1.reset();
        byte[] labelHash=sha1.digest(label);
        byte[] checkLabelHash=new byte[sha1Len];
        int startPos=-1;

        System.arraycopy(db,0,checkLabelHash,0,checkLabelHash.length);


        if(!CryptoUtils.equalsBlock(labelHash,checkLabelHash)){
            throw new BadPaddingException("Decoding error.");
        }


        for(int i=sha1Len;i<db.length;i++){
            if(db[i]==1){
                startPos=i+1;
                break;
            }
        }

        if(startPos==-1){
            throw new BadPaddingException("Decoding error.");
        }

        byte[] result=new byte[db.length-startPos];
        System.arraycopy(db,startPos,result,0,db.length-startPos);

        return result;

    }

    /**
     * Builds 0x02 || PS || 0x00 || M, blockSize bytes in all, where PS contains only nonzero
     * random bytes. The limit blockSize - 10 guarantees at least 8 padding bytes. Example:
     * blockSize 128 and inLen 100 give 26 bytes of PS.
     */
    private static byte[] encodePkcs1Type2(byte[] input,int blockSize,int inOffset,int inLen,SecureRandom random) throws BadPaddingException{

        if(inLen>blockSize-10){
            throw new BadPaddingException("Message too long");
        }
        if (random==null) {
            random=Entrust.getDefaultSecureRandomInstance();
        }
        byte[] seedingPart=new byte[5];
        random.nextBytes(seedingPart);

        byte[] randomByte=new byte[1];

        byte[] randomBytes=new byte[blockSize-inLen-2];

        for(int i=0;i<blockSize-inLen-2;i++){
            // Each padding byte is redrawn until it is nonzero. This keeps the 0x00 separator the
            // first zero after the type byte, which is the byte decodePkcs1Type2 searches for.
            do{
                random.nextBytes(randomByte);
            }while(CryptoUtils.equalsBlock(randomByte,zeroByte));
            randomBytes[i]=randomByte[0];
        }

        byte[] inputPadded=new byte[blockSize];

        System.arraycopy(blockType2Byte,0,inputPadded,0,1);
        System.arraycopy(randomBytes,0,inputPadded,1,randomBytes.length);
        System.arraycopy(zeroByte,0,inputPadded,1+randomBytes.length,1);
        System.arraycopy(input,inOffset,inputPadded,2+randomBytes.length,inLen);

        return inputPadded;
    }

    /**
     * Inverse of encodePkcs1Type2. The message starts after the first zero byte that follows the
     * type byte.
     */
    private static byte[] decodePkcs1Type2(byte[] EM) throws BadPaddingException{
        if(EM.length<10){
            throw new BadPaddingException("Decoding error.");
        }
        if(EM[0]!=2){
            throw new BadPaddingException("Decoding error.");
        }
        int startPos=-1;
        for(int i=1;i<EM.length;i++){
            if(EM[i]==0){
                startPos=i+1;
                break;
            }

        }
        // This check also catches startPos == -1, the case where no zero byte was found. Example:
        // a first zero at index 9 gives startPos 10, which means 8 padding bytes, the minimum that
        // is accepted.
        if(startPos<10){
            throw new BadPaddingException("Decoding error.");
        }
        byte[] result=new byte[EM.length-startPos];
        System.arraycopy(EM,startPos,result,0,EM.length-startPos);
        return result;
    }

    /**
     * Builds 0x01 || 0xff...0xff || 0x00 || M, blockSize bytes long. The padding is deterministic,
     * with at least 8 0xff bytes because of the blockSize - 10 limit.
     */
    private static byte[] encodePkcs1Type1(byte[] input,int blockSize,int inOffset,int inLen) throws BadPaddingException{
        if(inLen>blockSize-10){
            throw new BadPaddingException("Message too long");
        }
        byte[] ffBytes=new byte[blockSize-inLen-2];

        for(int i=0;i<ffBytes.length;i++){
            ffBytes[i]=(byte)0xff;
        }

        byte[] inputPadded=new byte[blockSize];

        System.arraycopy(oneByte,0,inputPadded,0,1);
        System.arraycopy(ffBytes,0,inputPadded,1,ffBytes.length);
        System.arraycopy(zeroByte,0,inputPadded,1+ffBytes.length,1);
        System.arraycopy(input,inOffset,inputPadded,2+ffBytes.length,inLen);

        return inputPadded;
    }

    /**
     * Inverse of encodePkcs1Type1. Every byte between the type byte and the first zero must be
     * 0xff, and at least 8 of them must be present.
     */
    private static byte[] decodePkcs1Type1(byte[] EM) throws BadPaddingException{
        if(EM.length<10){
            throw new BadPaddingException("Decoding error.");
        }
        if(EM[0]!=1){
            throw new BadPaddingException("Decoding error.");
        }
        int startPos=-1;
        for(int i=1;i<EM.length;i++){
            if(EM[i]==0){
                startPos=i+1;
                break;
            }
            // Java bytes are signed, so 0xff compares as -1. Any byte other than 0xff before the
            // separator is rejected at once.
            if(EM[i]!=-1){
               throw new BadPaddingException("Decoding error FF.");
            }
        }
        if(startPos<10){
            throw new BadPaddingException("Decoding error.");
        }
        byte[] result=new byte[EM.length-startPos];
        System.arraycopy(EM,startPos,result,0,EM.length-startPos);
        return result;
    }



    /**
     * Places the message at the right end of a zero-filled block of blockSize bytes. The blockSize
     * - 2 limit leaves at least two leading zeros.
     */
    private static byte[] encodePkcs1Type0(byte[] input,int blockSize,int inOffset,int inLen) throws BadPaddingException{
        if(inLen>blockSize-2){
            throw new BadPaddingException("Message too long");
        }
        // decodePkcs1Type0 strips every leading zero byte. A message that begins with zero could
        // therefore not be recovered intact, so it is refused here.
        if(input[inOffset]==0){
            throw new BadPaddingException("First block of Message must be zero, if blocktype 0 is chosen.");
        }
        byte[] inputPadded=new byte[blockSize];
        System.arraycopy(input,inOffset,inputPadded,blockSize-inLen,inLen);
        return inputPadded;
    }

    /**
     * Removes all leading zeros, so the result starts at the first nonzero byte. An all-zero block
     * yields an empty array.
     */
    private static byte[] decodePkcs1Type0(byte[] EM) throws BadPaddingException{
        if(EM.length<2){
            throw new BadPaddingException("Decoding error.");
        }
        if(EM[0]!=0){
            throw new BadPaddingException("Decoding error.");
        }
        int i=0;
        while(i<EM.length && EM[i]==0) i++;
        byte[] result=new byte[EM.length-i];
        System.arraycopy(EM,i,result,0,EM.length-i);
        return result;
    }


    /**
     * Single entry point for mask generation, used by every OAEP encoder and decoder in this
     * class.
     */
    private static byte[] generateMask(byte[] seed, int maskLen, MessageDigest mgfDigest, int mgfDigestLen) throws BadPaddingException{
        return generateMaskBytes(seed,maskLen,mgfDigest,mgfDigestLen);
    }

    /**
     * Counter-mode mask generation. It hashes seed || 4-byte big-endian counter for counter values
     * 0, 1, ..., concatenates the digests and truncates the result to maskLen. Example: maskLen
     * 107 with a 20-byte digest needs 6 blocks (120 bytes), and the last 13 bytes are discarded.
     */
    private static byte[] generateMaskBytes(byte[] seed, int maskLen, MessageDigest mgfDigest, int mgfDigestLen) throws BadPaddingException{

        int counterLen=4;
        int fullCount=maskLen/mgfDigestLen;
        if(maskLen%mgfDigestLen!=0){
            fullCount+=1;
        }
        // The buffer is rounded up to a whole number of digests. This lets each digest be copied
        // in full before the final truncation.
        byte[] result=new byte[mgfDigestLen*fullCount];
        byte[] counter=new byte[counterLen];
        // The seed is copied once. Only the 4 trailing counter bytes are overwritten on each pass.
        byte[] counterSeed=new byte[seed.length+counter.length];
        System.arraycopy(seed,0,counterSeed,0,seed.length);
        byte[] hash=new byte[mgfDigestLen];
        for(int i=0;i<fullCount;i++){
            counter=integerToOctets(i,counterLen);
            System.arraycopy(counter,0,counterSeed,seed.length,counter.length);
            //be aware of reusing instance
            mgfDigest.reset();
            hash=mgfDigest.digest(counterSeed);
            System.arraycopy(hash, 0, result, i*mgfDigestLen, mgfDigestLen);
        }
        byte[] mask=new byte[maskLen];
        System.arraycopy(result,0,mask,0,maskLen);
        return mask;

    }


    /**
     * Writes value as a big-endian unsigned number into a zero-filled array of octetLength bytes.
     * Example: 258 with length 4 gives 00 00 01 02. Zero or negative values give all zeros, and
     * high bytes that do not fit are dropped.
     */
    private static byte[] integerToOctets(int value, int octetLength) {
        byte[] ret=new byte[octetLength];
        int i=value;
        int x=-1;
        while (i>0 && octetLength>0) {
            x=i%256;
            i/=256;
            ret[--octetLength]=(byte)x;
        }
        return ret;
    }

    /**
     * The result has the length of line1. Every caller in this class passes a second array that
     * was generated or sliced to that same length.
     */
    private static byte[] xorBlocks(byte[] line1,byte[] line2){

        byte[] result=new byte[line1.length];
        CryptoUtils.xorBlock(line1,line2,result);
        return result;

    }



}
