/*
 * Holds a prime-field value as unsigned 32-bit limbs kept in longs, least significant first. Add,
 * subtract and doubling work limb by limb and bring the result back into range with at most one
 * subtraction or addition of curve.workElement. Multiplication builds a double-width schoolbook
 * product and reduces it through BigInteger modulo curve.prime. The BigInteger conversions move
 * between limbs and big-endian bytes. Operands are cast to this class and indexed by the
 * receiver's word count, so both sides need arrays of the same length.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.util.Arrays;

// Prime field element held as 32-bit words in a long array, least significant word first
final class LongArrayFieldElement
extends AbstractFieldElement
{
/**
 * Each entry keeps one limb in its low 32 bits. Every write is masked to those bits, so bits 32
 * and up are free to show carries and borrows during arithmetic.
 */
private long[] words;

final CurveContextE        curve;

LongArrayFieldElement(CurveContextE curve, int bitLength)
{
super(curve);
this.curve = curve;

// Rounds up to whole 32-bit words: a bitLength of 255 or of 256 both give (bitLength + 31) >>> 5 =
// 8 words.
words = new long[(bitLength + 31) >>> 5];
}

LongArrayFieldElement(CurveContextE curve, BigInteger value, int bitLength)
{
super(curve);
this.curve = curve;

words = new long[(bitLength + 31) >>> 5];
fromBigInteger(value);
}

LongArrayFieldElement(CurveContextE curve, FieldElement value)
{
super(curve);
this.curve = curve;

// Sized from the source element, so copyFrom, which walks this array's length, reads every source
// word.
words = new long[((LongArrayFieldElement)value).words.length];
copyFrom(value);
}

@Override
void add(FieldElement operand)
{
// Both operands are expected below curve.workElement, so their sum is below twice that value and one
// subtraction brings it back into range. A carry out of the top word is dropped by that
// subtraction's wrap-around.
boolean overflow = addWithCarry((LongArrayFieldElement)operand);
if(overflow) {
subtractWithBorrow(curve.workElement);
} else
if(isGreaterOrEqual(curve.workElement)) {
subtractWithBorrow(curve.workElement);
}
}

/**
 * Each partial sum carries its upper bits into the next limb; the return value reports a carry out
 * of the top limb. Example: a word 0 of 0xFFFFFFFF plus 1 gives 0x100000000, stores 0 and carries
 * 1.
 */
private boolean addWithCarry(LongArrayFieldElement operand)
{
long sum           = words[0] + operand.words[0];
long carry         = sum;
words[0]           = carry & 0x00000000FFFFFFFFL;
for(int i = 1; i < words.length; i++)
{ 
// Two 32-bit limbs plus a carry of at most 1 fit in 34 bits, so the long cannot overflow.
sum            = words[i] + operand.words[i] + (sum >>> 32);
carry          = sum;
words[i]       = carry & 0x00000000FFFFFFFFL;
}

return ((carry >>> 32) > 0);
}

@Override
void subtract(FieldElement operand)
{
boolean overflow = subtractWithBorrow((LongArrayFieldElement)operand);
if(overflow) {
addWithCarry(curve.workElement);
}
}

/**
 * The arithmetic shift >> 32 of a negative difference is -1, which passes the borrow to the next
 * limb. Example: 0 - 1 stores 0xFFFFFFFF and takes 1 from the next word.
 */
private boolean subtractWithBorrow(LongArrayFieldElement operand)
{
long difference    = words[0] - operand.words[0];
long borrow        = difference;
words[0]           = (borrow & 0x00000000FFFFFFFFL);
for(int i = 1; i < words.length; i++)
{ 
difference     = words[i] - operand.words[i] + (difference >> 32);
borrow         = difference;
words[i]       = borrow & 0x00000000FFFFFFFFL;
}


// A negative top difference means the result went below zero, and subtract adds curve.workElement back
// once.
return ((borrow >> 32) < 0);
}

@Override
void multiply(FieldElement operand, FieldElement result)
{
LongArrayFieldElement o   = (LongArrayFieldElement)operand;

// The bit-length argument is the limb count times 64, so the product buffer gets twice as many
// words as an operand. For fieldSize 256 that is 512 bits, or 16 words.
LongArrayFieldElement r   = new LongArrayFieldElement(curve, ((curve.fieldSize + 31) >>> 5) << 6);
long                  u;
for(int i = 0; i < words.length; i++)
{
u        = 0;
for(int j = 0; j < o.words.length; j++)
{
// The largest term, (2^32-1)^2 + 2(2^32-1), equals 2^64-1, which still fits in 64 bits read
// unsigned; >>> 32 extracts the carry without sign extension.
u             = ((r.words[i + j] & 0x00000000FFFFFFFFL) + (words[i] & 0x00000000FFFFFFFFL) * (o.words[j] & 0x00000000FFFFFFFFL) + (u >>> 32));
// Only the low 32 bits of a stored limb are used later, both through the mask on the line above
// and through the byte extraction in toBigInteger.
r.words[i + j] = (int)(u & 0xFFFFFFFFFFFFFFFFL);
}

// The last carry of row i goes into the limb just past that row's products.
r.words[i + o.words.length] = (int)(u >>> 32);
}

// The result's fromBigInteger rewrites all of its words, so any earlier contents of result do not
// matter.
result.fromBigInteger(r.toBigInteger().mod(curve.prime));
}

@Override
void square(FieldElement result)
{
// Passing this as both operands is fine because the product is built in a fresh buffer before
// result is written.
multiply(this, result);
}

@Override
void doubleValue()
{
// Shifts the value left by one bit, moving each limb's bit 31 into bit 0 of the next limb.
long carry         = words[0];
words[0]           = (carry << 1) & 0x00000000FFFFFFFFL;
for(int i = 1; i < words.length - 1; i++)
{
long new_carry = words[i];
words[i] = (new_carry << 1 | carry >>> 31) & 0x00000000FFFFFFFFL;
carry = new_carry;
}
// The top limb's old value stays in new_carry so the bit shifted out of the value can be tested
// below.
long new_carry = words[words.length - 1];
words[words.length - 1] = (new_carry << 1 | carry >>> 31) & 0x00000000FFFFFFFFL;

// If the top word's high bit was shifted out, the value reached 2^(32*words), so curve.workElement is
// subtracted once.
if((new_carry & 0x80000000L) != 0) {
    subtractWithBorrow(curve.workElement);
} else
if(isGreaterOrEqual(curve.workElement)) {
    subtractWithBorrow(curve.workElement);
}
}

@Override
boolean isZero()
{
for(int i = 0; i < words.length; i++)
{
if(words[i] != 0)
{
return false;
}
}

return true;
}

/**
 * Compares limbs from the most significant end and the first difference decides. Equal values
 * return true, so the reduction steps subtract on equality and give zero.
 */
@Override
boolean isGreaterOrEqual(FieldElement operand)
{
LongArrayFieldElement     o   = (LongArrayFieldElement)operand;

long difference    = 0;
long borrow        = 0;

for(int i = words.length - 1; i >= 0; i--)
{
long x             = words[i];
long y             = o.words[i];
if(x > y) {
return true;
}
if(x < y) {
return false;
}
}

return true;
}

@Override
void copyFrom(FieldElement operand)
{
LongArrayFieldElement     o   = (LongArrayFieldElement)operand;
// Copies this element's length, so the source needs at least as many words.
for(int i = words.length - 1; i >= 0; i--)
{
this.words[i]  = o.words[i];
}
}

@Override
void fromBigInteger(BigInteger value)
{
if(value.bitLength() > curve.fieldSize) {
throw new ArithmeticException("BigInteger is too large; this field element contains " + curve.fieldSize + " bits, the BigInteger value contains " + value.bitLength() + " bits");
}

// toByteArray is big-endian two's complement and may begin with a zero sign byte. The loop below
// reads groups of four bytes from the end.
byte[]      bytes    = value.toByteArray();

int         i        = bytes.length - 1;
int         j        = 0;

// Stops once four or fewer bytes remain. Example: a 256-bit value gives 33 bytes; i runs 32, 28,
// ... 4, filling eight words, and leaves i = 0 for the lone sign byte.
for(;i > 3; i -= 4, j++) {
words[j] = ((bytes[i - 3] << 24 | (bytes[i - 2] & 0x00FF) << 16 | (bytes[i - 1] & 0x00FF) << 8 | (bytes[i] & 0x00FF))) & 0x00000000FFFFFFFFL;            
}

// A single leading zero byte is the sign byte and adds no limb; zero itself ([0]) reaches this
// branch and is cleared by the loop further down.
if(i == 0) {
if(bytes[0] != 0) {                        
words[j++] =  (bytes[i] & 0x00FF) & 0x00000000FFFFFFFFL;
}
} else
if(i == 1) {
words[j++] = ((bytes[i-1] & 0x00FF) << 8 | (bytes[i] & 0x00FF)) & 0x00000000FFFFFFFFL;
} else
if(i == 2) {
words[j++] = ((bytes[i-2] & 0x00FF) << 16 | (bytes[i - 1] & 0x00FF) << 8 | (bytes[i] & 0x00FF)) & 0x00000000FFFFFFFFL;
} else {
// Here i is 3, so four bytes remain and are read as a full word.
words[j++] = (bytes[i - 3] << 24 | (bytes[i - 2] & 0x00FF) << 16 | (bytes[i - 1] & 0x00FF) << 8 | (bytes[i] & 0x00FF)) & 0x00000000FFFFFFFFL;
}

// Clears the limbs above the highest one written, because the array is reused across values.
while(j < words.length)
{
words[j] = 0;
j++;
}
}


@Override
void setOne() {
for(int i = words.length - 1; i > 0; i--) {
words[i] = 0;
}
words[0] = 1;
}

@Override
BigInteger toBigInteger()
{
// Writes limbs from most significant to least, each as four big-endian bytes; signum 1 makes the
// result non-negative. Example: words {1, 2} give 00 00 00 02 00 00 00 01, which is 2^33 + 1.
byte[]      bytes    = new byte[words.length << 2];

for(int i = words.length - 1, j = 0; i >= 0; j += 4)
{
long x             = words[i];
bytes[j]       = (byte)(x >>> 24);
bytes[j+1]     = (byte)(x >>> 16);
bytes[j+2]     = (byte)(x >>> 8);
bytes[j+3]     = (byte)(x);
i--;
}

return new BigInteger(1, bytes);
}

@Override
public boolean equals(Object other)
{
if(this == other) { return true; }

if(other == null || !(other instanceof LongArrayFieldElement)) {
return false;
}

LongArrayFieldElement o = (LongArrayFieldElement)other;

// Compares over this element's length, matching hashCode, which hashes the whole array.
for(int i = (words.length - 1); i >= 0;i--)
{
if(words[i] != o.words[i]) {
return false;
}
}

return true;
}

@Override
public int hashCode()
{
return Arrays.hashCode(words);
}
}
